/*
 * Keeps strings in one SharedPreferences file named after this class's package, passing keys and
 * values through Utils.encode on the way in and decoding stored values on the way out. Reads go
 * straight to the preferences object. Writes go through a single PreferenceEditor wrapping one
 * SharedPreferences.Editor, so puts and removes stay pending until commit or apply. The outer
 * remove works only after getEditor has created that editor.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper class to Shared Preferences to be used to store non volatile information.
 *
 */
class PrefsStore {

    private String packageName			= "";
    private SharedPreferences preferences = null;
    private PreferenceEditor editor = null;

    public PrefsStore(Context context) {

        // A null context leaves preferences null, so getString then falls into its catch and
        // returns the default.
        if(context!=null) {
            packageName 	= getClass().getPackage().getName();
            preferences 	= context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
        }

    }

    //	Get the preference editor
    public PreferenceEditor getEditor()
    {
        // One editor is created lazily and shared by every caller, so pending edits from different
        // callers land in the same batch.
        if(editor == null) {
            editor = new PreferenceEditor();
        }

        return editor;
    }

    public String getString(String key, String defaultValue) {
        try {
            if(key==null || key.isEmpty()) {
                return defaultValue;
            }

            // Stored keys are in encoded form, so the lookup must encode the same way putString
            // does; a null encoding is treated as absent.
            key = Utils.encode(key);
            if (key == null) {
                return defaultValue;
            } else {
                String value = null;


                value = preferences.getString(key, value);

                // A missing value and an empty stored value both yield the default, so the two
                // cannot be told apart.
                if(value==null || value.isEmpty()) {
                    return defaultValue;
                }

                value = Utils.decode(value);
                return value;
            }
        } catch (Exception e) {
            Logger.log('E', "Could not get boolean value from preferences object. Exception::" + e.getLocalizedMessage());
        }

        return defaultValue;
    }

    //	Has key
    public boolean contains(String key)
    {
        if(key != null && !key.isEmpty())
        {
            String k = Utils.encode(key);
            if(k!=null && preferences.contains(k)) {
                return true;
            }

        }
        return false;
    }

    //	Remove entry
    public boolean remove(String key)
    {
        // Returns false until getEditor has been called; otherwise it removes through the shared
        // editor and applies at once, which also writes any other pending edits.
        if(key!=null && !key.isEmpty() && (editor!=null)) {
            editor.remove(key);
            editor.apply();
            return true;
        }

        return false;
    }

    /**
     * Register callback for SharedPreference change event
     * @param spl SharedPreference.OnSharedPreferenceChangeListener for changes
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener spl)
    {
        preferences.registerOnSharedPreferenceChangeListener(spl);
    }

    /**
     * Unregister callback for SharedPreference change event
     * @param spl SharedPreference.OnSharedPreferenceChangeListener for changes
     */
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener spl)
    {
        preferences.unregisterOnSharedPreferenceChangeListener(spl);
    }

    //	Inner class for editor
    class PreferenceEditor {

        private SharedPreferences.Editor editor = null;

        public PreferenceEditor()
        {
            editor = preferences.edit();
        }

        public PreferenceEditor putString(String key, String val) {
            // Returns null rather than this when the key is empty or either encoding fails, and
            // nothing is queued in that case.
            if(key==null || key.isEmpty()) {
                return null;
            }

            key = Utils.encode(key);
            String value = Utils.encode(val);
            if(key==null || value==null) {
                return null;
            }

            editor.putString(key, value);

            return this;
        }

        //	Remove entry
        public PreferenceEditor remove(String key)
        {
            if(key != null && !key.isEmpty())
            {
                // contains reads the saved preferences, not this editor's pending puts, so a key
                // put but not yet committed or applied is not removed and null is returned.
                if(contains(key))
                {
                    //	Get k,v
                    String k = Utils.encode(key);

                    //	Remove the k,v
                    editor.remove(k);

                    return this;
                }
            }

            return null;
        }

        //	Clear entries
        public PreferenceEditor clear()
        {
            editor.clear();
            return this;
        }

        /**
         * commit writes synchronously and reports success, while apply below returns at once and
         * writes in the background.
         */
        public boolean commit() {
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }

    }
}
