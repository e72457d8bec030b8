package com.valrolin.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Utilities for device
 */
public class DeviceUtils
{
	/**
	 * Checks if a certain package is installed on device.
	 * 
	 * @param context
	 *            Context for accessing package manager.
	 * @param packageName
	 *            packageName to check.
	 * @return True if package exists, otherwise false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		boolean installed = false;

		try
		{
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}

		return installed;
	}
	
	/**
	 * Returns 0 when the package is not installed.
	 */
	public static int getVersionCode(Context context, String packageName)
	{
		int version = 0;
		
		try
		{
			version = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) { version = 0; }
		
		return version;
	}
	
	/**
	 * Gets application label (a. k. a. app name) from application manager.
	 * @param context The current context
	 * @param packageName Package name
	 * @return Application label if success, otherwise empty string.
	 */
	public static String getAppLabel(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		
		try { appInfo = pm.getApplicationInfo(packageName, 0); }
		catch (PackageManager.NameNotFoundException e) { }
		
		return appInfo != null ? (String)pm.getApplicationLabel(appInfo) : "";
	}
	
	/** 
	 * Gets details about an installed package. If package is not installed, it returns null.
	 * 
	 * @param packageName Package name
	 * @return PackageInfo (success) otherwise null.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		
		try { info = pm.getPackageInfo(packageName, 0); }
		catch (PackageManager.NameNotFoundException e) { }
		
		return info;
	}

	/**
	 * <p>A key to identify the device, built from name-based UUIDs of ANDROID_ID and the
	 * telephony device id, or from a random UUID kept in external storage when both are empty.
	 * The key is cached in the default shared preferences under "l.uuid".</p>
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceUuid(Context context)
	{
		// The cached value is returned on later calls, even if the underlying ids change.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = prefs.getString("l.uuid", null);
		
		if (uuid == null)
		{
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String telephonyId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			String externalKey = null;
			
			// This particular value is treated the same as an absent ANDROID_ID.
			if ("9774d56d682e549c".equals(androidId))
				androidId = null;
			
			if ((androidId == null || androidId.length() == 0) 
				&& (telephonyId == null || telephonyId.length() == 0))
			{
				// if ANDROID_ID and TelephonyManager deviceID are both empty
				// then revert to using a UUID in the external storage directory
				String keyFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.key.uuid.txt"; 
				externalKey = FileUtils.readFile(keyFileName);
				
				// A stored key that is not 36 characters long is replaced with a fresh random
				// UUID.
				if (externalKey == null || externalKey.length() != 36)		// abcdefgh-aaaa-aaaa-aaaa-bbbbbbbbbbbb, 8-4-4-4-12
				{
					externalKey = UUID.randomUUID().toString();
					
					try { FileUtils.writeFile(keyFileName, externalKey); }
					catch (Exception e2) { }
				}
			}
			
			try
			{
				// Format "<androidId UUID>_<telephonyId UUID>_<externalKey>". A missing part
				// leaves its segment empty but keeps the underscores. The external key is filled
				// only when both ids are empty.
				uuid = String.format("%s_%s_%s"
					, androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8")) : ""
					, telephonyId != null ? UUID.nameUUIDFromBytes(telephonyId.getBytes("utf8")) : ""
					, externalKey == null ? "" : externalKey);
				
				prefs.edit().putString("l.uuid", uuid).commit();		// saved synchronously
			}
			catch (UnsupportedEncodingException e) { uuid = ""; }
		}
		
		return uuid;
	}

	public static void uninstallPackage(Context context, String packageName)
	{
		try
		{
			Uri packageUri = Uri.fromParts("package", packageName, null);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			context.startActivity(intent);
		}
		catch (Exception e) { }
	}

	public static boolean isActivityAvailable(Context context, String pkg, String clsName)
	{
		Intent intent = new Intent();
		intent.setClassName(pkg, clsName);
		
		return DeviceUtils.isIntentResolvable(context, intent);
	}
	
	public static boolean isIntentResolvable(Context context, Intent intent)
	{
		@SuppressWarnings("deprecation")
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return activities.size() > 0;
	}
	
	/**
	 * A null dir means the app cache directory. Files are deleted recursively, but the directories
	 * themselves are kept.
	 */
	public static void clearDirectory(Context context, File dir)
	{
		try
		{
			if (dir == null) dir = context.getCacheDir();
			
			if (dir != null)
			{
				File[] files = dir.listFiles();
				
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
						clearDirectory(context, files[i]);
					else
						files[i].delete();
				}
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Clears children depth-first before detaching them from their parent.
	 */
	public static void releaseView(View view)
	{
		if (view != null)
		{
	        Reflect.setBackground(view, null);
            
	        if (view instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup)view;

				for (int i = 0, j = viewGroup.getChildCount(); i < j; i++)
					DeviceUtils.releaseView(viewGroup.getChildAt(i));
				
	            // AdapterView rejects removeAllViews with UnsupportedOperationException, so its
	            // children are left attached.
	            if (!(view instanceof AdapterView))
	            	try { viewGroup.removeAllViews(); } catch (Exception e) { }
			}

			if (view instanceof ImageView)
			{
				((ImageView)view).setImageDrawable(null);
			}
		}
	}
	
	/**
	 * Formats a locale string to Locale object. 
	 * @param locale language code, optionally followed by '-' and a region (e.g. zh-cn)
	 * @param defaultLocale The value to return if locale is invalid.
	 * @return A new Locale object on success, else the value of defaultLocale
	 */
	public static Locale parseLocale(String locale, Locale defaultLocale)
	{
		// Strings longer than three characters are split at the first '-'. Example: "zh-cn" gives
		// language "zh", region "CN". Strings of two or three characters keep the default's
		// country. Shorter strings, and longer ones without a '-', return defaultLocale.
		Locale outLocale = defaultLocale;
		
		if (locale.length() > 3 && locale.indexOf('-') != -1)
		{
			int i = locale.indexOf('-');		/* zh-cn, zh-hk etc */
			String region = locale.substring(i + 1);
			outLocale = new Locale(locale.substring(0, i).toLowerCase(Locale.ENGLISH), region.toUpperCase(Locale.ENGLISH));
		}
		else if (locale.length() == 2 || locale.length() == 3)
			outLocale = new Locale(locale, defaultLocale.getCountry());
		
		return outLocale;
	}
	
	/**
	 * Whether the device supports a CPU instruction set.
	 * 
	 * @param bitField Any combination of 1 (ARM v7 or higher) and 2 (x86)
	 * @return True if the CPU instruction set matched, otherwise false.
	 */
	@SuppressWarnings("deprecation")
	public static Boolean supportsAbi(byte bitField)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			for (String abi : Build.SUPPORTED_ABIS)
			{
				if (((bitField & 1) > 0 && isArmAbiAtLeast(abi.toLowerCase(Locale.ENGLISH).replace("nto-", ""), true))
					|| ((bitField & 2) > 0 && abi.startsWith("x86")))
					return true;
			}
		}
		else
		{
			final String targetCpu = Build.CPU_ABI.toLowerCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH).replace("nto-", "");
			if (((bitField & 1) > 0 && isArmAbiAtLeast(targetCpu, true))
				|| ((bitField & 2) > 0 && targetCpu.startsWith("x86")))
				return true;
		}
		
		return false;
	}

    private static Boolean isArmAbiAtLeast(String seg, boolean orHigher)
	{
        if (seg.startsWith("arm"))
        {
            try
            {
				int i1 = seg.indexOf('-');
				// Example: "armeabi-v7a" gives start 9 and version 7, and "arm64-v8a" gives 8.
				// "armeabi" has neither '-' nor 'v', so start stays 0 and it returns false.
				int i2 = seg.indexOf('v', i1) + 1;
				int start, end;

				// the version digits follow a 'v' if there is one, else the '-'
				start = i2 != 0 ? i2 : i1 + 1;
                if (start > 0)
                {
					for (end = start; Character.isDigit(seg.charAt(end)); end++)
						;

					if (end > start)
					{
						int arm = Integer.parseInt(seg.substring(start, end));

						// version 61 is treated as 6
						if (arm == 61)
							arm = 6;

						if (orHigher ? arm >= 7 : arm == 7)
							return true;
					}
				}
            }
            catch (Exception e) { }
        }

        return false;
    }
    
    /**
	 * Returns a comma separated list of supported ABI
	 * 
	 * @return Comma separated list of supported ABI
	 */
	@SuppressWarnings("deprecation")
	public static String getAbiList()
	{
		String abiList = "";
		
		// On API 21 and later the list ends with a trailing comma. Older devices return the single
		// CPU_ABI with no comma.
		if (Build.VERSION.SDK_INT >= 21)
			for (String abi : Build.SUPPORTED_ABIS)
				abiList += abi + ",";
		else
			abiList = Build.CPU_ABI;
		
		return abiList;
	}
    
    public static String describeStack(Throwable e, int countMax)
	{
		StackTraceElement[] stackTrace = e.getStackTrace();
		String errorMessage = e.toString() + "/";
		
		if (stackTrace != null)
		{
			// countMax is capped at the stack length, so the full trace can be requested safely.
			if (countMax > stackTrace.length)
				countMax = stackTrace.length;

			for (int i = 0; i < countMax; i++)
				errorMessage += String.format("%s.%s(%s:%d)", stackTrace[i].getClassName(), stackTrace[i].getMethodName(), stackTrace[i].getFileName(), stackTrace[i].getLineNumber());
		}
		
		return errorMessage;
	}
}
