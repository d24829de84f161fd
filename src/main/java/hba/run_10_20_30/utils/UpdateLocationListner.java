/*
 * Callback for a new location fix together with the current run state, plus a Handler that the
 * implementer exposes for location updates.
 */
package hba.run_10_20_30.utils;

import android.os.Handler;

import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Fix;

@Deprecated
public interface UpdateLocationListner
{
    void updateLocationListner( Fix fix, Run_10_20_30App.RunStates state );

    Handler getLocationHandler();
}
