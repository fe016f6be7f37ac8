package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This preference class is used to set/get string values to/from shared preferences.
 * Keys and values are stored encoded.
 */

class PrefsStore {
    /**
     * Set by getInstance. The constructor stays public, so other instances, each with its own
     * editor, can still be created.
     */
    private static PrefsStore instance = null;
    private String packageName = "";
    private SharedPreferences preferences = null;
    private PreferenceEditor editor = null;

    /**
     * With a null context, preferences stays null, and every read, contains call or listener call
     * then fails.
     */
    public PrefsStore(Context appcontext) {
        if (appcontext != null) {
            // This package name is also the name of the preference file.
            packageName = this.getClass().getPackage().getName();

            // The store file is named after this class's package, and it is opened in
            // multi-process mode.
            preferences = appcontext.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * The store of the application's context, created on the first call.
     */
    static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            // The first caller's context decides the instance, and later calls get the same
            // instance whatever context they pass. A null context throws here, because
            // getApplicationContext is called on it.
            instance = new PrefsStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Getter for PreferenceEditor.
     * @return Returns PreferenceEditor object
     */
    public PreferenceEditor getEditor() {
        // One editor is shared by every caller of this store. Edits from different callers are
        // queued on the same Editor and written together.
        if (editor == null) {
            editor = new PreferenceEditor();
        }

        return editor;
    }

    /**
     * Getter for String value from SharedPreference file.
     * @param key The key to get value for
     * @param defaultValue The default value if it cannot find the key in the file
     * @return String value from preference file
     */
    public String getString(String key, String defaultValue) {
        try {
            if (key != null && !key.isEmpty()) {
                String kv = Utils.encode(key);
                if (kv == null) {
                    return defaultValue;
                }

                // Keys are encoded before lookup, so keys written directly to the file in plain
                // text are never found here.
                String retStr = preferences.getString(kv, null);
                if (retStr == null) {
                    return defaultValue;
                }

                // A stored empty value is reported as absent, and the default is returned.
                if (retStr.isEmpty()) {
                    return defaultValue;
                }

                return Utils.decode(retStr);
            }
        } catch (Exception e) {
            Logger.log('E', "Could not get boolean value from preferences object. Exception::" + e.getLocalizedMessage());
        }

        return defaultValue;
    }

    /**
     * Checks if preferences contains this key
     * @param key The key to check existence for
     */
    public boolean contains(String key) {
        if (key != null && !key.isEmpty()) {
            String kv = Utils.encode(key);
            if (kv != null) {
                // The lookup uses the encoded key, matching how putString stores it.
                return preferences.contains(kv);
            }
        }

        return false;
    }

    /**
     * Delete shared pref value with key and apply to shared pref.
     * @param key The key to remove from shared preference
     */
    public boolean remove(String key) {
        // This does nothing until getEditor has created the editor, and it returns true even when
        // the key was not present.
        if (key != null && !key.isEmpty() && editor != null) {
            // The key is passed in plain form, and PreferenceEditor.remove encodes it itself. For
            // an absent key nothing is queued, but apply still runs.
            editor.remove(key);
            editor.apply();

            return true;
        }

        return false;
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        // A stored value that is not a whole number makes parseLong throw, and unlike in
        // getString, nothing here catches it.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Any stored value other than "true", ignoring case, reads as false rather than as the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putString(String key, String value) {
        // The key must be non-empty and encodable. Otherwise the editor returns null and the apply
        // call throws.
        getEditor().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listeners receive keys as they are stored in the file, that is, in encoded form.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Class to manage operations on sharedpref instance
     */
    class PreferenceEditor {
        private SharedPreferences.Editor editor = null;

        public PreferenceEditor() {
            // This needs a non-null preferences object, so no editor can be created for a store
            // built with a null context.
            editor = preferences.edit();
        }

        /**
         * Put string value into shared pref file for key
         * @param key The key to put value for
         * @param value The value to put
         * @return PreferenceEditor instance
         */
        public PreferenceEditor putString(String key, String value) {
            if (key == null || key.isEmpty()) {
                // On an invalid key or a failed encoding this returns null rather than this, so
                // chained calls can throw NullPointerException.
                return null;
            }

            String keyv = Utils.encode(key);
            String valv = Utils.encode(value);

            if (keyv == null || valv == null) {
                return null;
            }

            editor.putString(keyv, valv);

            return this;
        }

        /**
         * Remove key-value pair from shared pref
         * @param key The key to remove value for
         * @return PreferenceEditor instance
         */
        public PreferenceEditor remove(String key) {
            if (key == null || key.isEmpty()) {
                return null;
            }

            // The stored key is checked first; an unknown key returns null and nothing is queued.
            if (contains(key)) {
                String keyv = Utils.encode(key);
                editor.remove(keyv);

                return this;
            } else {
                return null;
            }
        }

        public PreferenceEditor clear() {
            // This queues removal of every key in this package's preference file, and it takes
            // effect only on apply or commit.
            editor.clear();
            return this;
        }

        /**
         * Commit to shared pref file with commit
         * @return true if committed successfully
         */
        public boolean commit() {
            // Writes synchronously and reports success, while apply does not wait and reports
            // nothing.
            return editor.commit();
        }

        /**
         * Apply pending changes to shared pref file asynchronously
         */
        public void apply() {
            editor.apply();
        }

    }
}
