/*
 * Contract for items a timer can schedule: it exposes start, end and update times, admin variants
 * and frequency, records the last update, and starts automatic or manual updates or cancels them.
 */
package netscape.netcast.application;

public interface Alarmable {

	public int getFrequency();
	public int getStartTime();
	public int getUpdateTime();
	public int getEndTime();
	public int getUpdateTimes();
	public int getAdminUpdateTimes();
	public int getAdminEndTime();
	public int getAdminStartTime();
	
	public long getLastUpdate();
	public void setLastUpdate(long time);
	
	public void autoUpdate();
	public void update();
	public void cancelUpdate();
}
