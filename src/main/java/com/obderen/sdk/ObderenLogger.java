package com.obderen.sdk;

import android.util.Log;

/**
 * The ObderenLogger class serves as a wrapper class for the Android logging functionality.
 * Each message is only written if Log.isLoggable reports that the tag's level is enabled.
 * 
 * SDK Calls can be made to: d, i, e, v and w.
 * They are identical to the way Android calls their static logging functions.
 * 
 * @see <a href="http://developer.android.com/reference/android/util/Log.html#DEBUG">Android Log.java</a><p>&nbsp;</p>
 */
public class ObderenLogger {
	
	/**
	 * Calls Android's Log.d function if Android internally determines that it should
	 */
	public static void d(String tag, String msg) {
		// Android's default level for a tag is INFO, so d and v output appears only after the
		// tag's level is lowered, for example with setprop log.tag.<tag> VERBOSE.
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg);
		}
		
	}
	
	/**
	 * Calls Android's Log.i function if Android internally determines that it should
	 */
	public static void i(String tag, String msg) {
		// On older Android releases, isLoggable throws IllegalArgumentException for tags longer
		// than 23 characters, so every tag passed here must stay within that length.
		if (Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, msg);
		}
	}
	
	/**
	 * Calls Android's Log.e function if Android internally determines that it should
	 */
	public static void e(String tag, String msg) {
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg);
		}
	}
	/**
	 * Calls Android's Log.e function if Android internally determines that it should
	 */
	public static void e(String tag, String msg, Exception ex) {
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg, ex);
		}
	}
	
	/**
	 * Calls Android's Log.v function if Android internally determines that it should
	 */
	public static void v(String tag, String msg) {
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, msg);
		}
		
	}
	
	/**
	 * Calls Android's Log.w function if Android internally determines that it should
	 */
	public static void w(String tag, String msg) {
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, msg);
		}
	}
}
