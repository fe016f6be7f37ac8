package com.torvetia.app.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * This class wraps the SharedPreferences API and provides limited access to functionality.
 */

@TargetApi(Build.VERSION_CODES.GINGERBREAD)	// Allow annotation of APIs available at API-9 and above
@SuppressWarnings("deprecation")			// Allow deprecated SharedPreferences modes
class PrefsStore
{
	/**
	 * Constructor 
	 */
	public PrefsStore(Context context) {
		// With a null context, preferences stays null. Every other method requires a store built
		// with a non-null context.
		if(context != null) {			
			packageName = this.getClass().getPackage().getName();
			// The file name is the package name. MODE_MULTI_PROCESS makes other processes of the
			// app reload the file on access.
			preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		}		
	}
	
	/**
	 * Editor that stores encoded keys and values.
	 * 
	 * @see PrefsStore
	 */
	class PreferenceEditor 
	{
		/**
		 * Default constructor 
		 */
		public PreferenceEditor() {
			// Edits made through this editor stay pending until commit or apply is called.
			sharedEditor = preferences.edit();
		}

		/**
		 * Method to store a string into SharedPreferences file
		 */
		public PreferenceEditor putString(String key, String value) {
			// Returns null instead of this on rejected input, so a chained call after a rejected
			// key will fail.
			if(key == null || key.isEmpty()) return null;
			
			// Keys and values are stored encoded. Readers must go through getString and
			// contains, which encode the key the same way.
			String encKey = JsonUtil.encode(key);
			String encVal = JsonUtil.encode(value);
			
			// If either encoding fails, nothing is staged and null is returned.
			if(encKey == null || encVal == null) return null;
			
			sharedEditor.putString(encKey, encVal);
	        
			return this;
		}

		/**
		 * Method to remove a string from SharedPreferences file
		 */
		public PreferenceEditor remove(String key) {
			if(key == null || key.isEmpty()) return null;
			// Also returns null when the key is absent, so removing a missing key looks the same
			// as invalid input.
			if(contains(key) == false) return null; 
			
			// The key is encoded the same way as in putString, so the raw key removes what
			// putString stored.
			sharedEditor.remove(JsonUtil.encode(key));
			return this;
		}

		/**
		 * Method to clear the SharedPreferences file
		 */
		public PreferenceEditor clear() {
			// SharedPreferences performs clear before the other edits of the same editor when they
			// are written, whatever the call order.
			sharedEditor.clear();
			return this;
		}		
		
		/**
		 * Method to commit all modifications
		 */
		public boolean commit() {
			// commit writes synchronously and reports success. apply below returns at once and
			// writes in the background.
			return sharedEditor.commit();
		}

		/**
		 * This method was introduced in API-9 so handle it carefully
		 */
		public void apply() {
			sharedEditor.apply();
		}
		
		// Member variables
		private SharedPreferences.Editor sharedEditor = null;	// Pointer towards the shared preferences editor
	}
	
	/**
	 * Method to return the actual editor object
	 */
	public PreferenceEditor getEditor() {
		// One shared editor per store. Its uncommitted changes are visible to every caller of
		// getEditor.
		if(editor == null)
			editor = new PreferenceEditor();
				
		return editor;
	}

	/**
	 * Method to read a string from SharedPreferences file
	 */
	public String getString(String key, String strDefValue) {
		String retVal = strDefValue;
		
		try {
			if(key == null || key.isEmpty()) return retVal;
			
			// Get encoded key to get the corresponding value
			String encKey = JsonUtil.encode(key);
			if(encKey == null) return retVal;
			
			// Get encoded value
			String encVal = preferences.getString(encKey, null);
			// A stored empty string is treated as missing and yields the default.
			if(encVal == null || encVal.isEmpty() == true) return retVal;
			
			retVal = JsonUtil.decode(encVal);			
		} catch(Exception ex) {
			// Any decode failure is logged and the caller gets strDefValue.
			AppLogger.log('E', "Could not get boolean value from preferences object. Exception::" + ex.getLocalizedMessage());
		}
        
		return retVal;
	}
	
	/**
	 * Method to check if the provided key-value pair is present
	 */
	public boolean contains(String key) {
		// Get encoded key
		if(key == null || key.isEmpty()) return false;
		
		String retVal = JsonUtil.encode(key);
		if(retVal == null) return false;
		
		// Only keys stored in encoded form are found. An entry written under the raw key is
		// reported absent.
		if(preferences.contains(retVal))
			return true;
		
		return false;
	}
	
	/**
	 * Method to remove value from key
	 */
	public boolean remove(String key) {
		// Works only after getEditor has created the editor. Otherwise it returns false without
		// removing anything. The write is applied asynchronously.
		if(key == null || key.isEmpty() || editor == null) return false;
		    	
    	// The editor's return value is ignored, so this returns true even when the key was absent.
    	// apply also writes any other edits pending on the shared editor.
    	editor.remove(key);
    	editor.apply();
    	    	
    	return true;
	}
	
	/**
	 * Method to register a shared preference listener
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Listeners receive the stored, encoded keys, not the raw ones. SharedPreferences keeps
		// only a weak reference, so the caller must hold the listener.
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Method to unregister a shared preference listener
	 */
	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
			
	// Member variables
	private String packageName = "";								// Name of the package 
	private SharedPreferences preferences = null;					// Pointer to the preferences class
	private PreferenceEditor editor = null;							// Pointer to preference editor
}
