/*
 * Immutable carrier for the two arguments of an updateLocationListner call, the fix and the run
 * state, so they can travel together as one object.
 */
package hba.run_10_20_30.utils;

import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Fix;

public class UpdateLocationMessage
{
    public final Fix fix;
    public final Run_10_20_30App.RunStates state;

    public UpdateLocationMessage( Fix fix, Run_10_20_30App.RunStates state )
    {
        this.fix = fix;
        this.state = state;
    }
}
