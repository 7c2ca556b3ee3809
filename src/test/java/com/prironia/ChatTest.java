package com.prironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prironia.activity.ChatActivity;
import com.prironia.activity.HomeActivity;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The chat screen, opened from a real inbox row, against the chat server stand-in; the other
 * user is the test's own socket.io client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public ChatServer server = new ChatServer();

    @After
    public void close() {
        Phone.closeAll();
    }

    private static ChatActivity open(String dialogName, int messages) {
        ChatActivity chat = Phone.openChat(Phone.home("1", "alice"), dialogName);
        ViewGroup rows = rows(chat);
        Phone.waitFor("the history", () -> rows.getChildCount() == messages);
        return chat;
    }

    private static ViewGroup rows(ChatActivity chat) {
        return Phone.rows(chat.findViewById(R.id.rvChat));
    }

    private static String header(ChatActivity chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.ivSend).performClick();
    }

    /** Opens the chat's menu and returns its item of that id, or null. */
    private static MenuItem menu(ChatActivity chat, int id) {
        chat.findViewById(R.id.ivMore).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    private static int gravity(View row) {
        return ((LinearLayout) row.findViewById(R.id.ll)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String message(Object[] args) throws Exception {
        return URLDecoder.decode(((JSONObject) args[0]).getString("message"), "UTF-8");
    }

    @Test
    public void openingADialogShowsItsHeaderAndHistory() {
        ChatActivity group = open("weekend trip", 3);
        Phone.waitFor("the members", () -> header(group, R.id.tvLastSeen).equals("bob, carol"));
        assertEquals("Weekend trip", header(group, R.id.tvChatName));
        View own = rows(group).getChildAt(0);
        View other = rows(group).getChildAt(1);
        assertEquals("Hi all", Phone.text(own, R.id.tvMessage));
        assertEquals(View.GONE, own.findViewById(R.id.tvSenderName).getVisibility());
        assertEquals(Gravity.END, gravity(own));
        assertEquals("bob", Phone.text(other, R.id.tvSenderName));
        assertEquals(Gravity.START, gravity(other));

        ChatActivity bob = open("bob", 2);
        assertEquals("Bob", header(bob, R.id.tvChatName));
        assertTrue(header(bob, R.id.tvLastSeen).startsWith("last seen at "));
    }

    @Test
    public void aTextGoesToTheOtherUserAndComesBack() throws Exception {
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = open("bob", 2);
        send(chat, "Hello bob");
        Phone.waitFor("the sent text", () -> rows(chat).getChildCount() == 3);
        assertEquals("Hello bob", Phone.text(rows(chat).getChildAt(2), R.id.tvMessage));
        assertEquals("Hello bob", message(bob.got("messagereceived").get(0)));

        bob.emit("sendmessage", "{senderid: '2', receiverid: '1', group_id: '2', message: 'Hi%20alice', message_type: 'message'}");
        Phone.waitFor("the answer", () -> rows(chat).getChildCount() == 4);
        assertEquals("Hi alice", Phone.text(rows(chat).getChildAt(3), R.id.tvMessage));
        bob.close();
    }

    @Test
    public void typingReachesTheOtherMemberAndShowsInTheHeader() throws Exception {
        Peer bob = new Peer("2", null, "starttyping", "stoptyping");
        ChatActivity chat = open("bob", 2);
        Phone.waitFor("bob online", () -> header(chat, R.id.tvLastSeen).equals("Online"));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("H");
        Phone.waitFor("starttyping", () -> bob.got("starttyping").size() == 1);
        assertEquals("alice", bob.got("starttyping").get(0)[0]);
        ((EditText) chat.findViewById(R.id.etMessage)).setText("");
        Phone.waitFor("stoptyping", () -> bob.got("stoptyping").size() == 1);

        bob.emit("starttyping", "{group_id: '2', username: 'bob', user_id: '2'}");
        Phone.waitFor("typing...", () -> header(chat, R.id.tvLastSeen).equals("typing..."));
        bob.emit("stoptyping", "{group_id: '2', user_id: '2'}");
        Phone.waitFor("Online again", () -> header(chat, R.id.tvLastSeen).equals("Online"));

        ChatActivity group = open("weekend trip", 3);
        Phone.waitFor("the members", () -> header(group, R.id.tvLastSeen).equals("bob, carol"));
        bob.emit("starttyping", "{group_id: '1', username: 'bob', user_id: '2'}");
        Phone.waitFor("bob is typing...", () -> header(group, R.id.tvLastSeen).equals("bob is typing..."));
        bob.emit("stoptyping", "{group_id: '1', user_id: '2'}");
        Phone.waitFor("the members again", () -> header(group, R.id.tvLastSeen).equals("bob, carol"));
        bob.close();
    }

    @Test
    public void theOtherUserGoingOnlineAndOfflineShowsInTheHeader() throws Exception {
        ChatActivity chat = open("bob", 2);
        assertTrue(header(chat, R.id.tvLastSeen).startsWith("last seen at "));
        Peer bob = new Peer("2", null);
        Phone.waitFor("Online", () -> header(chat, R.id.tvLastSeen).equals("Online"));
        bob.close();
        Phone.waitFor("last seen", () -> header(chat, R.id.tvLastSeen).startsWith("last seen at "));
    }

    @Test
    public void blockingStopsSendingUntilUnblocked() throws Exception {
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = open("bob", 2);
        assertNull(menu(chat, R.id.unBlockUser));
        chat.onMenuItemClick(menu(chat, R.id.blockUser));
        Phone.waitFor("Unblock in the menu", () -> menu(chat, R.id.unBlockUser) != null);
        assertNull(menu(chat, R.id.blockUser));
        send(chat, "blocked");
        assertEquals("Please Unblock user to send message", alert());

        chat.onMenuItemClick(menu(chat, R.id.unBlockUser));
        Phone.waitFor("Block in the menu", () -> menu(chat, R.id.blockUser) != null);
        send(chat, "unblocked");
        Phone.waitFor("the message through", () -> bob.got("messagereceived").size() == 1);
        Phone.waitFor("the message in the list", () -> rows(chat).getChildCount() == 3);
        assertEquals("unblocked", message(bob.got("messagereceived").get(0)));

        bob.emit("blockuser", "{userid: '2', block_userid: '1', group_id: '2'}");
        Phone.waitFor("the menu hidden", () -> chat.findViewById(R.id.ivMore).getVisibility() == View.GONE);
        send(chat, "to a blocker");
        assertEquals("You cannot send message to this user", alert());
        assertEquals(3, rows(chat).getChildCount());
        bob.close();
    }

    @Test
    public void clearingTheChatHidesItsMessagesFromThisUserOnly() throws Exception {
        ChatActivity chat = open("bob", 2);
        chat.onMenuItemClick(menu(chat, R.id.clearChat));
        Phone.waitFor("an empty list", () -> rows(chat).getChildCount() == 0);

        ChatActivity again = Phone.openChat(Phone.home("1", "alice"), "bob");
        send(again, "after clearing");
        Phone.waitFor("the new message", () -> rows(again).getChildCount() > 0);
        assertEquals(1, rows(again).getChildCount());

        Peer bob = new Peer("2", "2", "dialogmessages");
        Phone.waitFor("bob's history", () -> bob.got("dialogmessages").size() == 1);
        assertEquals(3, ((JSONArray) bob.got("dialogmessages").get(0)[0]).length());
        bob.close();
    }

    @Test
    public void exitingAGroupRemovesThisUser() throws Exception {
        ChatActivity chat = open("weekend trip", 3);
        Phone.waitFor("the members", () -> header(chat, R.id.tvLastSeen).equals("bob, carol"));
        chat.onMenuItemClick(menu(chat, R.id.exitGroup));
        assertTrue(chat.isFinishing());

        Phone.waitFor("the server's group without alice", () -> {
            try {
                return Phone.dialogsOf("2").toString().contains("\"user_id\":\"2,3\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        HomeActivity home = Phone.home("1", "alice");
        ViewGroup inbox = Phone.rows(home.findViewById(R.id.rvInbox));
        Phone.waitFor("the inbox", () -> inbox.getChildCount() > 0);
        assertEquals(1, inbox.getChildCount());
        assertEquals("bob", Phone.text(inbox.getChildAt(0), R.id.tvName));
    }

    @Test
    public void theMenuFitsTheDialogKind() {
        ChatActivity group = open("weekend trip", 3);
        assertNull(menu(group, R.id.blockUser));
        assertNull(menu(group, R.id.unBlockUser));
        assertNotNull(menu(group, R.id.groupInfo));
        assertNotNull(menu(group, R.id.exitGroup));
        ChatActivity bob = open("bob", 2);
        assertNull(menu(bob, R.id.groupInfo));
        assertNull(menu(bob, R.id.exitGroup));
        assertNotNull(menu(bob, R.id.blockUser));
    }

    @Test
    public void anEmptyMessageFieldSendsNothing() throws Exception {
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = open("bob", 2);
        send(chat, "");
        send(chat, "something");
        Phone.waitFor("a message", () -> bob.got("messagereceived").size() > 0);
        assertEquals("something", message(bob.got("messagereceived").get(0)));
        assertEquals(3, rows(chat).getChildCount());
        bob.close();
    }
}
