package com.valrolin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one SharedPreferences file and a single shared editor. All put and remove calls build up
 * in that editor until commit().
 */
public class PrefsHelper
{
	final private SharedPreferences prefs;
	final private SharedPreferences.Editor editor;
	final private Random random;
	private String country;
	private String language;
	private static boolean usingDefaultPrefs = false;
	private static PrefsHelper instance;
	
	/**
	 * Instantiates a new PrefsHelper object.
	 * 
	 * @param prefs SharedPreferences object.
	 */
	public PrefsHelper(SharedPreferences prefs)
	{
		this.prefs = prefs;
		this.editor = prefs.edit();
		
		// These country and language values choose the entry used for "country" and "lang" typed
		// values on import. They fall back to "US" and "en" when the locale gives nothing.
		Locale locale = Locale.getDefault();
		
		if (locale == null)
			locale = Locale.US;
		
		this.country = locale.getCountry();
		
		if (this.country == null || this.country.length() == 0)
			this.country = "US";
		
		this.language = locale.getLanguage();
		
		if (this.language == null || this.language.length() == 0)
			this.language = "en";
		
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Gets an PrefsHelper instance. <b>If prefsName is null, the default
	 * shared preference file will be used. If prefsName is modified in
	 * future calls, the returned instance of PrefsHelper is still bound
	 * to the shared preference file as specified in the initial call.</b>
	 * 
	 * @param context The current context.
	 * @param prefsName Optional name of the shared preference file. If null, use default
	 * shared preference file.
	 * @return PrefsHelper object.
	 */
	public static PrefsHelper getInstance(Context context, String prefsName)
	{
		// Only the first call creates the instance and decides which file is used. Later calls
		// ignore prefsName.
		if (instance == null)
		{
			usingDefaultPrefs = (prefsName == null);
			instance = new PrefsHelper(usingDefaultPrefs ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE));
		}
		
		return instance;
	}
	
	/**
	 * Gets an PrefsHelper instance bound to default shared preference file. <b>Multiple
	 * calls to this method will not return a different instance but the instance
	 * created in the first call to getDefaultInstance() or getInstance().</b> 
	 * 
	 * @param context The current context.
	 * @return PrefsHelper object.
	 */
	public static PrefsHelper getDefaultInstance(Context context)
	{
		return getInstance(context, null);
	}
	
	public static PrefsHelper currentInstance()
	{
		return instance;
	}
	
	/**
	 * Imports SharedPreferences from a JSONObject, existing keys will be overwritten when saved.
	 * Imported preference won't be saved until commit() is called.
	 * 
	 * @param json A JSONObject to import from.
	 * @param excludes Optional list of top-level keys that should not be imported.
	 * @return The current PrefsHelper instance.
	 */
	public PrefsHelper importJson(JSONObject json, ArrayList<String> excludes)
	{
		importObject(json, null, excludes);

		return this;
	}
	
	/**
	 * Export current shared preferences to a JSON representation. Primitive types will be saved
	 * in its original data type. Keys are split at dots into nested objects.
	 *
	 * @param excludes Optional list of top-level keys that should not be exported. If this parameter
	 * is null, all shared preferences will be exported.
	 * @return JSON representation of shared preferences.
	 */
	public JSONObject exportToJson(ArrayList<String> excludes)
	{
		// A key such as "a.b.c" becomes {"a":{"b":{"c":value}}}. Excludes match only the first
		// segment, "a".
		JSONObject root = new JSONObject();
		Map<String, ?> map = prefs.getAll();
		String[] path = null;
		
		for (String key : map.keySet())
		{
			path = key.split("\\.");		// escape .
			
			if (excludes != null && excludes.contains(path[0]))
				continue;
			
			JSONObject jobj = root;
			final int count = path.length;
			final int last = count - 1;
			
			for (int i = 0; i < count; i++)
			{
				if (i == last)
					try { jobj.put(path[i], map.get(key)); } catch (JSONException e) { }
				else
					try
					{
						// Keys sharing a prefix are merged into the same nested object.
						if (!jobj.has(path[i]))
							jobj.put(path[i], new JSONObject());
						
						jobj = jobj.getJSONObject(path[i]);
					}
					catch (JSONException e2) { }
			}
		}
		
		return root;
	}
	
	/**
	 * Export ALL shared preferences to a JSON representation
	 * 
	 * @return JSON representation of shared preferences.
	 * @see #exportToJson(ArrayList) 
	 */
	public JSONObject exportAllToJson()
	{
		return exportToJson(null);
	}
	
	/**
	 * Export current shared preferences to a JSON text file.
	 * 
	 * @param filename The file to save to. It will be overwritten if it already exists.
	 * @param excludes Optional list of top-level keys that should not be exported. If this parameter
	 * is null, all shared preferences will be exported, else the keys listed will not be exported.
	 */
	public void saveToFile(String filename, ArrayList<String> excludes)
	{
		final JSONObject root = exportToJson(excludes);
		
		try
		{
			JsonFile.writeJson(filename, root);
		}
		catch (Exception e) { Logger.logError(e); }
	}
	
	/**
	 * Import all shared preferences from a configuration file.
	 * 
	 * @param filename file name of configuration file in JSON format.
	 * @param excludes Optional list of top-level keys that should not be imported.
	 */
	public void loadFromFile(String filename, ArrayList<String> excludes)
	{
		JSONObject json = JsonFile.readJson(filename);
		
		if (json != null)
			importObject(json, null, excludes);
	}
	
	/**
	 * Mirrors exportToJson: nested objects without a "type" member are flattened to dotted keys.
	 * Excludes apply only at the top level, because nested calls pass null.
	 */
	private void importObject(JSONObject json, String prefix, ArrayList<String> excludes)
	{
		Iterator<String> iter = json.keys();

		while (iter.hasNext())
		{
			String key = iter.next();
			String newKey;

			if (excludes != null && excludes.contains(key))
				continue;
			
			try
			{
				if (prefix != null)
					newKey = prefix + "." + key;
				else
					newKey = key;

				Object value = json.get(key);

				if (value instanceof JSONObject)
				{
					JSONObject obj = (JSONObject)value;
					String type;
					
					// An object with a "type" member is a per-locale choice, not a nesting level.
					// Types other than "country" and "lang" store nothing.
					if (obj.has("type"))
					{
						type = obj.getString("type");	
		
						if ("country".equals(type))
						{
							putChosenValue(obj, newKey, country);
							continue;
						}
		
						if ("lang".equals(type))
							putChosenValue(obj, newKey, language);
					}
					else
						importObject(obj, newKey, null);
				}
				else if (value instanceof java.lang.String)
					editor.putString(newKey, (String)value);
				else if (value instanceof java.lang.Integer)
					editor.putInt(newKey, (Integer)value);
				else if (value instanceof java.lang.Boolean)
					editor.putBoolean(newKey, (Boolean)value);
				else if (value instanceof java.lang.Long)
					editor.putLong(newKey, (Long)value);
				else if (value instanceof java.lang.Double)
					editor.putFloat(newKey, ((Double)value).floatValue());
			}
			catch (JSONException e) { }
		}
	}
	
	// Stores the value listed under the chosen country or language, falling back to "X".
	// A value such as "30:a;70:b" is picked at random by its percentage weights.
	private void putChosenValue(JSONObject json, String key, String chosen)
	{
		String value = JsonFile.getStringOrDefault(json, chosen, null);
		
		if (value == null)
			value = JsonFile.getStringOrDefault(json, "X", null);
		
		if (value != null)
			try
			{
				// A value without ';' is stored as-is. Weights add up in order: for "30:a;70:b",
				// rand 0-29 gives "a" and 30-99 gives "b".
				int i = value.indexOf(';');
				
				if (i != -1)
				{
					StringTokenizer tokenizer = new StringTokenizer(value, ":;");
					int rand = random.nextInt(100);
					int score = 0;
					
					// If the weights add up to less than 100 and rand falls beyond them, value
					// stays null and nothing is stored.
					value = null;
					
					while (tokenizer.hasMoreTokens())
					{
						score += Integer.parseInt(tokenizer.nextToken()); 
						
						if (rand < score)
						{
							value = tokenizer.nextToken(); 
							break;
						}
						
						tokenizer.nextToken();		// skip the value not chosen
					}
				}
			}
			catch (Exception e) { Logger.logError(e); }
		
		if (value != null)
			editor.putString(key, value);
	}
	
	/**
	 * Gets a boolean value from prefs.
	 * 
	 * @param key
	 *            The key to search for a value.
	 * @param defValue
	 *            The default value to return if key does not exist.
	 * @return The associated value with key, or defValue if key does not exsit.
	 */
	public boolean getBoolean(String key, boolean defValue)
	{
		return prefs.getBoolean(key, defValue); 
	}
	
	/**
	 * Gets an integer value from prefs.
	 * 
	 * @param key
	 *            The key to search for a value.
	 * @param defValue
	 *            The default value to return if key does not exist.
	 * @return The associated value with key, or defValue if key does not exsit.
	 */
	public int getInt(String key, int defValue)
	{
		return prefs.getInt(key, defValue);
	}
	
	/**
	 * Gets a long value from prefs.
	 * 
	 * @param key
	 *            The key to search for a value.
	 * @param defValue
	 *            The default value to return if key does not exist.
	 * @return The associated value with key, or defValue if key does not exsit.
	 */
	public long getLong(String key, long defValue)
	{
		return prefs.getLong(key, defValue);
	}
	
	/**
	 * Gets a string value from prefs.
	 * 
	 * @param key
	 *            The key to search for a value.
	 * @param defValue
	 *            The default value to return if key does not exist.
	 * @return The associated value with key, or defValue if key does not exsit.
	 */
	public String getString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}
	
	/**
	 * Puts a boolean value in prefs. Changes are not saved until commit()
	 * is called.
	 * 
	 * @param key
	 *            The key to associate the value with.
	 * @param value
	 *            The new value.
	 * @return The PrefsHelper instance.
	 */
	public PrefsHelper putBoolean(String key, boolean value)
	{
		editor.putBoolean(key, value); 
		return this;
	}
	
	/**
	 * Puts an integer value in prefs. Changes are not saved until commit()
	 * is called.
	 * 
	 * @param key
	 *            The key to associate the value with.
	 * @param value
	 *            The new value.
	 * @return The PrefsHelper instance.
	 */
	public PrefsHelper putInt(String key, int value)
	{
		editor.putInt(key, value); 
		return this;
	}
	
	/**
	 * Puts a long value in prefs. Changes are not saved until commit()
	 * is called.
	 * 
	 * @param key
	 *            The key to associate the value with.
	 * @param value
	 *            The new value.
	 * @return The PrefsHelper instance.
	 */
	public PrefsHelper putLong(String key, long value)
	{
		editor.putLong(key, value);
		return this;
	}
	
	/**
	 * Puts a string value in prefs. Changes are not saved until commit()
	 * is called.
	 * 
	 * @param key
	 *            The key to associate the value with.
	 * @param value
	 *            The new value.
	 * @return The PrefsHelper instance.
	 */
	public PrefsHelper putString(String key, String value)
	{
		editor.putString(key, value);
		return this;
	}
	
	/**
	 * Commits changes to prefs. Call this method to ensure changes remain
	 * after application termination.
	 * 
	 * @return True if commit is successful, otherwise false.
	 */
	public boolean commit()
	{
		// From API 9 the write is asynchronous, so true only means the change was queued, not that
		// it reached disk.
		if (Build.VERSION.SDK_INT >= 9)
		{
			editor.apply();
			return true;
		}
		else
			return editor.commit();
	}
	
	/**
	 * Removes a key and its associated value from prefs. Changes are not saved
	 * until commit() is called.
	 * 
	 * @param key
	 *            The key to remove from prefs.
	 * @return The PrefsHelper instance.
	 */
	public PrefsHelper remove(String key)
	{
		editor.remove(key); 
		return this;
	}
	
	/**
	 * Gets the editor associated with this prefs object.
	 * 
	 * @return The Editor object for saving values to prefs.
	 */
	public SharedPreferences.Editor getEditor()
	{
		return editor;
	}
	
	/**
	 * Gets all prefs and their associated values as a map.
	 * @return The map of all prefs.
	 */
	public Map<String, ?> getAll()
	{
		return prefs.getAll();
	}
	
	/** 
	 * Gets whether default prefs file is used. This is only once the user calls 
	 * getInstance() or getDefaultInstance(). 
	 * 
	 * @return True if default prefs file is used, else false and current instance of PrefsHelper
	 * is bound to a specific prefs file.
	 */
	public static boolean isDefaultPrefs()
	{
		return usingDefaultPrefs;
	}
}
