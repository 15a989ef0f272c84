/*
 * Runs timed callbacks on one background thread, keeping entries of client, argument and absolute
 * time in milliseconds in a singly linked list sorted by time. add inserts or replaces an entry
 * and wakes or starts the thread; run waits until the head is due, calls each due client's
 * acmeAlarm outside the lock, and reschedules it when the result is positive. remove unlinks a
 * pending entry or clears current so a callback in progress is not rescheduled, and the thread
 * exits once the list stays empty.
 */
package netscape.netcast.application;

import marimba.util.ThreadUtil;

public class NSTimer implements Runnable {
	
	
	/**
	 * Shared instance for callers that need no timer of their own.
	 */
	public static NSTimer master = new NSTimer();
	
	public NSTimer() {}
	
	TimerEntry	first;
	TimerEntry	current;			// non null when handling a callback
	Thread		thread;			// the timer thread
	
	public void add(TimerClient client)
	{
		add(client, System.currentTimeMillis(), null);
	}
	
	public void add(TimerClient client, long tm, Object obj)
	{
		DebugManager.println("ADD: " + client);
		TimerEntry tme = new TimerEntry();
		tme.tm = tm;
		tme.client = client;
		tme.arg = obj;
		add(tme);
	}
	
	//	Method to actually add a timer task to the list
	synchronized void add(TimerEntry task)
	{
		TimerEntry prev;
		TimerEntry pp;
		
		// remove duplicate
		for (prev = null, pp = first ; pp != null ; prev = pp, pp = pp.next) {
			// Entries match by identity of both client and argument, so at most one entry per pair
			// is pending and adding again moves it.
			if (pp.client == task.client && pp.arg == task.arg) {
				if (prev != null)
					prev.next = pp.next;
				else
					first = pp.next;
				break;
			}
		}
		
		/*
		 * Walk the list looking for the right place to add the thread.
		 */
		if ((first != null) && first.tm <= task.tm) {
			// A new entry goes after all entries with an equal or earlier time, so ties fire in
			// order of adding: with times 100, 200, 300 a new 200 lands between 200 and 300.
			for (pp = first; pp.next != null; pp = pp.next) {
				if (task.tm < pp.next.tm) 
					break;
			}
			task.next = pp.next;
			pp.next = task;
		} 
		else 
		{
			task.next = first;
			first = task;
	}
		
	/*
	 * Start the timer thread if needed
	 */
	if (thread == null) 
		{
		thread = ThreadUtil.forkSystem("NSTimer",this);
		} 
		else 
		{
		notify();
		}
	}

	public void remove(TimerClient client){
		remove(client, null);
	}
	
	synchronized public void remove(TimerClient client, Object arg) {
		DebugManager.println("REMOVE: " + client);
		// The entry being handled has already left the list, so clearing current is what stops run
		// from adding it back.
		if (current != null && client == current.client && arg == current.arg) {
			// Cause a wakeup to cause another wait round
			current = null;
			notify();
		} else if (first != null) {
			if (first.client == client && first.arg == arg) {
				first = first.next;
				notify();
			} else {
				for (TimerEntry pp = first; pp.next != null; pp = pp.next) {
					if (pp.next.client == client && pp.next.arg == arg) {
						pp.next = pp.next.next;
						notify();
						break;
					}
				}
			}
		}		
	}
	
	public void run()
	{
		
		try {
			loop:
				for (;;) 
				{ 
					long _ctm = 0;
					long _dtm = 0;
					
					synchronized (this) 
					{
						for (;;) 
						{
							if (first != null) 
							{
								// An overdue head gets a 20 ms pause instead of a wait, then
								// dispatch begins.
								if ((_dtm = first.tm - System.currentTimeMillis()) > 0) 
								{	
									DebugManager.println("Waiting: " + _dtm);
									wait(_dtm);
								} 
								else 
								{
									Thread.sleep(20);
								}
								break;
							}
							
							// With an empty list the thread waits up to one second; if still empty
							// it clears thread and exits, so the next add forks a new thread.
							wait(1000);
							
							if (first == null) {
								DebugManager.println("Stop the clock!");
								thread = null;
								break loop;
							}
						}
					}
		
					_ctm = System.currentTimeMillis();
					
					// call the ready clients
					while (true) 
					{
						TimerEntry _entry;
						synchronized (this) 
						{
							_entry = first;
							if (_entry == null || _entry.tm > _ctm) 
								break;
							
							DebugManager.println("click: " + _entry.arg);
							current = _entry;
							first = first.next;
							_entry.next = null;
							DebugManager.println("past click");
						}
						
						Thread.yield();		// Prevent timer starvation
						
						try 
						{
							
							DebugManager.println("before alarm");
							
							// The result is taken as the next absolute firing time; zero or less
							// drops the entry.
							_dtm = _entry.client.acmeAlarm(_entry.tm, _entry.arg);
							
							DebugManager.println("past alarm");
							
							synchronized (this) 
							{
								// reschedule unless removed during the callback
								if (current != null && _dtm > 0) 
								{
									_entry.tm = _dtm;
									add(_entry);
								}
								// back in the list, where remove must find it
								current = null;
							}
						} 
						catch (ThreadDeath e) 
						{
							throw e;
						} 
						catch (Throwable t) 
						{
							t.printStackTrace();
						}
		
						// release old reference
						current = null;
					}
				}
		} 
		catch (InterruptedException e) {
		}
	}
}
