/*
 * Calls methods and reads fields by name through Java reflection at run time. invokeMethodWithArgs
 * is the shared core: invokeMethod, invokeMethodWithArg, getExternalFilesDirs and setBackground
 * all go through it. The core methods rethrow any failure unchanged through sneakyThrow.
 * getExternalFilesDirs and setBackground catch it instead, returning null or doing nothing.
 */
package com.valrolin.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflect {
	/**
	 * Gets external files directories
	 */
	public static File[] getExternalFilesDirs(Context context, String downloadDir) {
		try {
			return (File[]) Reflect.invokeMethodWithArg(context, "getExternalFilesDirs", downloadDir);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Sets background
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d) {
		try {
			if (Build.VERSION.SDK_INT >= 16) {
				// On API 16 and above the call is made by name; older versions use
				// setBackgroundDrawable directly.
				Reflect.invokeMethodWithArgs(v, "setBackground", new Class[] { Drawable.class }, new Object[] { d });
			} else {
				v.setBackgroundDrawable(d);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Invokes method, returns the call result
	 */
	public static Object invokeMethod(Object instance, String methodName) {
		// Method.invoke accepts null args for a method with no parameters.
		return Reflect.invokeMethodWithArgs(instance, methodName, new Class[] {}, null);
	}

	/**
	 * Invokes method, returns the call result
	 */
	public static Object invokeMethodWithArg(Object instance, String methodName, String arg) {
		return Reflect.invokeMethodWithArgs(instance, methodName, new Class[] { String.class }, new Object[] { arg });
	}

	/**
	 * Invokes method, returns the call result
	 */
	public static Object invokeMethodWithArgs(Object instance, String methodName, Class[] paramTypes, Object[] args) {
		try {
			// getMethod only finds public methods, including inherited ones, whose parameter types
			// match exactly.
			Method method = instance.getClass().getMethod(methodName, paramTypes);
			return method.invoke(instance, args);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Gets the field value
	 */
	public static Object getField(Object instance, String fieldName) {
		try {
			// getDeclaredField only looks at the runtime class itself, so a field declared in a
			// superclass is not found; setAccessible allows reading private fields.
			Field field = instance.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(instance);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object[] args) {
		try {
			Method method = ClassLoader.getSystemClassLoader().loadClass(className).getMethod(methodName, paramTypes);
			return method.invoke(null, args);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Rethrows the exception as it is, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Same erased-cast trick as in FileUtils: the original exception, checked or not, reaches
		// the caller undeclared.
		throw (T) thrown;
	}
}
