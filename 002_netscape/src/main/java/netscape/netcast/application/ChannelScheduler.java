package netscape.netcast.application;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Timer client that runs scheduled updates. Items register through NSTimer.master with themselves
 * as the argument; each alarm decides from the item's Alarmable settings whether it is due, starts
 * the update and returns the next absolute alarm time.
 */
public class ChannelScheduler implements TimerClient {

	// Every item the timer has handed in, so stop() can cancel what is left.
	Vector items;

	/**
	 * Created while Const is initialised, before the preferences exist, so nothing here may touch
	 * NCPrefsManager or the DataItem statics.
	 */
	public ChannelScheduler() {
		items = new Vector();
	}

	/**
	 * Returns the next time to be called for arg, or 0 to drop it: for items that are not
	 * Alarmable, not scheduled, forbidden by the administrator, have no positive frequency in
	 * minutes, or whose window never meets the administrator's. The item registers again through
	 * updateProps when its settings change.
	 */
	public long acmeAlarm(long tm, Object arg) {
		if (!(arg instanceof Alarmable))
			return 0;
		Alarmable item = (Alarmable)arg;
		// Both methods lock items, so stop() gets a consistent copy. The contains check keeps one
		// entry per item, since the same item comes back on every alarm.
		synchronized (items) {
			if (!items.contains(item))
				items.addElement(item);
		}

		int freq = item.getFrequency();
		int times = item.getUpdateTimes();
		int admin = item.getAdminUpdateTimes();
		if (freq <= 0 || times == -1 || admin == -1)
			return 0;

		long now = System.currentTimeMillis();
		// This is a long product, so large frequencies cannot overflow int. For example, 90
		// minutes gives 5,400,000 ms.
		long period = freq * 60000L;
		long due = item.getLastUpdate() + period;
		// When the item is not due yet, the due time is returned, and the timer calls back then.
		if (due > now)
			return due;

		long open = nextOpen(item, times, admin, now);
		// When the current hour is closed, the item waits for the start of the next open hour. If
		// no hour in the next day is open, 0 drops it.
		if (open != now)
			return open;

		DebugManager.println("SCHEDULED UPDATE: " + item);
		item.autoUpdate();
		// This is the run time, not the due time, so the next turn is one full period after the
		// update actually ran.
		item.setLastUpdate(now);
		return now + period;
	}

	/**
	 * Returns now if the current hour lies in both the item's and the administrator's window,
	 * otherwise the start of the next hour that does, or 0 if none does within a day.
	 */
	long nextOpen(Alarmable item, int times, int admin, long now) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(now));
		// The loop checks the current moment first, then the starts of the following 24 hours.
		for (int i = 0; i <= 24; i++) {
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (inWindow(hour, times, item.getStartTime(), item.getEndTime())
			    && inWindow(hour, admin, item.getAdminStartTime(), item.getAdminEndTime()))
				return (i == 0) ? now : cal.getTime().getTime();
			// After the first check, the time is truncated to the hour, so later candidates are
			// hour starts. For example, 10:37 gives 11:00, then 12:00.
			if (i == 0) {
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
			}
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		return 0;
	}

	/**
	 * code 0 allows any hour. Otherwise start < end allows [start, end), start > end allows the
	 * hours outside [end, start), and equal bounds allow any hour.
	 */
	static boolean inWindow(int hour, int code, int start, int end) {
		if (code == 0 || start == end)
			return true;
		if (start < end)
			return hour >= start && hour < end;
		// This window wraps past midnight. For example, start 22 and end 6 allow hours 22, 23 and
		// 0 to 5.
		return hour >= start || hour < end;
	}

	/**
	 * Cancels the alarms still pending for the items seen so far. The scheduler stays usable, so
	 * items added later are scheduled again.
	 */
	public void stop() {
		Vector v;
		synchronized (items) {
			v = (Vector)items.clone();
			items.removeAllElements();
		}
		for (int i = 0; i < v.size(); i++) {
			NSTimer.master.remove(this, v.elementAt(i));
		}
	}
}
