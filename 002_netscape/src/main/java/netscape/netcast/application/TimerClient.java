package netscape.netcast.application;

/**
 * Timer Client interface used by NSTimer class
 *
 * @see netscape.netcast.application.NSTimer
 */
public interface TimerClient
{
    /**
     * Called by NSTimer when the alarm time tm is reached, with the arg given when it was
     * scheduled.
     */
    public long acmeAlarm(long tm, Object arg);
}
