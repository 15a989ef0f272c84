package marimba.util;

/**
 * A client stays scheduled only while tick returns a positive time.
 */
public interface TimerClient {

    /**
     * Called when the scheduled time is reached.
     * @param tm The time for which this call was scheduled.
     * @return The next time to be called, or 0 or less to stop.
     */
    public long tick(long tm, Object arg);
}
