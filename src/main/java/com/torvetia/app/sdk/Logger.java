package com.torvetia.app.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * Static logger of the SDK; levels are 'D', 'I', 'W' and 'E'.
 */
class Logger {
    static final String TAG = "AppSdk";

    /**
     * Locale.US keeps output stable, e.g. %.1f of 1.5 gives "1.5" even where the default locale
     * uses a comma.
     */
    static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // With no arguments the format is returned untouched, so a lone "%" is never parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A message whose arguments do not match its format is logged as it was written.
            return format;
        }
    }

    /**
     * Unknown levels fall through to debug. The formatted message is returned to the caller.
     */
    static String log(char level, String format, Object... args) {
        String message = format(format, args);
        switch (level) {
            case 'E':
                Log.e(TAG, message);
                break;
            case 'W':
                Log.w(TAG, message);
                break;
            case 'I':
                Log.i(TAG, message);
                break;
            default:
                Log.d(TAG, message);
                break;
        }
        return message;
    }
}
