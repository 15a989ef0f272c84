/*
 * Holds one scheduled tick, and points to the next entry in a chain.
 */
package marimba.util;

class TimerEntry {
    long tm;
    TimerClient	client;
    Object arg;
    TimerEntry	next;
}
