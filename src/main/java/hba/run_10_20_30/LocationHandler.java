package hba.run_10_20_30;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import hba.run_10_20_30.datacontainers.CellIdFix;
import hba.run_10_20_30.datacontainers.Fix;
import hba.run_10_20_30.datacontainers.Fixes;
import hba.run_10_20_30.datacontainers.GpsFix;
import hba.run_10_20_30.utils.UpdateLocationListner;
import hba.run_10_20_30.utils.UpdateLocationMessage;

import java.util.ArrayList;

/**
 * Builds running distance, speed, ascent, descent and altitude from GPS fixes, keeps the fix list
 * and pushes each accepted GPS fix to attached listeners.
 */
public class LocationHandler{
  boolean tracking = false;
  boolean useCellID = true;
  boolean useGPS = false;
  LocationListener cellIdLocationListener = null;
  LocationListener gpsLocationListener = null;

  Context context;
  Fixes fixes;
  Fix lastKnownCellIdLocation = null;
  Fix lastKnownGpsLocation = null;

  double distance = 0;
  double speed = 0;
  double ascent = 0;
  double descent = 0;
  double altitude = 0;
  /**
   * Numbers fixes starting at 1. GPS and cell fixes share this counter, and startTracking resets
   * it.
   */
  long fixCounter = 1;
  Run_10_20_30App.RunStates runningState = Run_10_20_30App.RunStates.STOPPED;

  public final static int EXCELENT_LOCATION_STATE = 100;
  public final static int TO_MANY_BAD_LOCATIONS_STATE = 101;
  public final static int UNKNOW_LOCATION_STATE = -1;
  ArrayList<UpdateLocationListner> updateLocationListners = new ArrayList<UpdateLocationListner>();

  /**
   * 1000 * 60 * 2 = 120000 ms.
   */
  private static final int TWO_MINUTES = 1000 * 60 * 2;
  long lastGoodLocation = 0;
  int badStateCount = 0;
  static final int MAX_BAD_STATE_COUNT = 10;
  /** Shortest time between two updates a listener asks for. */
  static final long MIN_UPDATE_TIME_MS = 1000;

  public LocationHandler(Context context) {
    this.context = context;
    fixes = new Fixes(context);
  }

  public void setUseCellID(boolean use){
    useCellID = use;
    // Re-run at once so the listener for this source is created or dropped without waiting for
    // startTracking.
    startLocationListner();
  }

  public void setUseGPS(boolean use){
    useGPS = use;
    startLocationListner();
  }

  public Fixes getFixes(){
    return fixes;
  }

  // A new list of fixes for a new run
  public void resetFixes(){
    fixes.clear();
  }

  public double getDistance(){
    return distance;
  }

  public double getSpeed(){
    return speed;
  }

  public double getAscent(){
    return ascent;
  }

  public double getDescent(){
    return descent;
  }

  public double getAltitude(){
    return altitude;
  }

  /**
   * Only STOPPED ends tracking; any other state is just stored and stamped into new fixes.
   */
  public void setRunningState(Run_10_20_30App.RunStates runningState) {
    this.runningState = runningState;
    if(runningState == Run_10_20_30App.RunStates.STOPPED)
      stopTracking();
  }

  public boolean hasGPSFix(){
    return lastKnownGpsLocation != null;
  }

  public Fix getLastKnownGpsLocation(){
    return lastKnownGpsLocation;
  }

  /**
   * Having no GPS listener reads as "Out of service".
   */
  public int getGPSStatus(){
    if (gpsLocationListener == null)
      return LocationProvider.OUT_OF_SERVICE;
    else return ((GPSLocationListener) gpsLocationListener).getStatus();
  }

  public String gpsStatusToString(){
    switch (getGPSStatus()){
      case LocationProvider.AVAILABLE :
        return "Available";
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        return "Temporarily unavailable";
      case LocationProvider.OUT_OF_SERVICE:
        return "Out of service";
      default:
        return "";
    }
  }

  /**
   * Accepts both provider statuses (0 to 2) and this class's own codes (100, 101, -1). AVAILABLE
   * and EXCELENT_LOCATION_STATE give the same text.
   */
  public static String locationStatusToString(int status){
    switch (status){
      case LocationProvider.AVAILABLE :
      case EXCELENT_LOCATION_STATE:
        return "GPS excelent";
      case TO_MANY_BAD_LOCATIONS_STATE:
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        return "GPS temporarily unavailable";
      case LocationProvider.OUT_OF_SERVICE:
        return "GPS out of service";
      case UNKNOW_LOCATION_STATE:
        return "Locating...";
      default:
        return "Unknow GPS status: " + status;
    }
  }

  public void startTracking(){
    if (cellIdLocationListener != null || gpsLocationListener != null ) {
      stopTracking();
    }
    // With both sources off this returns before any reset, so totals and fixes from the previous
    // run are kept.
    if (!useCellID && !useGPS)
      return;

    startLocationListner();
    fixCounter = 1;
    fixes.clear();
    fixes.setStartTime(System.currentTimeMillis());
    lastKnownGpsLocation = null;
    distance = 0;
    speed = 0;
    ascent = 0;
    descent = 0;
    altitude = 0;
    tracking = true;
  }

  public void stopTracking(){
    tracking = false;
  }

  /**
   * Either fine or coarse permission is enough. With neither, both sources are switched off and
   * existing listener objects are left as they are.
   */
  public void startLocationListner() {

    // Check for Android 6 and up permission
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      // Android 6 or later need LOCATION permission
      if (ContextCompat.checkSelfPermission(context,
          android.Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(context,
              android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
              PackageManager.PERMISSION_GRANTED){
        useCellID = false;
        useGPS = false;
        return;
      }
    }
    // End check permissions

    try {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      if(useCellID) {
        if(cellIdLocationListener== null) {
          cellIdLocationListener = new CellIdLocationListener();
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UPDATE_TIME_MS, 0, cellIdLocationListener);
        }
      } else {
        if(cellIdLocationListener != null) {
          // Dropping a source also forgets its last fix, so a later re-enable starts with no
          // previous point to measure from.
          locationManager.removeUpdates(cellIdLocationListener);
          cellIdLocationListener = null;
          lastKnownCellIdLocation = null;
        }
      }

      if(useGPS) {
        if(gpsLocationListener == null) {
          gpsLocationListener = new GPSLocationListener();
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_MS, 0, gpsLocationListener);
        }
      } else {
        if(gpsLocationListener != null) {
          locationManager.removeUpdates(gpsLocationListener);
          gpsLocationListener = null;
          lastKnownGpsLocation = null;
        }
      }
    } catch (Exception e) {
      // Any failure turns off both sources.
      useGPS = false;
      useCellID = false;
    }
  }

  public void stopLocationListner() {

    // Check for Android 6 and up permission
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Android 6 or later need LOCATION permission
      if (ContextCompat.checkSelfPermission(context,
          android.Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(context,
              android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
              PackageManager.PERMISSION_GRANTED) {
        useCellID = false;
        useGPS = false;
      }
      // End check permissions
    }

    try {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      if(cellIdLocationListener != null)
        locationManager.removeUpdates(cellIdLocationListener);
      cellIdLocationListener = null;

      if(gpsLocationListener != null)
        locationManager.removeUpdates(gpsLocationListener);
      gpsLocationListener = null;
    } catch (Exception e) {
      useGPS = false;
      useCellID = false;
    }
  }

  /**
   * Returns true for a missing current fix or one more than two minutes older. Within two minutes,
   * a new fix wins if it is more accurate, or newer and not less accurate, or newer from the same
   * provider and at most 200 less accurate.
   */
  protected boolean isBetterLocation(Fix location, Fix currentBestLocation) {
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.time - currentBestLocation.time;
    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use the new location
    // because the user has likely moved
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.accuracy - currentBestLocation.accuracy);
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = isSameProvider(location.provider,currentBestLocation.provider);

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }


  /** Checks whether two providers are the same */
  private boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  /**
   * Gives metres: the haversine central angle times a radius reduced by latitude. Only p1's
   * latitude is used. At 45° the radius is 6378137 * (1 - 0.5 * 0.0033528) ≈ 6367445 m.
   */
  public static double calculateDistance(Fix p1, Fix p2){
    // Calculate more exact earth radius
    double radius = 6378137;
    double flattening = 0.0033528106647474805;
    double avgLat = (p1.latitude / 90) * flattening;
    radius = (1.0 - avgLat) * radius;
    // Radius is calculated from sea level we may better calculate from where we want to travel?

    // Distance
    return haversineDistance(p1, p2) * radius;
  }

  /*
   * Great-circle distance
   * Using Spherical law of cosines
   * Valid for large distances
   */

  public static double greatCircleDistance(Fix p1, Fix p2) {
    double lat1 = Math.toRadians(p1.latitude);
    double lat2 = Math.toRadians(p2.latitude);
    double lon1 = Math.toRadians(p1.longitude);
    double lon2 = Math.toRadians(p2.longitude);

    double sum1 = Math.sin(lat1) * Math.sin(lat2);
    double sum2 = Math.cos(lat1) * Math.cos(lat2);
    double sum3 = Math.cos(lon2 - lon1);
		/*
		 * All angles are in radians and distances in units are the same units as R. R = 6371 km (mean value) for proper
		 * results.
		 */
    double temp = sum1 + sum2 * sum3;
    // Rounding can push the value just outside [-1, 1], where acos returns NaN. The result is a
    // central angle in radians.
    if(temp > 1)
      temp = 1;

    if(temp < -1)
      temp = -1;

    return Math.acos(temp);
  }

  /*
   * Haversine distance Using an alternative to spherical law of cosines valid for small distance to the problem with
   * calculations done on antipodes?
   */

  public static double haversineDistance(Fix p1, Fix p2) {
    double lat1 = Math.toRadians(p1.latitude);
    double lat2 = Math.toRadians(p2.latitude);
    double lon1 = Math.toRadians(p1.longitude);
    double lon2 = Math.toRadians(p2.longitude);
    /*
     * All angles are in radians and distances in units are the same units as R. R = 6371 km (mean value) for proper
     * results.
     */
    double temp = Math.cos(lat1) * Math.cos(lat2) * (1 - Math.cos(lon2 - lon1)) / 2 + (1 - Math.cos(lat2 - lat1)) / 2;
    // Clamping keeps sqrt and asin finite. The result is in radians and must be multiplied by a
    // radius.
    if(temp > 1)
      temp = 1;

    if(temp < -1)
      temp = -1;

    return 2 * Math.asin(Math.sqrt(temp));
  }

  /*
   * Pythagoras distance Using Pythagoras theorem to solve a right angle triangle.
   * c = sqrt((lat1 - lat2)^2 + (lon1 - lon2)^2)
   * Very fast
   */

  public static double pythagorasDistance(Fix p1, Fix p2) {
    double lat1 = Math.toRadians(p1.latitude);
    double lat2 = Math.toRadians(p2.latitude);
    double lon1 = Math.toRadians(p1.longitude);
    double lon2 = Math.toRadians(p2.longitude);
    /*
     * All angles are in radians and distances in units are the same units as R. R = 6371 km (mean value) for proper
     * results.
     */
    return Math.sqrt((lat1 - lat2) * (lat1 - lat2) + (lon1 - lon2) * (lon1 - lon2));
  }

  public void attachUpdateLocationListner(UpdateLocationListner updateLocationListner){
    // The list is locked on itself for attach, detach and notify, so iteration never sees a
    // concurrent change.
    synchronized (updateLocationListners) {
      updateLocationListners.add(updateLocationListner);
    }
  }


  public void deattachUpdateLocationListner(UpdateLocationListner updateLocationListner){
    synchronized (updateLocationListners) {
      updateLocationListners.remove(updateLocationListner);
    }
  }

  private void updateListners(Fix fix){
    UpdateLocationMessage updateLocMsg;
    synchronized (updateLocationListners) {
      for (UpdateLocationListner updateLocationListner : updateLocationListners) {
        // Each listener gets its own pooled Message, because one Message cannot be queued on
        // several handlers. Listeners without a handler are skipped.
        Message msg = Message.obtain();
        updateLocMsg = new UpdateLocationMessage(fix,runningState);
        msg.obj = updateLocMsg;
        Handler handler = updateLocationListner.getLocationHandler();
        if(handler != null)
          handler.sendMessageDelayed(msg, 0);
      }
    }
  }

  private class GPSLocationListener implements LocationListener {

    /**
     * Starts as -1, shown as "Locating...", until a good fix or a provider status arrives.
     */
    int status = UNKNOW_LOCATION_STATE;

    @Override
    public void onLocationChanged(Location location) {

      long curTime = System.currentTimeMillis();

      Fix newFix = new GpsFix(fixCounter, location, runningState);

      if(isBetterLocation(newFix,lastKnownGpsLocation)) {
        // We have a good location reading
        lastGoodLocation = curTime;
        // Each good fix takes one off the bad count. Status returns to EXCELENT only at 0, so
        // after 10 bad readings it takes 10 good ones.
        badStateCount--;
        if (badStateCount < 0)
          badStateCount = 0;

        if(badStateCount == 0) {
          status = EXCELENT_LOCATION_STATE;
        }
        newFix.locationProviderStatus = status;

      } else {
        // This location reading is not so exciting, it could be that too many bad readings have been read.
        // If no good reading has been seen for two minutes the status is set, and the badStateCount is
        // increased up to MAX_BAD_STATE_COUNT. The reading itself is dropped.
        if (curTime - lastGoodLocation > TWO_MINUTES) {
          status = TO_MANY_BAD_LOCATIONS_STATE;
        }
        badStateCount++;
        if(badStateCount > MAX_BAD_STATE_COUNT)
          badStateCount = MAX_BAD_STATE_COUNT;
        return;
      }

      // The first accepted fix only becomes the reference point and is neither stored nor
      // reported. Fixes with unchanged coordinates are dropped.
      if(!isMoved(newFix))
        return;

      if (tracking) {
        fixes.addFix(newFix);
        // The counter advances only when a fix is actually stored.
        fixCounter++;
      }

      speed = location.getSpeed();

      // Distance, altitude and climb need a previous fix, so the first reported fix contributes
      // none of them.
      if (lastKnownGpsLocation != null) {
        double delta = calculateDistance(lastKnownGpsLocation, newFix);
        newFix.deltaDist = delta;
        distance += delta;
        altitude = newFix.altitude;
        double deltaAlt = altitude - lastKnownGpsLocation.altitude;
        if (deltaAlt > 0)
          ascent += deltaAlt;
        else
          descent -= deltaAlt;
        // if the GPS gave no speed calculate it here
        if (speed == 0) {
          long timeDelta = newFix.time - lastKnownGpsLocation.time;
          // Metres per millisecond times 1000 gives m/s. For example, 50 m over 10000 ms gives 5
          // m/s. Two fixes with the same time give no speed.
          speed = timeDelta > 0 ? (delta*1000)/timeDelta : 0;
          newFix.speed = (float) speed;
        }
      }

      // The previous fix is replaced only after all deltas have been computed from it.
      updateListners(newFix);

        // Remember current location
      lastKnownGpsLocation = newFix;
    }

    /**
     * Has a side effect: when there is no previous fix it stores this one and reports no movement.
     */
    private boolean isMoved(Fix location){
      if(lastKnownGpsLocation == null) {
        lastKnownGpsLocation = location;
        return false;
      } else
        return lastKnownGpsLocation.latitude != location.latitude || lastKnownGpsLocation.longitude != location.longitude;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int newStatus, Bundle extras) {
      status = newStatus;
    }

    public int getStatus(){
      return status;
    }
  }

  private class CellIdLocationListener implements LocationListener {

    /**
     * Unlike GPS, this starts as OUT_OF_SERVICE.
     */
    int status = LocationProvider.OUT_OF_SERVICE;
    @Override
    public void onLocationChanged(Location location) {
      // Cell fixes are stored only while tracking, without quality filtering, and never change
      // distance, speed or altitude.
      if (!tracking)
        return;
      CellIdFix newFix = new CellIdFix(fixCounter++, location,runningState);
      fixes.addFix(newFix);
      lastKnownCellIdLocation = newFix;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int newStatus, Bundle extras) {
      status = newStatus;
    }

    public int getStatus(){
      return status;
    }
  }
}
