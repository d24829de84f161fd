/*
 * Estimates the current speed from the last 16 location fixes. Each fix reported through
 * updateLocationListner is stamped with its arrival time on the wall clock, paired with its
 * deltaDist, and stored in a ring buffer. speed() sums the stored distances and divides by the
 * time between the oldest and newest stamps. reset clears the buffer but keeps the last computed
 * speed.
 */
package hba.run_10_20_30.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Fix;

public class Speedometer implements UpdateLocationListner
{
    /**
     * Must stay a power of two so that mask can replace a modulo.
     */
    private static final int HOLDER_LENGTH = 16;

    private final TimeDistHolder timeDistance[] = new TimeDistHolder[HOLDER_LENGTH];

    private long index;
    /**
     * 15 for 16 slots. For example, index 17 & 15 selects slot 1, which overwrites the oldest
     * entry.
     */
    private final int mask = HOLDER_LENGTH - 1;
    /**
     * Returned when the buffer spans no time. It starts at 0 and is kept across reset.
     */
    private double lastSpeed = 0d;
    private Handler myHandler;

    public Speedometer()
    {
        reset();
        // A Handler on the main looper, handed out through getLocationHandler. It uses default
        // message handling.
        myHandler = new Handler( Looper.getMainLooper() ) {
            @Override
            public void handleMessage( Message msg ) {
                super.handleMessage( msg );
            }
        };
    }

    public void reset()
    {
        for( int i = 0; i < HOLDER_LENGTH; i++ )
        {
            timeDistance[i] = null;
        }
        index = 0;
    }

    /**
     * Gives distance per second in the unit of Fix.deltaDist. For example, 16 entries one second
     * apart, each 3.0, sum to 48 over a span of 15000 ms, so 48 * 1000 / 15000 = 3.2. With fewer
     * than two distinct timestamps, the previous value is returned.
     */
    public double speed()
    {
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        double distance = 0d;
        for( int i = 0; i < HOLDER_LENGTH; i++ )
        {
            if ( timeDistance[i] == null )
            {
                // Slots fill upward from 0 after reset, so the first null marks the end of the
                // data.
                break;
            }
            if ( timeDistance[i].timestamp > last )
            {
                last = timeDistance[i].timestamp;
            }
            if ( timeDistance[i].timestamp < first )
            {
                first = timeDistance[i].timestamp;
            }
            distance += timeDistance[i].distance;
        }
        long dt = last - first;
        if ( dt <= 0L )
        {
            return lastSpeed;
        }
        return lastSpeed = distance * 1000d / dt;
    }

    @Override
    public void updateLocationListner( Fix fix, Run_10_20_30App.RunStates state )
    {
        // The run state is not used here.
        TimeDistHolder holder = new TimeDistHolder( System.currentTimeMillis(), fix.deltaDist );
        // ring buffer of the last HOLDER_LENGTH fixes
        timeDistance[( int )( index++ & mask )] = holder;
    }

    @Override
    public Handler getLocationHandler() {
        return myHandler;
    }

    private class TimeDistHolder
    {
        public final long timestamp;
        public final double distance;

        public TimeDistHolder( long timestamp, double distance )
        {
            this.timestamp = timestamp;
            this.distance = distance;
        }
    }
}
