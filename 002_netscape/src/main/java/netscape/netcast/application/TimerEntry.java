package netscape.netcast.application;

/**
 * Timer Entry class
 * 
 * @see netscape.netcast.application.NSTimer
 */
class TimerEntry {
    long tm;
    TimerClient client;
    Object arg;
    /**
     * Entries form a singly linked list.
     */
    TimerEntry next;
}
