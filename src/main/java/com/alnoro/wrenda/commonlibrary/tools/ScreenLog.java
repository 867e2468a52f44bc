/*
 * Keeps an in-memory, timestamped text log that s and appendLog build, getScreenLog reads and
 * clearScreenLog empties, notifying one registered observer after each append or clear. The level
 * methods d, v, i, w and e discard their input, and the longer-named ones only forward to them.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.text.format.DateFormat;

import java.util.Date;

public class ScreenLog
{
	public static interface ScreenLogObserver
	{
		void onScreenLogChanged();
	}

	/**
	 * Grows by one line per s call until clearScreenLog resets it.
	 */
	private static String screenLogText = "";

    public static boolean traceEnabled = false;
	public static boolean debugEnabled = false;

	private static ScreenLogObserver screenLogObserver = null;

	public static void s(String className, String message)
	{		
		try
		{
			Date date = new Date();

			// Produces lines such as '14:05:09 Parser:\tstarted' on the 24-hour clock; any
			// exception here or in the observer is silently dropped.
			screenLogText += DateFormat.format("HH:mm:ss", date) + " " + className + ":\t" + message + "\n";

			if (screenLogObserver != null)
			{
				screenLogObserver.onScreenLogChanged();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static CharSequence getScreenLog()
	{
		return screenLogText;
	}

	public static void clearScreenLog()
	{
		screenLogText = "";

		try
		{
			if (screenLogObserver != null)
			{
				screenLogObserver.onScreenLogChanged();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Holds a single observer: a new one replaces the previous one, and null stops notifications.
	 */
	public static void addScreenLogObserver(ScreenLogObserver observer)
	{
		screenLogObserver = observer;
	}

	// The following logging methods are no-ops.
	public static void d (String TAG, String msg)
	{
	}

	public static void v (String TAG, String msg)
	{
	}

	public static void i (String TAG, String msg)
	{
	}

	public static void w (String TAG, String msg)
	{
	}

	public static void e (String TAG, String msg)
	{
	}

	public static void e (String TAG, String msg, Throwable error)
	{
	}

	// The same logging methods under the longer names most callers use.
	public static void debug (String TAG, String msg)
	{
		d(TAG, msg);
	}

	public static void verbose (String TAG, String msg)
	{
		v(TAG, msg);
	}

	public static void info (String TAG, String msg)
	{
		i(TAG, msg);
	}

	public static void warn (String TAG, String msg)
	{
		w(TAG, msg);
	}

	public static void error (String TAG, String msg)
	{
		e(TAG, msg);
	}

	public static void error (String TAG, String msg, Throwable error)
	{
		e(TAG, msg, error);
	}

	public static void appendLog (String className, String message)
	{
		s(className, message);
	}
}
