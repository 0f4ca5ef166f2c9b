/*
 * Static helpers for the player: finding the Activity behind a view's context, and formatting
 * millisecond times for display.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Locale;

public class PlayerUtils {

    /**
     * The Activity behind a context, unwrapping ContextWrappers, or null.
     */
    public static Activity scanForActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * 毫秒转为 mm:ss，一小时起为 h:mm:ss
     */
    public static String stringForTime(int timeMs) {
        // Milliseconds are truncated to whole seconds. 3,723,000 gives 1 h, 2 min and 3 s, shown
        // as "1:02:03", while 61,000 gives "01:01". Minutes are padded to two digits in both
        // forms.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
