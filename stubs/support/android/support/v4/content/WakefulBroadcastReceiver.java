/*
 * Stand-in for the Support Library's android.support.v4.content.WakefulBroadcastReceiver, which no
 * reachable registry serves. The app only receives with it, so it is a plain BroadcastReceiver.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
