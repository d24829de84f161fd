package hba.run_10_20_30.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import hba.run_10_20_30.Run_10_20_30App;

/**
 * Plays beeps on its own thread. Each beep call wakes the loop once.
 */
public class BeeperThread implements Runnable {

  private Run_10_20_30App application;
  private Thread thread = null;
  private boolean running = false;

  private ToneGenerator toneGenerator = null;
  private AudioManager audioManager = null;
  private Vibrator vibrator = null;
  private boolean vibrateOn = true;
  private boolean longBeep = true;

  private Object beeperSync = new Object();
  private boolean wasSignalled = false;

  private int volume = 80;

  public BeeperThread(Run_10_20_30App application) {
    this.application = application;
    volume = application.getVolume();
  }

  public void startThread() {
    // Stopping first leaves at most one beeper thread running.
    stopThread();
    running = true;
    thread = new Thread(this, "Beeper Thread");
    thread.start();
  }

  public void stopThread() {
    // Cleared before the wake-up in beep, so the woken loop breaks instead of beeping. The
    // thread is waited for, so a following start cannot revive its loop.
    running = false;
    if (thread != null) {
      beep(true);
      thread.interrupt();
      try {
        thread.join();
      } catch (InterruptedException e) { }
      thread = null;
    }
  }

  public void beep(boolean longBeep) {
    synchronized (beeperSync) {
      // The flag keeps a request made while the thread is busy playing. Several calls before it
      // wakes collapse into one beep, using the last longBeep value.
      wasSignalled = true;
      beeperSync.notify();
      this.longBeep = longBeep;
    }
  }

  public void setVibrateOn(boolean vibrateOn) {
    this.vibrateOn = vibrateOn;
  }

  public boolean isVibrateOn() {
    return vibrateOn;
  }

  public void setVolume(int volume) {
    if (volume < 0) {
      this.volume = 0;
    } else if (volume > 100) {
      this.volume = 100;
    } else {
      this.volume = volume;
    }
    if (audioManager != null) {
      // Maps 0..100 percent onto the alarm stream's range with integer division. For example, a
      // maximum of 7 at 80 gives 5. This does nothing before run has obtained audioManager.
      int setValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * this.volume / 100;
      audioManager.setStreamVolume(AudioManager.STREAM_ALARM, setValue, 0);
    }
  }

  @Override
  public void run() {
    audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
    vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);

    while (running) {
      synchronized (beeperSync) {
        // The loop handles spurious wakeups. Interrupts are swallowed, so ending the thread
        // depends on the signal sent by stopThread.
        while (!wasSignalled) {
          try {
            beeperSync.wait();
          } catch (InterruptedException e) { }
        }
        wasSignalled = false;
      }
      if (!running) {
        break;
      }
      if (application.isBeeperOn()) {
        // A long beep is a 500 ms tone plus optional vibration, followed by the 200 ms tone.
        // startTone returns at once and a new tone cuts the playing one off, so the long tone
        // is waited for.
        if (longBeep) {
          toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 500);
          if (vibrateOn) {
            vibrator.vibrate(500);
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) { }
        }
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 200);
      }
    }
    toneGenerator.release();
  }
}
