/*
 * Callback for timer updates carrying seconds, interval, set and run state, plus a Handler that
 * the implementer exposes for timer updates.
 */
package hba.run_10_20_30.utils;

import android.os.Handler;

import hba.run_10_20_30.Run_10_20_30App;

public interface UpdateTimerListner
{
    void updateTimerListner( int seconds, int interval, int set, Run_10_20_30App.RunStates state );

    Handler getTimerHandler();
}
