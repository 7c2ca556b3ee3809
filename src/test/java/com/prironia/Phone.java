package com.prironia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prironia.activity.AddParticipantsActivity;
import com.prironia.activity.ChatActivity;
import com.prironia.activity.HomeActivity;
import com.prironia.utility.Preference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests do as the phone's user: sign in, wait for the app, read its lists.
 */
public class Phone {
    /**
     * Controllers are kept so resume() and closeAll() can drive each activity's lifecycle.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Writes the preferences that a sign-in would have written. */
    public static void signIn(String userId, String name) {
        // HomeActivity reads these on create, so they must be written before it starts.
        Preference preference = Preference.getInstance(RuntimeEnvironment.getApplication());
        preference.putString("user_id", userId);
        preference.putString("user", name);
    }

    /** Signs in and launches the app. */
    public static HomeActivity home(String userId, String name) {
        signIn(userId, name);
        return start(HomeActivity.class, null);
    }

    /** Taps the inbox row of that name and opens the chat it starts. */
    public static ChatActivity openChat(HomeActivity home, String name) {
        ViewGroup rows = rows(home.findViewById(R.id.rvInbox));
        waitFor("the inbox row " + name, () -> row(rows, R.id.tvName, name) != null);
        row(rows, R.id.tvName, name).findViewById(R.id.ll).performClick();
        // getNextStartedActivity consumes the intent, so each started activity is taken once.
        return start(ChatActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Signs in as alice and opens her dialog of that name, with its history of so many messages. */
    public static ChatActivity openChat(String name, int messages) {
        ChatActivity chat = openChat(home("1", "alice"), name);
        waitFor("the history", () -> chatRows(chat).getChildCount() == messages);
        return chat;
    }

    /** Taps the inbox's add button and the contact of that name, and opens the new chat. */
    public static ChatActivity newChat(HomeActivity home, String name) {
        home.findViewById(R.id.ivAdd).performClick();
        AddParticipantsActivity contacts = start(AddParticipantsActivity.class, shadowOf(home).getNextStartedActivity());
        ViewGroup rows = rows(contacts.findViewById(R.id.rvContacts));
        waitFor("the contacts", () -> rows.getChildCount() == 4);
        row(rows, R.id.tvName, name).findViewById(R.id.ll).performClick();
        // Choosing a contact must close the list. A list that stays open would mean no chat was
        // started.
        if (!contacts.isFinishing()) {
            throw new AssertionError("The contact list stays open");
        }
        return start(ChatActivity.class, shadowOf(contacts).getNextStartedActivity());
    }

    public static ViewGroup chatRows(ChatActivity chat) {
        return rows(chat.findViewById(R.id.rvChat));
    }

    public static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.ivSend).performClick();
    }

    /** Opens the chat's menu and returns its item of that id, or null. */
    public static MenuItem menu(ChatActivity chat, int id) {
        chat.findViewById(R.id.ivMore).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    /** The text of the alert shown last. */
    public static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and visible, so the views are ready on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Pauses and resumes an activity that a test started, as coming back to it does. */
    public static void resume(android.app.Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                // Going through pause makes the activity's onResume run again, as on returning to
                // it.
                controller.pause().resume();
            }
        }
    }

    /** Destroys the activities that a test started, so that their sockets close. */
    public static void closeAll() {
        for (ActivityController<?> controller : started) {
            // Runs in Android's order from the resumed state.
            controller.pause().stop().destroy();
        }
        // Clearing makes a second call, such as the one in @After, do nothing.
        started.clear();
    }

    /** The row whose view of that id shows the text, or null. */
    public static View row(ViewGroup rows, int id, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), id).equals(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Main-thread work posted from socket and HTTP threads runs only when the looper
            // idles.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that is already true
            // never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The pause gives background threads time to deliver.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialogs that the chat server lists for a user, as another phone's inbox would get them. */
    public static JSONArray dialogsOf(String userId) {
        try {
            return new JSONObject(get("/api/dialogs?userid=" + userId)).getJSONArray("response_data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the chat server's HTTP side answers for that path. */
    public static String get(String path) throws Exception {
        try (InputStream in = new URL("http://chat.example:8080" + path).openStream()) {
            // "\\A" makes the whole body one token. An empty body throws.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The row views of a list (the RecyclerView stand-in holds them in its one child). */
    public static ViewGroup rows(View list) {
        // Rows are taken from the list's one child.
        return (ViewGroup) ((ViewGroup) list).getChildAt(0);
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
