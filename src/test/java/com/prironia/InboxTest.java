/*
 * Checks the inbox as the launcher opens it: HomeActivity lists the signed-in user's dialogs from
 * the ChatServer rule's server, and Peer clients play the other users. The helpers wait until the
 * inbox shows the expected number of rows, then read a row's last-message line or avatar width.
 * The tests cover the first load, a server error, typing notices, a reload after a Message
 * broadcast, the full-screen avatar, a new chat, a blocked dialog and the date column.
 * Phone.closeAll in @After destroys every started activity, which is also what makes the app
 * announce that it went offline.
 */
package com.prironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.prironia.activity.ChatActivity;
import com.prironia.activity.HomeActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start and the inbox, through HomeActivity as the launcher opens it, against the chat
 * server stand-in; the other user is the test's own socket.io client.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public ChatServer server = new ChatServer();

    @After
    public void close() {
        Phone.closeAll();
    }

    private static ViewGroup inbox(HomeActivity home, int dialogs) {
        ViewGroup rows = Phone.rows(home.findViewById(R.id.rvInbox));
        // Waits for an exact row count, so callers can index the rows by position.
        Phone.waitFor("the inbox", () -> rows.getChildCount() == dialogs);
        return rows;
    }

    private static String line(ViewGroup rows, String name) {
        // Finds the row by its name and returns that row's last-message text.
        return Phone.text(Phone.row(rows, R.id.tvName, name), R.id.tvMsg);
    }

    /** The width of the picture that a row's avatar shows (the seeded bob.png is 64, the placeholder 48). */
    private static int avatarWidth(View row) {
        ImageView image = row.findViewById(R.id.ivImage);
        // Anything other than a bitmap gives 0, so waitFor keeps polling until an image has
        // loaded.
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void theStartShowsTheUsersDialogs() {
        // alice has two dialogs: the direct one with bob first and the group second.
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        View bob = rows.getChildAt(0);
        View group = rows.getChildAt(1);
        assertEquals("bob", Phone.text(bob, R.id.tvName));
        assertEquals("See you soon", Phone.text(bob, R.id.tvMsg));
        // An unread count of 1 is shown. The group has none, so its badge is INVISIBLE, which
        // still keeps its space in the layout.
        assertEquals("1", Phone.text(bob, R.id.tvCount));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.tvCount).getVisibility());
        assertEquals("weekend trip", Phone.text(group, R.id.tvName));
        // A group's last line is prefixed with its sender's name.
        assertEquals("carol: Who brings the tent?", Phone.text(group, R.id.tvMsg));
        assertEquals(View.INVISIBLE, group.findViewById(R.id.tvCount).getVisibility());
    }

    @Test
    public void aFailedAnswerShowsTheServersMessage() {
        // No user has id 9, so the server's error message must appear in an alert.
        Phone.home("9", "nobody");
        Phone.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No user with id 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anotherMembersTypingShowsInTheRow() throws Exception {
        // Watches for alice's disconnect event, which the app sends when its activities close.
        Peer bob = new Peer("2", null, "disconnectchat");
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        // Group 1 is the group dialog and group 2 the direct one. The group row names who is
        // typing, while the direct row only says Typing....
        bob.emit("starttyping", "{group_id: '1', username: 'bob', user_id: '2'}");
        bob.emit("starttyping", "{group_id: '2', username: 'bob', user_id: '2'}");
        Phone.waitFor("bob is typing...", () -> line(rows, "weekend trip").equals("bob is typing..."));
        Phone.waitFor("Typing...", () -> line(rows, "bob").equals("Typing..."));
        // Stop typing brings back the group's last message.
        bob.emit("stoptyping", "{group_id: '1', user_id: '2'}");
        Phone.waitFor("the message line", () -> line(rows, "weekend trip").equals("carol: Who brings the tent?"));
        Phone.closeAll();
        Phone.waitFor("alice offline", () -> !bob.got("disconnectchat").isEmpty());
        bob.close();
    }

    @Test
    public void aMessageBroadcastReloadsTheInbox() throws Exception {
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        Peer bob = new Peer("2", "1", "messagereceived");
        // The text is sent URL-encoded and must show decoded. Receiver 0 means a group message.
        bob.emit("sendmessage", "{senderid: '2', receiverid: '0', group_id: '1', message: 'Tent%20is%20mine', message_type: 'message'}");
        Phone.waitFor("the message stored", () -> bob.got("messagereceived").size() == 1);
        // The inbox reloads on this broadcast. Waiting first for bob's own copy ensures the server
        // already has the message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("Message"));
        Phone.waitFor("the new last message", () -> line(rows, "weekend trip").equals("bob: Tent is mine"));
        // The group with the newest message moves to the top.
        assertEquals("weekend trip", Phone.text(rows.getChildAt(0), R.id.tvName));
        bob.close();
    }

    @Test
    public void tappingAnAvatarOpensItFullScreen() {
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        rows.getChildAt(0).findViewById(R.id.ivImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's back button must close it.
        dialog.findViewById(R.id.ivBack).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewChatCreatesTheDialogForBothUsers() throws Exception {
        Peer bob = new Peer("2", null, "disconnectchat");
        HomeActivity home = Phone.home("1", "alice");
        inbox(home, 2);
        ChatActivity chat = Phone.newChat(home, "dave");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hello dave");
        chat.findViewById(R.id.ivSend).performClick();
        ViewGroup messages = Phone.rows(chat.findViewById(R.id.rvChat));
        Phone.waitFor("the first message in the chat", () -> messages.getChildCount() == 1);
        assertEquals("Hello dave", Phone.text(messages.getChildAt(0), R.id.tvMessage));

        // A second launch shows 3 dialogs with the new chat first, and the server lists it for the
        // other user with alice as the sender.
        assertEquals("dave", Phone.text(inbox(Phone.home("1", "alice"), 3).getChildAt(0), R.id.tvName));
        assertEquals("alice", Phone.dialogsOf("4").getJSONObject(0).getString("sender_name"));
        Phone.closeAll();
        Phone.waitFor("alice offline", () -> !bob.got("disconnectchat").isEmpty());
        bob.close();
    }

    @Test
    public void aBlockedDialogsRowHidesTheBlockersAvatar() throws Exception {
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        Phone.waitFor("bob's avatar", () -> avatarWidth(rows.getChildAt(0)) == 64);
        // Joins as user 2 in group 2 without recording any events.
        Peer bob = new Peer("2", "2");
        bob.emit("blockuser", "{userid: '2', block_userid: '1', group_id: '2'}");
        // Waits until the server reports a block on alice's first dialog before asking the inbox
        // to reload.
        Phone.waitFor("the block stored", () -> !Phone.dialogsOf("1").optJSONObject(0).isNull("blockid"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("Message"));
        // After the reload, the blocked dialog's avatar drops from bob's 64-px picture to the
        // 48-px placeholder.
        Phone.waitFor("the placeholder", () -> avatarWidth(rows.getChildAt(0)) == 48);
        bob.close();
    }

    @Test
    public void theDateColumnShowsTheLastMessagesDay() {
        ViewGroup rows = inbox(Phone.home("1", "alice"), 2);
        // The clock is not pinned here, so the expected year suffix depends on the real year;
        // following the date rule in DateTest, the year appears only when it is not the current
        // one.
        String year = Calendar.getInstance().get(Calendar.YEAR) == 2026 ? "" : ", 2026";
        assertEquals("Nov 02" + year, Phone.text(rows.getChildAt(0), R.id.tvDate));
        assertEquals("Nov 01" + year, Phone.text(rows.getChildAt(1), R.id.tvDate));
    }
}
