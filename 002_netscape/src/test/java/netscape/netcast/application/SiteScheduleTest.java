package netscape.netcast.application;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import netscape.Browser;

import org.junit.Test;

// Scheduled updates of web-site channels: ChannelScheduler on NSTimer, with a frequency of one
// minute and the last update set back, so that each case is decided at once or within a second.
public class SiteScheduleTest {
	Browser b;

	SiteData add(TestSite site) throws Exception {
		PageJobsTest.run(b, "add " + site.url());
		SiteData s = (SiteData) ((ConstPR4) b.applet).findItemByName(((ConstPR4) b.applet).getEncodedName(site.url()));
		TestSite.waitFor(() -> s.getLastUpdate() != 0 && TestSite.idle(s));
		s.setFrequency(1);
		return s;
	}

	// The item's timer entry once the scheduler has seen it again after since, or null when it
	// dropped the item.
	static TimerEntry scheduled(SiteData s, long since) throws Exception {
		// The pause lets the timer take the new schedule before polling. An entry counts only
		// while the timer runs none and its time is past since.
		Thread.sleep(300);
		TimerEntry[] found = new TimerEntry[1];
		TestSite.waitFor(() -> {
			synchronized (NSTimer.master) {
				found[0] = null;
				for (TimerEntry e = NSTimer.master.first; e != null; e = e.next)
					if (e.client == Const.scheduler && e.arg == s)
						found[0] = e;
				return NSTimer.master.current == null && (found[0] == null || found[0].tm > since);
			}
		});
		return found[0];
	}

	static int hourOf(long tm) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(tm);
		// Gives -1 unless the time is on the hour, so a time off minute 0 never equals an hour.
		return c.get(Calendar.MINUTE) == 0 ? c.get(Calendar.HOUR_OF_DAY) : -1;
	}

	@Test
	public void scheduledUpdates() throws Exception {
		TestSite one = new TestSite(), two = new TestSite();
		File p = Files.createTempDirectory("profile").toFile();
		b = TestSite.online(p);
		SiteData s = add(one);
		int asked = one.requests.size();

		// Due in two seconds: nothing before, the crawl then.
		long due = System.currentTimeMillis() + 2000;
		// The last update is 60 s before due and the frequency is one minute, so the next alarm is
		// exactly at due.
		s.setLastUpdate(due - 60000);
		s.updateProps();
		assertEquals(due, scheduled(s, 0).tm);
		assertEquals(asked, one.requests.size());
		TestSite.waitFor(() -> one.requests.size() > asked);
		assertTrue(System.currentTimeMillis() >= due);
		TestSite.waitFor(() -> TestSite.idle(s));
		assertTrue(s.getLastUpdate() >= due);

		// Due, but outside the item's hours (from two hours on, so a new hour now changes nothing):
		// it waits for the start hour.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), from = (hour + 2) % 24, to = (hour + 3) % 24;
		int asked2 = one.requests.size();
		long now = System.currentTimeMillis();
		// Two minutes since the last update makes it due now, so only the hour window delays it.
		s.setLastUpdate(now - 120000);
		s.m_StartTime = from;
		s.m_EndTime = to;
		s.updateProps();
		assertEquals(from, hourOf(scheduled(s, now).tm));
		// Cleared so that the item's own window does not hide the admin-hour checks.
		s.m_StartTime = s.m_EndTime = 0;

		// The admin hours: outside them it waits as well; forbidden, the item is dropped.
		DataItem.m_AdminUpdateTimes = 1;
		DataItem.m_AdminStart = from;
		DataItem.m_AdminEnd = to;
		s.updateProps();
		assertEquals(from, hourOf(scheduled(s, now).tm));
		DataItem.m_AdminUpdateTimes = -1;
		s.updateProps();
		assertNull(scheduled(s, now));
		// The admin values are static and shared by all items, so they are set back to 0 here.
		DataItem.m_AdminUpdateTimes = 0;
		assertEquals(asked2, one.requests.size());

		// Offline: the due update does not start, and the next is a period later.
		assertEquals("online false\n", PageJobsTest.run(b, "online off"));
		now = System.currentTimeMillis();
		s.updateProps();
		// Offline, the due alarm moves on by a full period of 60000 ms.
		assertTrue(scheduled(s, now).tm >= now + 60000);
		assertEquals(asked2, one.requests.size());
		PageJobsTest.run(b, "online on");

		// No more than netcaster.updateMax scheduled crawls at once (1 here, as the first start
		// set it): the second waits while the first is held.
		assertEquals(b.window.prefs.getProperty("netcaster.updateMax"), "" + SiteData.UPDATE_MAX);
		assertEquals(1, SiteData.UPDATE_MAX);
		SiteData t = add(two);
		int asked3 = one.requests.size(), asked4 = two.requests.size();
		// Holding the first site's start page keeps its crawl running, so the second due crawl
		// must wait under the one-crawl limit.
		one.hold("/");
		now = System.currentTimeMillis();
		s.setLastUpdate(now - 120000);
		t.setLastUpdate(now - 120000);
		s.updateProps();
		TestSite.waitFor(() -> one.asked(asked3, "/"));
		t.updateProps();
		scheduled(t, now);
		Thread.sleep(500);
		assertEquals(asked4, two.requests.size());
		assertEquals(Boolean.TRUE, s.getItemView().state.get("busy"));
		assertEquals(Boolean.FALSE, t.getItemView().state.get("busy"));
		one.release();
		TestSite.waitFor(() -> TestSite.idle(s));

		PageJobsTest.run(b, "close");
		one.stop();
		two.stop();
	}
}
