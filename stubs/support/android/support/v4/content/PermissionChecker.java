/*
 * Stand-in for the Support Library's android.support.v4.content.PermissionChecker, which no
 * reachable registry serves: asks the platform whether this process holds the permission.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class PermissionChecker {

    /**
     * Skips app-op checks, so this never returns PERMISSION_DENIED_APP_OP.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
