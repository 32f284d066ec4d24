/*
 * Thin wrapper over android.util.Log. Each level method logs under the default or a given tag,
 * turns a null message into the text "null", and passes message, tag and level letter to dumpLog.
 * The overloads taking an Error or Throwable log the message and call printStackTrace rather than
 * sending the trace through Log. l splits long text across several verbose entries, and the
 * varargs d formats through the private log helper.
 */
package com.zaltador.android.tools;

import android.util.Log;

import com.zaltador.android.tools.system.FileWriter;

public class Loger {
	private static final String LOGTAG = "CokeAndroid";
	private static FileWriter fileWriter = null;
	public static void v(String log)
	{
		if(log == null) log = "null";
		Log.v(LOGTAG, log);
		dumpLog(log, LOGTAG, "V");
	}
	
	public static void i(String log)
	{
		if(log == null) log = "null";
		Log.i(LOGTAG, log);
		dumpLog(log, LOGTAG, "I");
	}
	
	public static void d(String log)
	{
		if(log == null) log = "null";
		Log.d(LOGTAG, log);
		dumpLog(log, LOGTAG, "D");
	}
	
	/**
	 * Calls String.format only when args are given, so a message containing % with no args is
	 * logged unchanged; it is logged at DEBUG under the default tag without going through dumpLog.
	 */
	public static void d(String message, Object... args) {  
		log(Log.DEBUG, null , message, args);  
	} 
	
	public static void w(String log)
	{
		if(log == null) log = "null";
		Log.w(LOGTAG, log);
		dumpLog(log, LOGTAG, "W");
	}
    
	public static void e(String log)
	{
		if(log == null) log = "null";
		Log.e(LOGTAG, log);
		dumpLog(log, LOGTAG, "E");
	}
	
	public static void v(String tag, String log)
	{
		if(log == null) log = "null";
		Log.v(tag, log);
		dumpLog(log, tag, "V");
	}
	
	public static void i(String tag, String log)
	{
		if(log == null) log = "null";
		Log.i(tag, log);
		dumpLog(log, tag, "I");
	}
	
	public static void d(String tag, String log)
	{
		if(log == null) log = "null";
		Log.d(tag, log);
		dumpLog(log, tag, "D");
	}
    
	public static void w(String tag, String log)
	{
		if(log == null) log = "null";
		Log.w(tag, log);
		dumpLog(log, tag, "W");
	}
	public static void e(String tag, String log)
	{
		if(log == null) log = "null";
		Log.e(tag, log);
		dumpLog(log, tag, "E");
	}
	
	public static void e(String log, Error e)
	{
		if(log == null) log = "null";
		Log.e(LOGTAG, log);
		e.printStackTrace();
	}

	/**
	 * Unlike the Error overload, this passes a null message to Log.e unchanged.
	 */
	public static void e(String log, Throwable e)
	{
		Log.e(LOGTAG, log);
		e.printStackTrace();
	}

	public static void e(String tag, String log, Throwable e)
	{
		Log.e(tag, log);
		e.printStackTrace();
	}
	
	// Logs long text in chunks of at most 1000 characters
	public static void l(String tag, String log) {
	    // The loop runs length/1000 + 1 times, so 2500 characters are logged as 0-1000, 1000-2000
	    // and 2000-2500; a null text throws.
	    int maxLogSize = 1000;
		for(int i = 0; i <= log.length() / maxLogSize; i++) {
	        int start = i * maxLogSize;
	        int end = (i+1) * maxLogSize;
	        end = end > log.length() ? log.length() : end;
	        Log.v(tag, log.substring(start, end));
	    }
	}
	
	private static void dumpLog(String msg, String TAG, String type)
	{
	}

	/**
	 * With a throwable, a null message falls back to its getMessage, and the full stack trace text
	 * is appended after a newline.
	 */
	private static void log(int priority, Throwable ex, String message, Object... args) {  
		if (args.length > 0)  message = String.format(message, args);  
		if (ex != null) {  
			message = (message == null ? ex.getMessage() : message);  
			String logBody = Log.getStackTraceString(ex);  
			message = message + "\n" + logBody; 
		}  
		Log.println(priority, LOGTAG, message);
	}
}
