/*
 * Tests how ChannelScheduler.acmeAlarm decides what to do with one Alarmable item. The return
 * value is the next time to look at the item, or 0 when the item is dropped. autoUpdate runs only
 * when the item is due and inside its hours. Item is a minimal Alarmable whose fields the tests
 * set directly; its latch shows whether autoUpdate fired. One test goes through NSTimer.master to
 * show that the timer itself calls the scheduler.
 */
package netscape.netcast.application;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChannelSchedulerTest {
	static class Item implements Alarmable {
		/**
		 * frequency is in minutes, as the check in itemNotYetDueWaitsForItsTime shows: 60 gives
		 * last + 60 * 60000 ms.
		 */
		int frequency = 60, start, end, times = 0, admin = 0, adminStart, adminEnd;
		long last;
		CountDownLatch updated = new CountDownLatch(1);

		public int getFrequency() { return frequency; }
		public int getStartTime() { return start; }
		public int getUpdateTime() { return -1; }
		public int getEndTime() { return end; }
		public int getUpdateTimes() { return times; }
		public int getAdminUpdateTimes() { return admin; }
		public int getAdminEndTime() { return adminEnd; }
		public int getAdminStartTime() { return adminStart; }
		public long getLastUpdate() { return last; }
		public void setLastUpdate(long time) { last = time; }
		/**
		 * The latch reaches zero on the first autoUpdate, so a count of 1 proves no update ran.
		 */
		public void autoUpdate() { updated.countDown(); }
		public void update() {}
		public void cancelUpdate() {}
	}

	ChannelScheduler scheduler = new ChannelScheduler();

	@Test
	public void dueItemIsUpdatedByTheTimer() throws Exception {
		Item item = new Item();
		long before = System.currentTimeMillis();
		// Time 0 makes the entry due at once; the latch is then awaited for up to ten seconds on
		// the timer's thread.
		NSTimer.master.add(scheduler, 0, item);
		assertTrue(item.updated.await(10, TimeUnit.SECONDS));
		// Gives the timer thread time to record the update time before last is read.
		Thread.sleep(100);
		assertTrue(item.last >= before);
		scheduler.stop();
	}

	@Test
	public void itemNotYetDueWaitsForItsTime() {
		Item item = new Item();
		item.last = System.currentTimeMillis() - 10 * 60000L;
		// last is 10 minutes ago and frequency is 60, so the next time is last + 60 minutes, about
		// 50 minutes from now, and nothing fires.
		assertEquals(item.last + 60 * 60000L, scheduler.acmeAlarm(0, item));
		assertEquals(1, item.updated.getCount());
	}

	@Test
	public void dueItemOutsideItsHoursWaitsForTheWindow() {
		Item item = new Item();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		item.times = 1;
		item.start = (hour + 2) % 24;
		item.end = (hour + 3) % 24;
		// The window crosses midnight only when the hour is 21 (start 23, end 0), and only then is
		// times set to 2.
		if (item.start > item.end)
			item.times = 2;
		long next = scheduler.acmeAlarm(0, item);
		assertEquals(1, item.updated.getCount());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(next);
		// The wait ends at the top of the start hour, for example 15:00 when it is now 13:xx.
		assertEquals(item.start, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal.get(Calendar.MINUTE));
		assertTrue(next > System.currentTimeMillis());
	}

	@Test
	public void adminHoursOrUnscheduledItemsAreDropped() {
		Item forbidden = new Item();
		forbidden.admin = -1;
		// Admin times of -1 and a frequency of -1 each make acmeAlarm return 0, which drops the
		// item.
		assertEquals(0, scheduler.acmeAlarm(0, forbidden));
		Item never = new Item();
		never.frequency = -1;
		assertEquals(0, scheduler.acmeAlarm(0, never));
		Item outsideAdmin = new Item();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		outsideAdmin.admin = 1;
		outsideAdmin.adminStart = (hour + 1) % 24;
		outsideAdmin.adminEnd = (hour + 2) % 24;
		// Outside the admin window the item is kept and given a future time rather than 0.
		assertTrue(scheduler.acmeAlarm(0, outsideAdmin) > System.currentTimeMillis());
		for (Item item : new Item[] {forbidden, never, outsideAdmin})
			assertEquals(1, item.updated.getCount());
	}
}
