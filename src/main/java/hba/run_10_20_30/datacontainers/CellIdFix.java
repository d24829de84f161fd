/*
 * A location fix whose JSON wraps the base Fix JSON under "fix", next to a "type" of "CELLID".
 */
package hba.run_10_20_30.datacontainers;

import android.location.Location;

import hba.run_10_20_30.Run_10_20_30App;

public class CellIdFix extends Fix {

    public CellIdFix(long counter, Location loc, Run_10_20_30App.RunStates runningState) {
        super(counter, loc, runningState);
    }

    @Override
    public String toJson() {
        return "{\n\"type\": \"CELLID\",\n\"fix\":" + super.toJson() + "}\n";
    }

}
