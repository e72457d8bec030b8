/*
 * Loads JSON objects from app assets or from files, writes them back as indented text, and reads
 * values nested inside them by a dotted key path. getStringOrDefault builds on getByPath. Read and
 * parse failures give null instead of throwing.
 */
package com.valrolin.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonFile
{
	public static Object getByPath(JSONObject json, String path)
	{
		Object retv = null;
		
		try
		{
			// The dot is a regex metacharacter, so it is escaped. For example, "a.b.c" gives three
			// keys: a, then b, then c.
			String[] split = path.split("\\.");		// escape . char
			int count = split.length;
			
			// Every key except the last must name a nested object. A missing key or a non-object
			// value throws, and the catch then returns null.
			for (int i = 0; i < count - 1; i++)
				json = json.getJSONObject(split[i]);
			
			retv = json.get(split[count - 1]);
		}
		catch (Exception e) { }
		
		return retv;
	}
	
	public static String getStringOrDefault(JSONObject root, String path, String defaultValue)
	{
		String retv = defaultValue;
		
		Object ret = getByPath(root, path);
		
		// Numbers, booleans and missing paths all return defaultValue; nothing is converted to a
		// string.
		if (ret instanceof String)
			retv = (String)ret;
		
		return retv;
	}
	
	public static JSONObject loadAssetJson(Context context, String filename)
	{
		BufferedReader in = null;
		JSONObject result = null;
		
		try
		{
			AssetManager assetManager = context.getResources().getAssets();
		    AssetManager.AssetInputStream stream = (AssetManager.AssetInputStream)assetManager.open(filename);
		    in = new BufferedReader(new InputStreamReader(stream));
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = in.readLine()) != null)
			{
		    	// readLine drops line terminators, so each one is added back to keep tokens on
		    	// adjacent lines apart.
		    	sb.append(line + "\n");
			}
			
			result = new JSONObject(sb.toString());
		}
		catch (Exception e) { }
	    finally
	    {
	    	// If opening the asset failed, in is still null; the exception from close is
	    	// swallowed.
	    	try { in.close(); } catch (Exception e2) { }
	    }
		
		return result;
	}
	
	public static void writeJson(String filename, JSONObject json) throws Exception
	{
		File file = FileUtils.createFile(filename);
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		// Indents nested values by two spaces. Failures propagate to the caller.
		bw.write(json.toString(2));
		bw.close();
	}
	
	public static JSONObject readJson(String filename)
	{
		BufferedReader in = null;
		JSONObject json = null;
		
		try
		{
			in = new BufferedReader(new FileReader(filename));
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			while ((line = in.readLine()) != null)
		    	sb.append(line + "\n");
			
			json = new JSONObject(sb.toString());
		}
		catch (Exception e) { }
		finally
		{
			try { in.close(); } catch (Exception e2) { }
		}
		
		return json;
	}
}
