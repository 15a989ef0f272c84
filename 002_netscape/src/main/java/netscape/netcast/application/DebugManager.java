/*
 * Gates console and browser-alert debug output behind one static flag shared across the process;
 * each print method writes only while the flag is set, and either setDebugMode overload turns it
 * on or off.
 */
package netscape.netcast.application;

import netscape.javascript.JSObject;

public class DebugManager 
{
	private static boolean _debug = false;

	public static boolean isInDebug()
	{
		return _debug;
	}

	public static void setDebugMode(boolean debug)
	{
		_debug = debug;
	}

	public static void setDebugMode(String value)
	{
		// Any text but "true" in any letter case, such as "yes", turns debug output off.
		_debug = value.equalsIgnoreCase("true");
	}

	public static void println(Object value)
	{
		if (_debug)
			System.out.println(value);
	}

	public static void print(Object value)
	{
		if (_debug)
			System.out.print(value);
	}

	public static void println(int value)
	{
		if (_debug)
			System.out.println(value);
	}

	public static void print(int value)
	{
		if (_debug)
			System.out.print(value);
	}

	public static void println(long value)
	{
		if (_debug)
			System.out.println(value);
	}

	public static void print(long value)
	{
		if (_debug)
			System.out.print(value);
	}

	public static void alert(JSObject window, String value)
	{
		if (_debug)
			window.eval("alert("+value+")");
	}
};
