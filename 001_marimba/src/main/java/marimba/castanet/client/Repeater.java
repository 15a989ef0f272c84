/*
 * Records a repeater host and port with a down flag and an optional absolute expiry time, and
 * converts lists of them to and from a comma-separated property string.
 */
package marimba.castanet.client;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class Repeater
{
    String host;
    int port;

    boolean down = false;
    int tz;
    long timeout;

    /**
     * timeout is in minutes from now, or -1 for no expiry; 30 minutes becomes now plus 1,800,000
     * ms.
     */
    Repeater(String host, int port, int timeout)
    {
	this.host = host;
	this.port = port;
	if (timeout != -1) {
	    this.timeout = (System.currentTimeMillis() + 
			    (long) timeout * 60 * 1000);
	} else {
	    this.timeout = -1;
	}
    }

    /**
     * Splits on commas and spaces, then each entry on colons and spaces; the stored timeout is
     * already absolute, so it is set after construction. A null property gives an empty list.
     */
    static Vector load(String fromProp)
    {
	Vector v = new Vector();
	if (fromProp == null)
	    return v;
	StringTokenizer st = new StringTokenizer(fromProp, ", ");
	try {
	    while (st.hasMoreTokens()) {
		String line = st.nextToken();
		// entries are written by toString() as host:port:tz:timeout
		StringTokenizer pt = new StringTokenizer(line, ": ");
		Repeater r = new Repeater(pt.nextToken(),
					  Integer.parseInt(pt.nextToken()), -1);
		r.tz = Integer.parseInt(pt.nextToken());
		r.timeout = Long.parseLong(pt.nextToken());
		v.addElement(r);
	    }
	} catch (Exception e) {
	    // keep the repeaters parsed so far
	}
	return v;
    }

    static String save(Vector v)
    {
	Enumeration e = v.elements();

	StringBuffer sb = new StringBuffer(32);

	if (e.hasMoreElements()) {
	    for (;;) {
		Repeater r = (Repeater)e.nextElement();
		sb.append(r.toString());
		if (!e.hasMoreElements())
		    break;
		sb.append(',');
	    }
	}

	return sb.toString();
    }

    boolean isExpired()
    {
	// A timeout of zero or less, including -1, never expires.
	if (timeout > 0 && System.currentTimeMillis() > timeout)
	    return true;
	return false;
    }

    boolean isUp()
    {
	if (isExpired()) {
	    return false;
	}
	if (down) {
	    return false;
	}
	return true;
    }

    void markDown()
    {
	down = true;
    }

    public String toString()
    {
	return (host+":"+port+
		":"+tz+
		":"+timeout);
    }
}
