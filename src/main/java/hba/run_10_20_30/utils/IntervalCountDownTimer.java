/*
 * Runs its own looper thread on which an Android CountDownTimer counts down each phase of an
 * interval run. startThread must come first: startTimer and stopTimer post their work to that
 * thread's handler, which exists only after run has prepared the looper. Each tick and each finish
 * sends the remaining seconds, interval, set and state to every attached listener's handler. A
 * finish moves the app's run state through slow, moderate, sprint and pause, repeating per
 * interval and set, starts the next phase's timer and posts a voice prompt. After the last set the
 * state becomes STOPPED and the session data is stored.
 */
package hba.run_10_20_30.utils;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.activities.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

public class IntervalCountDownTimer implements Runnable {

  private Run_10_20_30App application = null;

  private Thread thread = null;

  private ArrayList<UpdateTimerListner> updateTimerListners = new ArrayList<UpdateTimerListner>();

  private static final int COUNT_DOWN_INTERVAL = 1000;
  /**
   * Only touched on the timer thread, from posted runnables or timer callbacks, so it needs no
   * lock.
   */
  private MyCountDownTimer countDownTimer = null;

  public static final int MSG_NOTHING_TO_DO = 0;
  public static final int MSG_START_TIMER = 1;
  public static final int MSG_STOP_TIMER = 2;
  /**
   * Assigned in run on the timer thread and null until then; anything posted to it runs on that
   * thread.
   */
  public Handler myHandler;
  
  private SessionStores sessionStores;
  /**
   * Type of message to communcate with timer thread.
   * <p>
   */
  public enum TimerMessages {
    MESG_NOTHING_TO_DO, MESG_START_TIMER, MESG_STOP_TIMER
  }

  private class TimerMessage {
    TimerMessages message = TimerMessages.MESG_NOTHING_TO_DO;

    public void setMessage(TimerMessages message) {
      this.message = message;
    }

    public TimerMessages getMessage() {
      return message;
    }
  }

  /**
   * Ticks every 1000 ms and forwards to the outer methods. A CountDownTimer delivers its callbacks
   * on the looper of the thread that built it, which here is always the timer thread.
   */
  private class MyCountDownTimer extends CountDownTimer {
    public MyCountDownTimer(long millisInFuture) {
      super(millisInFuture, COUNT_DOWN_INTERVAL);
    }

    @Override
    public void onTick(long l) {
      onTimerTick(l);
    }

    @Override
    public void onFinish() {
      onTimerFinish();
    }
  }

  public IntervalCountDownTimer(Run_10_20_30App application) {
    this.application = application;
    sessionStores = new SessionStores(application);
  }

  public void startThread() {
    // Ends any earlier thread first, so one object owns at most one looper thread.
    stopThread();
    thread = new Thread(this, "Interval Count Down Timer Thread");
    thread.start();
  }

  public void stopThread() {
    if (thread != null) {
      // quit the looper of the timer thread, not the one of the caller
      Looper loop = (myHandler != null) ? myHandler.getLooper() : null;
      if (loop != null) {
        loop.quit();
      }
      thread.interrupt();
    }
    // With thread null, startTimer and stopTimer do nothing until startThread is called again.
    thread = null;
  }

  /**
   * Gets self as Runnable used to create a thread for message handling.<br>
   * Creates a Handler for looper communication.<br>
   * <p>
   */
  @Override
  public void run() {
    Looper.prepare();
    myHandler = new Handler();
    Looper.loop();
  }

  public void startTimer() {
    if (thread == null) {
      return;
    }

    myHandler.post(new Runnable() {
      @Override
      public void run() {
        startCountDownTimer();
      }
    });
  }

  public void stopTimer() {
    if (thread == null) {
      return;
    }

    myHandler.post(new Runnable() {
      @Override
      public void run() {
        stopCountDownTimer();
      }
    });
  }

  public void attachUpdateTimerListner(UpdateTimerListner timerListner) {
    synchronized (updateTimerListners) {
      updateTimerListners.add(timerListner);
    }
  }

  public void deattachUpdateTimerListner(UpdateTimerListner timerListner) {
    synchronized (updateTimerListners) {
      updateTimerListners.remove(timerListner);
    }
  }

  private void startCountDownTimer() {
    // Cancels a running countdown first, so repeated starts never leave two timers counting at
    // once.
    stopCountDownTimer();
    countDownTimer = new MyCountDownTimer(application.getCountdownMs());
    countDownTimer.start();
  }

  private void stopCountDownTimer() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    countDownTimer = null;
  }

  private void onTimerTick(long l) {
    // l is in milliseconds and the long division truncates before rounding, so 4999 ms reports 4
    // seconds.
    updateListners(Math.round(l / 1000));
  }

  private void onTimerFinish() {
    // Listeners see 0 for the ended phase before the next phase's full length. Each case swaps in
    // a new timer without cancelling, since the finished one has no more callbacks.
    updateListners(0);
    switch (application.getRunningState()) {
      case BEFORE_START:
        application.setRunningState(RunStates.RUNNING_SLOW);
        updateListners(application.getSlowTimeSec());
        countDownTimer = new MyCountDownTimer(application.getSlowTimeMs());
        countDownTimer.start();
        say(R.string.slow_run_voice);
        break;

      case RUNNING_SLOW:
        application.setRunningState(RunStates.RUNNING_MODERATE);
        updateListners(application.getModerateTimeSec());
        countDownTimer = new MyCountDownTimer(application.getModerateTimeMs());
        countDownTimer.start();
        say(R.string.moderate_run_voice);
        break;

      case RUNNING_MODERATE:
        application.setRunningState(RunStates.RUNNING_SPRINT);
        updateListners(application.getFastTimeSec());
        countDownTimer = new MyCountDownTimer(application.getFastTimeMs());
        countDownTimer.start();
        say(R.string.fast_run_voice);
        break;

      case RUNNING_SPRINT:
        // A finished sprint completes one interval. For example, with 1 interval left it drops to
        // 0, so the set ends.
        application.decActInterval();

        if (application.getActualInterval() > 0) {
          application.setRunningState(RunStates.RUNNING_SLOW);
          updateListners(application.getSlowTimeSec());
          countDownTimer = new MyCountDownTimer(application.getSlowTimeMs());
          countDownTimer.start();
          say(R.string.slow_run_voice);
        } else {
          // The interval counter is refilled and one set is used up. If sets remain, a pause of
          // getPauseSec seconds follows, announced only when that length is above zero.
          application.setRunningState(RunStates.PAUSE);
          application.resetActualInterval();
          application.decActualSet();

          if (application.getActualSet() > 0) {
            updateListners(application.getPauseSec());
            countDownTimer = new MyCountDownTimer(application.getPauseSec() * 1000);
            countDownTimer.start();
            if (application.getPauseSec() > 0) {
              say(R.string.pause_voice);
            }
          } else {
            // No new timer is started here, so the countdown chain ends. The GPS fixes and repeats
            // of the run are then stored.
            application.setRunningState(RunStates.STOPPED);
            updateListners(0);
            say(R.string.stop_voice);
            sessionStores.store(application.getRunnedGpsFixes());
            sessionStores.store(application.getRunnedRepeats());
          }
        }
        break;

      case PAUSE:
        // The interval counter was reset when the pause began, so the next set starts with a full
        // count from the slow phase.
        application.setRunningState(RunStates.RUNNING_SLOW);
        updateListners(application.getSlowTimeSec());
        countDownTimer = new MyCountDownTimer(application.getSlowTimeMs());
        countDownTimer.start();
        say(R.string.slow_run_voice);
        break;

      default:
        break;
    }
  }

  private void updateListners(int seconds) {
    Message msg = null;
    synchronized (updateTimerListners) {
      // A fresh Message is obtained per listener, because one Message cannot be queued twice. A
      // listener without a handler is skipped.
      for (UpdateTimerListner timerListner : updateTimerListners) {
        msg = Message.obtain();
        msg.obj = new UpdateTimerMessage(seconds, application.getActualInterval(), application.getActualSet(),
            application.getRunningState());
        msg.what = MainActivity.UPDATE_TIMER_ACTIVITIES;
        Handler timerHandler = timerListner.getTimerHandler();
        if (timerHandler == null) {
          continue;
        }
        timerHandler.sendMessageDelayed(msg, 0);
      }
    }
  }

  private void say(int resourceId) {
    // Resolves the string resource and posts it under SAY_SOMETHING to the application's handler.
    Message msg = Message.obtain();
    msg.obj = application.getString(resourceId);
    msg.what = Run_10_20_30App.SAY_SOMETHING;
    application.getHandler().sendMessageDelayed(msg, 0);
  }

  /**
   * Unlike updateListners, this calls each listener directly on the AsyncTask's background thread
   * while holding the list's lock.
   */
  private class UpdateListnerTask extends AsyncTask<UpdateTimerMessage, Integer, Integer> {

    @Override
    protected Integer doInBackground(UpdateTimerMessage... params) {
      UpdateTimerMessage updateMessage = params[0];
      synchronized (updateTimerListners) {
        for (UpdateTimerListner timerListner : updateTimerListners) {
          timerListner.updateTimerListner(updateMessage.seconds, updateMessage.interval, updateMessage.set,
              updateMessage.state);
        }
      }
      return null;
    }
  }

  /**
   * A thread-based countdown. Its loop works out the time left under its own monitor, ticks once
   * per interval and waits out a final partial interval without ticking.
   */
  private abstract class HbaCountDownTimer implements Runnable {

    private Thread thread = null;
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private boolean running = false;
    
    public abstract void onTick(long millisUntilFinished);
    public abstract void onFinish();
    
      /**
       * @param millisInFuture
       *          The number of millis in the future from the call to {@link #start()} until the countdown is done and
       *          {@link #onFinish()} is called.
       * @param countDownInterval
       *          The interval along the way to receive {@link #onTick(long)} callbacks.
       */
      public HbaCountDownTimer(long millisInFuture, long countDownInterval) {
          mMillisInFuture = millisInFuture;
          mCountdownInterval = countDownInterval;
      }
  
      /**
       * Cancel the countdown.
       */
      public final void cancel() {
        stopThread();
      }
  
      /**
       * Start the countdown.
       */
      public synchronized final HbaCountDownTimer start() {
          // A non-positive duration finishes at once on the caller's thread, and no thread is
          // started.
          if (mMillisInFuture <= 0) {
              onFinish();
              return this;
          }
          mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
          startThread();
          return this;
      }

        
    private void startThread() {
      stopThread();
      thread = new Thread(this, "HbaCountDownTimer Thread");
      thread.start();
    }

    private void stopThread() {
      // Clearing running makes waitStrategy return and the run loop end. The interrupt is sent as
      // well.
      running = false;
      if (thread != null) {
        thread.interrupt();
        thread = null;
      }
    }

    @Override
    public void run() {
      running = true;
      while (running) {

        synchronized (this) {
          // Example with a 1000 ms interval and 2500 ms left: a tick whose onTick takes 30 ms
          // waits 970 ms. If onTick took 2300 ms, the delay of -1300 is raised to -300 and then to
          // 700.
          final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

          if (millisLeft <= 0) {
            running = false;
            onFinish();
          } else if (millisLeft < mCountdownInterval) {
            // no tick, just delay until done
            waitStrategy(millisLeft);
          } else {
            long lastTickStart = SystemClock.elapsedRealtime();
            onTick(millisLeft);

            // take into account user's onTick taking time to execute
            long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

            // special case: user's onTick took more than interval to
            // complete, skip to next interval
            while (delay < 0)
              delay += mCountdownInterval;
            waitStrategy(delay);
          }
        }
      }
      running = false;
    }

    /**
     * Polls elapsed time, parking for 1 ns per round, and returns early once running is cleared.
     */
    private void waitStrategy(long waitMs) {
      long lastTickStart = SystemClock.elapsedRealtime();

      while (SystemClock.elapsedRealtime() - lastTickStart < waitMs) {
        if (!running) {
          return;
        }
        LockSupport.parkNanos(1);
      }
    }

  }

}
