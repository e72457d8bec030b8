/*
 * Writes debug and error messages to the Android log under one shared tag. Each message is
 * prefixed with the simple class and method name of the caller, read from the current thread's
 * stack. describeThrowable condenses a throwable into one line.
 */
package com.valrolin.util;

import android.util.Log;

public class Logger
{
	public static String TAG = "valrolin"; 
	
	public static String getCallerName(int level)
	{
		StackTraceElement[] list = Thread.currentThread().getStackTrace();
		// Level indexes the stack array from the top. Each log method passes 4, so adding a call
		// layer in between names a different frame.
		String name = list[level].getClassName();
		// For example, "com.valrolin.util.Foo" becomes "Foo". A name with no dot is kept whole.
		name = name.substring(name.lastIndexOf('.') + 1);
		return name + "." + list[level].getMethodName() + "()";
	}
	
	public static void logCaller()
	{
		Log.d(TAG, getCallerName(4));
	}
	
	public static void logMessage(String message)
	{
		Log.d(TAG, getCallerName(4) + " " + message);
	}
	
	public static void logFormatted(String format, Object... args)
	{
		Log.d(TAG, getCallerName(4) + " " + String.format(format, args));
	}
	
	public static void logError(Throwable e)
	{
		Log.e(TAG, getCallerName(4), e);
	}
	
	public static void logErrorMessage(String message, Throwable e)
	{
		Log.e(TAG, getCallerName(4) + " " + message, e);
	}
	
	public static String describeThrowable(Throwable e)
	{
		String result = null;

		try
		{
			StringBuffer sb = new StringBuffer(e.toString());
			StackTraceElement[] list = e.getStackTrace();
			int count = 0;
			
			for (int i = 0; i < list.length && count < 3; i++)
			{
				String name = list[i].getClassName();
				
				// The first frame is always kept. Later frames whose class begins with "java" are
				// skipped, up to three kept frames.
				if (i == 0 || !name.startsWith("java"))
				{
					count++;
					
					sb.append(' ');
					sb.append(name.substring(name.lastIndexOf('.') + 1));
					sb.append('.');
					sb.append(list[i].getMethodName());
					sb.append('(');
					sb.append(list[i].getFileName());
					sb.append(':');
					sb.append(list[i].getLineNumber());
					sb.append(')');
				}
			}
			
			result = sb.toString();
		}
		catch (Exception e2) { result = e.toString();}
		
		return result;
	}
}
