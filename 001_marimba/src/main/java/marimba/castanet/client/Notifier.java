/*
 * Queues messages for Castanet objects in a singly linked list and delivers them to each object's
 * observers on a workspace local task. notify appends under the object lock and starts a task only
 * when none is running. run drains the queue through getNotification, which clears running when it
 * finds the queue empty, so a later notify starts a fresh task.
 */
package marimba.castanet.client;

/**
 *
 * This class delivers queued notifications to the observers of
 * castanet objects.
 * 
 */
final
class Notifier
  implements Runnable, CastanetConstants
{
  CastanetWorkspace ws;
  Notification first;
  boolean running;

  Notifier(CastanetWorkspace ws)
  {
    this.ws = ws;
  }
  
  synchronized Notification getNotification()
  { 
    if (first == null) {
      running = false;
      return null;
    } else {
      Notification c = first;
      first = first.next;
      return c;
    }
  }

  public void run()
  {
    Notification c = getNotification();
    for (;c != null; c = getNotification()) {
      CastanetObject object = c.target;
      CastanetObserver obs = object.firstObserver();
      while (obs != null) {
	// An exception from one observer is printed and the remaining observers still get the message;
	// ThreadDeath is rethrown so the thread can stop.
	try {
	   obs.notify(object, c.msg, c.arg);
	} catch (ThreadDeath ex) {
	   throw ex;
	} catch (Throwable oops) {
  	  oops.printStackTrace();
	}
	obs = object.nextObserver();
      }
    }
  }

  synchronized void notify(CastanetObject object, int msg, Object obj)
  {
      Notification notif = new Notification();
      if (first != null) {
	Notification n = first;
	while (n.next != null) {
	  n = n.next;
	}
	// drop a repeated percent message for the same target and argument
	if ((n.target == object) &&
	    (n.msg == msg) &&
	    (n.arg == obj) &&
	    (msg == CASTANET_PROGRESS_PERCENT))
	  return;
	else
	  n.next = notif;
      } else {
	first = notif;
      }
      notif.target = object;
      notif.msg = msg;
      notif.arg = obj;
      if (!running) {
	running = true;
	ws.addLocalTask(this, "Castanet Notifier", 5);
      }
  }
}
