package hba.run_10_20_30.utils;

import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.activities.MainActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a timer which is realized by asynchron task (AsyncTask).<br>
 * The timer offers a set of callbacks (listners) to update app components<br>
 * whenever the count down timer expires or ticks.<br>
 */
public class AsyncTaskCountDownTimer extends AsyncTask<Integer, Integer, Integer> {

  private static final int COUNT_DOWN_INTERVAL_SEC = 1;
  private static final int COUNT_DOWN_5SEC = 5;

  private Run_10_20_30App application = null;

  private ArrayList<UpdateTimerListner> updateTimerListners = new ArrayList<UpdateTimerListner>();

  private Timer timer = null;
  private Object sema = new Object();

  private long stopTimeInFuture;
  private final long countdownInterval;
  private boolean running = false;

  /**
   * Timer task, scheduled every 0.5 sec, which calls publishProgress<br>
   * so that onProgressUpdate checks the count down.<br>
   * <p>
   * 
   * @see #onProgressUpdate(Integer...)
   * 
   */
  private class TimerTick extends TimerTask {
    @Override
    public void run() {
      publishProgress(0);
    }
  }

  public AsyncTaskCountDownTimer(Run_10_20_30App application) {
    this.application = application;
    this.countdownInterval = COUNT_DOWN_INTERVAL_SEC;
  }

  public final void start() {
    start(COUNT_DOWN_5SEC);
  }

  public final void start(long timeSec) {
    // The deadline uses elapsedRealtime, so wall-clock changes do not move it. For example,
    // timeSec 30 puts the deadline 30000 ms ahead. Calling start again replaces the deadline; it
    // does not queue a second countdown.
    this.stopTimeInFuture = SystemClock.elapsedRealtime() + timeSec * 1000;
    running = true;
  }

  /**
   * This only clears the flag. TimerTick keeps publishing, and onProgressUpdate drops those ticks
   * until start is called again.
   */
  public final void cancel() {
    running = false;
  }

  /**
   * Stops the timer
   */
  public void stopTimer() {
    // Clearing running alone would leave doInBackground blocked. The notify lets the task
    // complete, so onPostExecute can cancel the Timer.
    running = false;
    synchronized (sema) {
      sema.notifyAll();
    }
  }

  public void attachUpdateTimerListner(UpdateTimerListner timerListner) {
    // Guarded by the list's own monitor, because updateListners iterates it while attach and
    // detach may come from other threads.
    synchronized (updateTimerListners) {
      updateTimerListners.add(timerListner);
    }
  }

  public void deattachUpdateTimerListner(UpdateTimerListner timerListner) {
    synchronized (updateTimerListners) {
      updateTimerListners.remove(timerListner);
    }
  }

  public void onTick(long millisUntilFinished) {
    updateListners(Math.round(millisUntilFinished / 1000));
  }

  public void onFinish() {
    updateListners(0);

    // Phase order is BEFORE_START or PAUSE, then RUNNING_SLOW, RUNNING_MODERATE and
    // RUNNING_SPRINT. Each finished sprint uses up one interval.
    switch (application.getRunningState()) {
      case BEFORE_START:
        application.setRunningState(RunStates.RUNNING_SLOW);
        updateListners(application.getSlowTimeSec());
        start(application.getSlowTimeSec());
        say(R.string.slow_run_voice);
        break;

      case RUNNING_SLOW:
        application.setRunningState(RunStates.RUNNING_MODERATE);
        updateListners(application.getModerateTimeSec());
        start(application.getModerateTimeSec());
        say(R.string.moderate_run_voice);
        break;

      case RUNNING_MODERATE:
        application.setRunningState(RunStates.RUNNING_SPRINT);
        updateListners(application.getFastTimeSec());
        start(application.getFastTimeSec());
        say(R.string.fast_run_voice);
        break;

      case RUNNING_SPRINT:
        application.decActInterval();
          
        if (application.getActualInterval() > 0) {
          application.setRunningState(RunStates.RUNNING_SLOW);
          updateListners(application.getSlowTimeSec());
          start(application.getSlowTimeSec());
          say(R.string.slow_run_voice);
        } else {
          // Once the intervals run out, the interval count is reset and one set is consumed. A
          // pause follows only while sets remain. Otherwise no countdown is restarted and running
          // stays false.
          application.setRunningState(RunStates.PAUSE);
          application.resetActualInterval();
          application.decActualSet();

          if (application.getActualSet() > 0) {
            updateListners(application.getPauseSec());
            start(application.getPauseSec());            
            say(R.string.pause_voice);
          } else {
            application.setRunningState(RunStates.STOPPED);
            updateListners(0);
            say(R.string.stop_voice);
          }
        }
        break;

      case PAUSE:
        application.setRunningState(RunStates.RUNNING_SLOW);
        updateListners(application.getSlowTimeSec());
        start(application.getSlowTimeSec());
        say(R.string.slow_run_voice);
        break;

      default:
        break;
    }
  }

  @Override
  protected void onPreExecute() {
    timer = new Timer();
    // The first tick comes after 100 ms, then one every 500 ms. TimerTick runs on the Timer
    // thread, and publishProgress hands each tick to the UI thread.
    timer.schedule(new TimerTick(), 100, 500);
  }

  /**
   * Blocks by wait() on object sema until stopTimer is called.<br>
   * The count down itself is checked in onProgressUpdate, which is<br>
   * triggered by the TimerTick via publishProgress.<br>
   * <p>
   * 
   * @param params
   *          params[0] is returned as result
   */
  @Override
  protected Integer doInBackground(Integer... params) {
    try {
      synchronized (sema) {
        // The background thread is blocked here until stopTimer notifies or the thread is
        // interrupted.
        sema.wait();
      }
    } catch (InterruptedException ex) {
    }
    // execute must be given at least one Integer, which becomes the result.
    return params[0];
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    if (!running) {
      return;
    }

    long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

    if (millisLeft <= 0) {
      // Cleared before onFinish so that a start inside onFinish can set it again for the next
      // phase.
      running = false;
      onFinish();

    } else if (millisLeft < countdownInterval) {
      delayStrategy(millisLeft);

    } else {
      long lastTickStart = SystemClock.elapsedRealtime();
      onTick(millisLeft);

      // take into account user's onTick taking time to execute
      long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();

      // special case: user's onTick took more than interval to
      // complete, skip to next interval
      while (delay < 0)
        delay += countdownInterval;

      delayStrategy(delay);
    }
  }

  private void delayStrategy(long waitMs) {
  }

  @Override
  protected void onPostExecute(Integer result) {
    // Ends the tick thread once doInBackground has returned.
    timer.cancel();
  }

  private void updateListners(int seconds) {
    Message msg = null;

    synchronized (updateTimerListners) {
      for (UpdateTimerListner timerListner : updateTimerListners) {

        msg = Message.obtain();
        msg.obj = new UpdateTimerMessage(seconds, application.getActualInterval(), application.getActualSet(),
            application.getRunningState());
        msg.what = MainActivity.UPDATE_TIMER_ACTIVITIES;
        timerListner.getTimerHandler().sendMessageDelayed(msg, 0);
      }
    }
  }

  private void say(int resourceId) {
    Message msg = Message.obtain();
    msg.obj = application.getString(resourceId);
    msg.what = Run_10_20_30App.SAY_SOMETHING;
    application.getHandler().sendMessageDelayed(msg, 0);
  }
}
