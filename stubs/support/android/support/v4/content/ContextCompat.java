/*
 * Stand-in for the Support Library's android.support.v4.content.ContextCompat, which no reachable
 * registry serves: only getColor, read from the context's resources.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Ignores the context theme, unlike ContextCompat on API 23 and up.
     */
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }
}
