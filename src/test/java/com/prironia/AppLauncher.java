package com.prironia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.Socket;

/**
 * The start: runs the app on the Robolectric phone, signed in as the user id given, against the
 * chat server stand-in (started here when nothing listens on its port), and prints the inbox as
 * the screen shows it, or the error dialog's text. Not a test: JUnit's runner is only the way
 * into Robolectric. mvn -B -q test-compile exec:exec -Dapp.user=1
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        // JUnit creates the test class itself, so the user id reaches start() through a system
        // property. args[0] is required.
        System.setProperty("app.user", args[0]);
        ChatServer server = null;
        // If something already listens on 3030 it is used. Only a server started here is stopped
        // afterwards.
        try (Socket probe = new Socket("127.0.0.1", 3030)) {
            probe.close();
        } catch (IOException e) {
            server = new ChatServer();
            server.before();
        }
        // This runs the single start method under Robolectric.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        if (server != null) {
            server.after();
        }
        // The exit code is 0 when start() passed. Exiting also ends any socket threads still
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String userId = System.getProperty("app.user");
        Phone.signIn(userId, "user " + userId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ViewGroup rows = Phone.rows(home.findViewById(R.id.rvInbox));
        try {
            // The wait ends at the first inbox row or the first error dialog. A timeout is
            // reported as an empty inbox, not as a failure.
            Phone.waitFor("the inbox", () -> rows.getChildCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        } catch (AssertionError e) {
            System.out.println("The inbox of user " + userId + " is empty.");
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        if (error != null) {
            System.out.println("Error dialog: " + shadowOf(error).getMessage());
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The unread count is printed only when tvCount is visible.
            String count = row.findViewById(R.id.tvCount).getVisibility() == View.VISIBLE
                    ? Phone.text(row, R.id.tvCount) + " unread" : "no unread";
            System.out.println(Phone.text(row, R.id.tvName) + " | " + Phone.text(row, R.id.tvMsg) + " | "
                    + Phone.text(row, R.id.tvDate) + " | " + count);
        }
    }
}
