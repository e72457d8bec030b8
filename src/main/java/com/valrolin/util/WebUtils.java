package com.valrolin.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * Utilities for WebView used by native java code.
 */
public class WebUtils
{
	/**
	 * <p>Tries to get the video URI of the video view focused in the given full screen
	 * container of a WebView, by reading private fields through reflection.</p>
	 * 
	 * @return The URI of the current video playing. Returns null if not found.
	 */
	public static Uri getVideoUri(View input)
	{
		Uri videoUri = null;

		try
		{
			// Tries three reflection routes in turn, since the private fields differ between
			// WebView builds. Each failure falls through to the next route.
			Class<?> innerClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");

			Field outerField = innerClass.getDeclaredField("this$0");
			outerField.setAccessible(true);

			Object outerFieldInstance = outerField.get(((FrameLayout)input).getFocusedChild());

			Field videoUrlField = outerField.getType().getSuperclass().getDeclaredField("mUri");
			videoUrlField.setAccessible(true);
			videoUri = (Uri)videoUrlField.get(outerFieldInstance); 
		}
		catch (Exception e)
		{
			try
			{
				Object outerInstance = Reflect.getField(((FrameLayout)input).getFocusedChild(), "this$0");
				Object fullScreenMediaController = Reflect.getField(outerInstance, "mFullscreenProxy");
				Object videoView = Reflect.getField(fullScreenMediaController, "mVideoPlayer");
				Object html5VideoView = Reflect.getField(videoView, "mHTML5VideoView");
				videoUri = (Uri)Reflect.getField(html5VideoView, "mUri");
			}
			catch (Exception e2)
			{
				try
				{
					VideoView videoView = (VideoView)((FrameLayout)input).getFocusedChild();
					Field videoUrlField = VideoView.class.getDeclaredField("mUri");
					videoUrlField.setAccessible(true);
					videoUri = (Uri)videoUrlField.get(videoView);
				}
				catch (Exception e4)
				{
				}
			}
		}

		return videoUri;
	}
	
	/**
	 * Determines whether a url contains the file path of a video based on its file extension.
	 * It is possible that this API may not return the desired correct result for certain
	 * media files, hence this API should be used as a last resort after trying other
	 * better methods.
	 * 
	 * @param url A url that contains a file path.
	 * @return True if file extension of url is .mp4, .3gp or .flv.
	 */
	public static boolean isVideoUrl(String url)
	{
		boolean isVideo = false;
		
		if (url != null)
		{
			int i = url.indexOf('?');
			
			// ignore the query string
			if (i != -1)
				url = url.substring(0, i);
			
			if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".flv"))
				isVideo = true;
		}
		
		return isVideo;
	}
	
	public static String unescapeUrl(String url)
	{
		return url.replace("\\/", "/").replace("\\u0026", "&").replace("\\", "");
	}

	/**
	 * <p>Returns the value of a query parameter in a Url. not like java.net.URLDecoder, this method
	 * does not translate escaped (%XX) values to ASCII.</p>
	 * 
	 * @param url Url to parse.
	 * @param param Parameter name.
	 * @return Value of query parameter, else null if not found.
	 */
	public static String getQueryParam(String url, String param)
	{
		// The text before '?' is also a token, and the first matching name wins. Example:
		// "p?a=1&a=2" gives "1", and "a=" gives "".
		String retv = null;
		
		if (param != null && url != null)
		{
			StringTokenizer st = new StringTokenizer(url, "?&");
			
			try
			{
				String token;
				int index;
				
				while (st.hasMoreTokens())
				{
					token = st.nextToken();
					index = token.indexOf('=');
					
					if (index != -1 && param.equals(token.substring(0, index)))
					{
						retv = token.substring(index + 1);
						break;
					}
				}
			}
			catch (Exception e) { }
		}
			
		return retv;
	}
	
	/**
	 * <p>Gets the file name based on the last slash (/) character in Url.</p>
	 * 
	 * @param url Url string. If url ends with a slash, then result will be an empty
	 * string "". If url contains no slash, url is returned unchanged.
	 * 
	 * @return Null if url is null, else the text after the last slash (/)
	 */
	public static String getFileName(String url)
	{
		String result = url;
		
		if (url != null)
		{
			int start = url.lastIndexOf('/');
			
			if (start != -1)
				result = url.substring(start + 1);
		}
		
		return result;
	}
	
	/**
	 * Enables accepting cookies in the WebView cookie manager.
	 */
	public static void enableCookies(Context context)
	{
		try
		{
			 if (Build.VERSION.SDK_INT < 21)
				 CookieSyncManager.createInstance(context);
			
			 CookieManager cookieManager = CookieManager.getInstance();

			if (!cookieManager.acceptCookie())
				cookieManager.setAcceptCookie(true);
		}
		catch (Exception e) { Logger.logError(e); }
	}
	
	public static void removeAllCookies(Context context, ValueCallback<Boolean> callback)
	{
		new CookieClearThread(context, callback).start();
	}
	
	public static class CookieClearThread extends Thread
	{
		/**
		 * Holds the application context, so the running thread does not keep an activity alive.
		 */
		private final Context appContext;
		private final ValueCallback<Boolean> callback;
		
		public CookieClearThread(Context context, ValueCallback<Boolean> callback)
		{
			appContext = context.getApplicationContext();
			this.callback = callback;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			try
			{
				// Gives this worker thread a Looper before the cookie calls, and then runs it until
				// the removal has been reported.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				
				if (Build.VERSION.SDK_INT >= 21)
					CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>()
					{
						@Override
						public void onReceiveValue(Boolean value)
						{
							if (callback != null)
								callback.onReceiveValue(value);
							looper.quit();
						}
					});
				else
				{
					CookieSyncManager manager = CookieSyncManager.createInstance(appContext);
					manager.startSync();
					
					CookieManager.getInstance().removeAllCookie();
					
					manager.stopSync();
					
					// Before API 21 the removal is synchronous, so the callback is invoked here
					// with true.
					if (callback != null)
						callback.onReceiveValue(true);
					looper.quit();
				}
				
				Looper.loop();
			}
			catch (Exception e)
			{
				if (callback != null)
					callback.onReceiveValue(false);
			}
		}
	}
	
	/**
	 * Must not be called on the handler's own thread. The posted read could not run until this
	 * method returns, so the result would be null after the full wait.
	 */
	public static String getCurrentUrl(Handler handler, final WebView webView)
	{
		String result = null;
		
		if (handler != null && webView != null)
		{
			final String[] pageUrl = new String[1];
			
			// read the url on the handler's thread and wait up to about one second for it
			handler.postAtFrontOfQueue(new Runnable()
			{
				// A null URL is stored as "" so the wait loop can tell completion from timeout. ""
				// is then returned as null.
				public void run() { String url = webView.getUrl(); pageUrl[0] = url == null ? "" : url; }
			});
			
			// 20 polls of 50 ms give about one second. A timeout also returns null.
			for (int i = 0; i < 20 && pageUrl[0] == null; i++)
				try { Thread.sleep(50); } catch (InterruptedException e) { }
			
			if (!"".equals(pageUrl[0]))
				result = pageUrl[0];
		}
		
		return result;
	}
}
