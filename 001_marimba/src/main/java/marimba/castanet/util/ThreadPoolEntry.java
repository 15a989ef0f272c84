/*
 * One task node in ThreadPool's singly linked lists, holding its runnable, address, thread name,
 * priority and next link.
 */
package marimba.castanet.util;

final class ThreadPoolEntry {
    Runnable client;
    Object unit;
    String name;
    int priority;
    ThreadPoolEntry next;

    ThreadPoolEntry(Runnable client, Object unit, String name, int priority, ThreadPoolEntry next) {
        this.client = client;
        this.unit = unit;
        this.name = name;
        this.priority = priority;
        this.next = next;
    }
}
