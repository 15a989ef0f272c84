package marimba.castanet.util;

import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * Reports progress of a counted transfer to a subclass through notify; a timer fires UPDATE about
 * once a second while data is incomplete.
 */
public abstract class ProgressInfo implements TimerClient {
    static final int STALL_TIMEOUT = 2000;
    static final int SIZE_THRESHOLD = 2048;

    public static final int START = 5009;
    public static final int UPDATE = 5010;
    public static final int PERCENT = 5011;
    public static final int DONE = 5012;

    long startTime, lastTime;
    int current;
    int total;
    boolean done;

    protected abstract void notify(int id, Object arg);

    /**
     * Initialize and start a new progress period.
     *
     * @param total Total number to count for
     */
    public synchronized void start(int total) {
        // A negative total is clamped to 0, which getPercentage reports as 100.
        this.total = Math.max(0, total);
        this.current = 0;
        this.done = false;
        startTime = lastTime = System.currentTimeMillis();

        // Transfers below SIZE_THRESHOLD bytes produce no START, PERCENT or DONE notifications.
        if (total >= SIZE_THRESHOLD) {
            notify(START, this);
        }
    }

    /**
     * Update the progress counters and notify listener
     *
     * @param count    Count to add to progress, must be non-negative.
     */
    public synchronized void add(int count) {
        if (count > 0) {
            lastTime = System.currentTimeMillis();
            // Timing starts at the first data, not at start(), so setup delay does not lower the
            // speed estimate; the periodic timer is registered only then.
            if (current == 0) {
                startTime = lastTime;
                Timer.master.add(this, lastTime + 1000, null);
            }

            current += count;

            // Current never exceeds total, so percentages stay at or below 100.
            if (current > total) {
                current = total;
            }

            if (total >= SIZE_THRESHOLD) {
                notify(PERCENT, this);
            }
        }
    }

    /**
     * End the current progress period.
     */
    public synchronized void done() {
        // Repeated calls are ignored, so DONE is sent at most once per period.
        if (!done) {
            Timer.master.remove(this);
            this.lastTime = System.currentTimeMillis();
            if (total >= SIZE_THRESHOLD) {
                notify(DONE, this);
            }

            done = true;
        }
    }

    public synchronized long tick(long timeToFire, Object payload) {
        // Returning -1 stops the timer; otherwise the next tick is scheduled one second from now.
        if (!done && current < total) {
            notify(UPDATE, this);
            return (System.currentTimeMillis() + 1000);
        } else {
            return -1;
        }
    }

    /**
     * Return the number of bytes currently read
     *
     * @return the number of bytes currently read
     */
    public int getCurrent() {
        return current;
    }

    /**
     * Return the total number of bytes to read
     *
     * @return the total number of bytes to read
     */
    public int getTotal() {
        return total;
    }

    public synchronized int getSpeed() {
        // no estimate until data has arrived for at least STALL_TIMEOUT ms
        long diff = lastTime - startTime;
        if (current != 0 && diff >= STALL_TIMEOUT) {
            // Bytes per second over the span from first to last data, e.g. 6000 bytes over 3000 ms
            // gives 2000.
            return (int)(current * 1000L / diff);
        } else {
            return -1;
        }
    }

    public synchronized int getPercentage() {
        // Calculate percentage, make sure not illegal value
        return (int) (total == 0 ? 100 : (((long) current * 100) / total));
    }

    public synchronized boolean stalled() {
        // Check to see if stalled
        if ((current > 0) && (current < total)) {
            // Stalled means no data for more than STALL_TIMEOUT ms while some but not all data has
            // arrived.
            return ((System.currentTimeMillis() - lastTime) > STALL_TIMEOUT);
        } else {
            return false;
        }
    }

    /**
     * Return the time remaining in seconds, or -1 if not known.
     * @return time in seconds to the end of the current progress
     * period, or -1 if not known.
     */
    public synchronized int getRemainingTime() {
        if (current >= total) {
            return 0;
        }

        if (current == 0) {
            return -1;
        }

        long now = System.currentTimeMillis();
        long diff = now - startTime;
        if (diff < STALL_TIMEOUT) {
            return -1;
        }

        // Elapsed time scaled by total/current minus elapsed, e.g. 4000 ms for 1000 of 3000 bytes
        // gives 8000 ms, rounded up to 8 seconds.
        long time = diff * total / current - diff;
        if (time < 0) {
            return 0;
        } else {
            return (int) ((time+999)/1000);
        }
    }

    /**
     * Return the total estimated time for this update in seconds.
     * @return time in seconds for this update to read all data from the
     * server.
     */
    public synchronized int getTotalTime() {
        if (current == 0) {
            return -1;
        } else {
            if (current >= total) {
                return (int) ((lastTime - startTime) / 1000);
            } else {
                long now = System.currentTimeMillis();
                long diff = now - startTime;
                if (diff == 0) {
                    return -1;
                } else {
                    // Projected total duration from elapsed time and the fraction received.
                    return (int) (diff * total / current / 1000);
                }
            }
        }
    }

    /**
     * Append message describing sizes to a string buffer
     *
     * @param strbuf    the buffer to append message to
     * @param size    number of bytes
     */
    public void totalMessage(StringBuffer strbuf, int size) {
        // Megabytes here are 1024000 bytes. Between one and two units one decimal is shown, e.g.
        // 1536000 gives "1.5Mb".
        if (size > 2048000) {
            int meg = size / 1024000;
            strbuf.append(meg);
            strbuf.append("Mb");
        } else if (size > 1024000) {
            int meg = size * 10 / 1024000;

            strbuf.append(meg / 10);
            if ((meg % 10) != 0) {
                strbuf.append(".");
                strbuf.append(meg % 10);
            }

            strbuf.append("Mb");
        } else if (size > 2048) {
            int kb = size / 1024;
            strbuf.append(kb);
            strbuf.append("Kb");
        } else if (size > 1024) {
            int kb = size * 10 / 1024;
            strbuf.append(kb / 10);
            if (kb % 10 != 0) {
                strbuf.append("."); strbuf.append(kb % 10);
            }
            strbuf.append("Kb");
        } else {
            strbuf.append(size);
            strbuf.append(" bytes");
        }
    }

    /**
     * Append message describing speeds to a string buffer
     *
     * @param strbuf    the buffer to append message to
     * @param speed    speed in bytes per second
     */
    public void speedMessage(StringBuffer strbuf, int speed) {
        if (stalled()) {
            strbuf.append("stalled");
            return;
        }
        if (speed < 0) {
            strbuf.append("waiting");
            return;
        }
        if (speed > 2048000) {
            strbuf.append(speed / 1024000);
            strbuf.append(" Mb");
        } else if (speed > 1024000) {
            // Integer division to tenths then division by 10.0 gives one decimal, e.g. 1536000
            // gives 1.5.
            strbuf.append(speed / 102400 / 10.0);
            strbuf.append(" Mb");
        } else if (speed > 2048) {
            strbuf.append(speed / 1024);
            strbuf.append(" Kb");
        } else if (speed > 1024) {
            strbuf.append((speed * 10 / 1024) / 10.0);
            strbuf.append(" Kb");
        } else {
            strbuf.append(speed);
            strbuf.append(" bytes");
        }
        strbuf.append("/sec");
    }

    /**
     * Append message describing times to a string buffer
     *
     * @param strbuf    the buffer to append message to
     * @param secs        number of seconds
     */
    public void timeMessage(StringBuffer strbuf, int secs) {
        if (secs < 0) {
            strbuf.append("unknown");
            return;
        }

        // Formats as h:mm:ss at an hour or more, e.g. 3725 gives "1:02:05"; otherwise m:ss, with
        // minutes not zero-padded.
        if (secs >= 3600) {
            strbuf.append(secs / 3600);
            strbuf.append(":");
            secs = secs % 3600;

            strbuf.append((secs / 600) % 10);
            strbuf.append((secs / 60) % 10);
        } else {
            // need better check for number of digits
            strbuf.append(secs / 60);
        }

        strbuf.append(":");

        secs = secs % 60;
        strbuf.append((secs / 10) % 10);
        strbuf.append(secs %10);
    }

    public String toString() {
        if (total <= 0) {
            return "No data";
        }

        StringBuffer strbuf = new StringBuffer();
        // now generate a message
        strbuf.append(getPercentage());
        strbuf.append("% ");
        strbuf.append("of ");
        totalMessage(strbuf, getTotal());

        int speed = getSpeed();
        if (speed >= 0) {
            strbuf.append(" (");
            speedMessage(strbuf, speed);
            int remainingTime = getRemainingTime();
            if (remainingTime >= 0) {
                strbuf.append(", ");
                timeMessage(strbuf, remainingTime);
            }
            strbuf.append(")");
        }

        return strbuf.toString();
    }
}
