/*
 * Sends debug and error lines to the Android log under one shared tag.
 */
package unnamed;

import android.util.Log;

public class Logger {
    private static final String TAG = "AgentChat";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
