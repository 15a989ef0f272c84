/*
 * Node of NSTimer's sorted pending list: due time, client to call, its argument and the next node.
 */
package netscape.netcast;

class TimerEntry {
    long tm;
    TimerClient	client;
    Object arg;
    TimerEntry	next;
}
