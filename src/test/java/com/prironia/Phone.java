package com.prironia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prironia.utility.Preference;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as the phone's user: sign in, wait for the app, read its lists.
 */
public class Phone {

    /** Writes the preferences that a sign-in would have written. */
    public static void signIn(String userId, String name) {
        Preference preference = Preference.getInstance(RuntimeEnvironment.getApplication());
        preference.putString("user_id", userId);
        preference.putString("user", name);
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row views of a list (the RecyclerView stand-in holds them in its one child). */
    public static ViewGroup rows(View list) {
        return (ViewGroup) ((ViewGroup) list).getChildAt(0);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
