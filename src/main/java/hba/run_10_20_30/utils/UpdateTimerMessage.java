/*
 * Immutable carrier for the four arguments of updateTimerListner, namely seconds, interval, set
 * and run state, so that one update can be passed on as a single object.
 */
package hba.run_10_20_30.utils;

import hba.run_10_20_30.Run_10_20_30App;

public class UpdateTimerMessage
{
    public final int seconds;
    public final int interval;
    public final int set;
    public final Run_10_20_30App.RunStates state;

    public UpdateTimerMessage( int seconds, int interval, int set, Run_10_20_30App.RunStates state )
    {
        this.seconds = seconds;
        this.interval = interval;
        this.set = set;
        this.state = state;
    }
}
