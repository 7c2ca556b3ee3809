/*
 * Runs ChatActivity end to end as user "1" (alice), opening chats through the Phone helpers. The
 * ChatServer rule starts a fresh server process for each test method, so every test begins from
 * the seed, and close() shuts every open screen after each one. A Peer is another user on its own
 * socket that records the events it is told to collect and emits events as that user. Socket
 * answers arrive asynchronously, so checks wait with Phone.waitFor; the seed gives the bob chat
 * two rows, so one sent text makes three.
 */
package com.prironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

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
        // Runs after each test and inside the rule, so screens close before the server stops.
        Phone.closeAll();
    }

    /**
     * Keeps only the horizontal part of the gravity, so END and START compare equal whatever
     * vertical gravity the row also has.
     */
    private static int gravity(View row) {
        return ((LinearLayout) row.findViewById(R.id.ll)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    /**
     * Texts travel URL-encoded in the "message" field, as bob's 'Hi%20alice' shows; decoding gives
     * the typed text back.
     */
    private static String message(Object[] args) throws Exception {
        return URLDecoder.decode(((JSONObject) args[0]).getString("message"), "UTF-8");
    }

    @Test
    public void openingADialogShowsItsHeaderAndHistory() {
        ChatActivity group = Phone.openChat("weekend trip", 3);
        // The header shows the member names only once the members arrive, so checks wait for them.
        Phone.waitFor("the members", () -> Phone.text(group, R.id.tvLastSeen).equals("bob, carol"));
        assertEquals("Weekend trip", Phone.text(group, R.id.tvChatName));
        // Seeded order: row 0 is alice's own message, right-aligned with no sender name; row 1 is
        // bob's, left-aligned with his name.
        View own = Phone.chatRows(group).getChildAt(0);
        View other = Phone.chatRows(group).getChildAt(1);
        assertEquals("Hi all", Phone.text(own, R.id.tvMessage));
        assertEquals(View.GONE, own.findViewById(R.id.tvSenderName).getVisibility());
        assertEquals(Gravity.END, gravity(own));
        assertEquals("bob", Phone.text(other, R.id.tvSenderName));
        assertEquals(Gravity.START, gravity(other));

        ChatActivity bob = Phone.openChat("bob", 2);
        assertEquals("Bob", Phone.text(bob, R.id.tvChatName));
        assertTrue(Phone.text(bob, R.id.tvLastSeen).startsWith("last seen at "));
        Phone.closeAll();
        // Once every screen is closed, none may leave a dialogcreated listener on the shared
        // socket.
        assertFalse(HomeActivity.mSocket.hasListeners("dialogcreated"));
    }

    @Test
    public void aTextGoesToTheOtherUserAndComesBack() throws Exception {
        // A second client as user 2 that collects messagereceived events.
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = Phone.openChat("bob", 2);
        Phone.send(chat, "Hello bob");
        // Two seeded rows plus the sent text make three.
        Phone.waitFor("the sent text", () -> Phone.chatRows(chat).getChildCount() == 3);
        assertEquals("Hello bob", Phone.text(Phone.chatRows(chat).getChildAt(2), R.id.tvMessage));
        assertEquals("Hello bob", message(bob.got("messagereceived").get(0)));

        // Bob sends to user 1 in dialog 2 with URL-encoded text; it shows decoded as the fourth
        // row.
        bob.emit("sendmessage", "{senderid: '2', receiverid: '1', group_id: '2', message: 'Hi%20alice', message_type: 'message'}");
        Phone.waitFor("the answer", () -> Phone.chatRows(chat).getChildCount() == 4);
        assertEquals("Hi alice", Phone.text(Phone.chatRows(chat).getChildAt(3), R.id.tvMessage));
        bob.close();
    }

    @Test
    public void typingReachesTheOtherMemberAndShowsInTheHeader() throws Exception {
        Peer bob = new Peer("2", null, "starttyping", "stoptyping");
        ChatActivity chat = Phone.openChat("bob", 2);
        // Bob's socket must be connected before the header shows Online.
        Phone.waitFor("bob online", () -> Phone.text(chat, R.id.tvLastSeen).equals("Online"));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("H");
        // One typed character emits starttyping once, carrying alice's name; clearing the field
        // emits stoptyping.
        Phone.waitFor("starttyping", () -> bob.got("starttyping").size() == 1);
        assertEquals("alice", bob.got("starttyping").get(0)[0]);
        ((EditText) chat.findViewById(R.id.etMessage)).setText("");
        Phone.waitFor("stoptyping", () -> bob.got("stoptyping").size() == 1);

        // In a one-to-one chat the header reads "typing..."; in the group, below, it names the
        // typist instead.
        bob.emit("starttyping", "{group_id: '2', username: 'bob', user_id: '2'}");
        Phone.waitFor("typing...", () -> Phone.text(chat, R.id.tvLastSeen).equals("typing..."));
        bob.emit("stoptyping", "{group_id: '2', user_id: '2'}");
        Phone.waitFor("Online again", () -> Phone.text(chat, R.id.tvLastSeen).equals("Online"));

        ChatActivity group = Phone.openChat("weekend trip", 3);
        Phone.waitFor("the members", () -> Phone.text(group, R.id.tvLastSeen).equals("bob, carol"));
        bob.emit("starttyping", "{group_id: '1', username: 'bob', user_id: '2'}");
        Phone.waitFor("bob is typing...", () -> Phone.text(group, R.id.tvLastSeen).equals("bob is typing..."));
        // stoptyping brings back the member list in the group header.
        bob.emit("stoptyping", "{group_id: '1', user_id: '2'}");
        Phone.waitFor("the members again", () -> Phone.text(group, R.id.tvLastSeen).equals("bob, carol"));
        bob.close();
    }

    @Test
    public void theOtherUserGoingOnlineAndOfflineShowsInTheHeader() throws Exception {
        ChatActivity chat = Phone.openChat("bob", 2);
        // Before bob connects the header shows when he was last seen; his connecting switches it
        // to Online, and his leaving switches it back.
        assertTrue(Phone.text(chat, R.id.tvLastSeen).startsWith("last seen at "));
        Peer bob = new Peer("2", null);
        Phone.waitFor("Online", () -> Phone.text(chat, R.id.tvLastSeen).equals("Online"));
        bob.close();
        Phone.waitFor("last seen", () -> Phone.text(chat, R.id.tvLastSeen).startsWith("last seen at "));
    }

    @Test
    public void blockingStopsSendingUntilUnblocked() throws Exception {
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = Phone.openChat("bob", 2);
        // A chat starts unblocked, so only the Block item is in the menu.
        assertNull(Phone.menu(chat, R.id.unBlockUser));
        chat.onMenuItemClick(Phone.menu(chat, R.id.blockUser));
        Phone.waitFor("Unblock in the menu", () -> Phone.menu(chat, R.id.unBlockUser) != null);
        assertNull(Phone.menu(chat, R.id.blockUser));
        Phone.send(chat, "blocked");
        // While alice blocks bob, a send shows this alert instead of going out.
        assertEquals("Please Unblock user to send message", Phone.alert());

        chat.onMenuItemClick(Phone.menu(chat, R.id.unBlockUser));
        Phone.waitFor("Block in the menu", () -> Phone.menu(chat, R.id.blockUser) != null);
        Phone.send(chat, "unblocked");
        Phone.waitFor("the message through", () -> bob.got("messagereceived").size() == 1);
        Phone.waitFor("the message in the list", () -> Phone.chatRows(chat).getChildCount() == 3);
        assertEquals("unblocked", message(bob.got("messagereceived").get(0)));

        // Bob blocking alice hides the whole menu, and a send shows a different alert; the row
        // count stays at 3, so nothing was added.
        bob.emit("blockuser", "{userid: '2', block_userid: '1', group_id: '2'}");
        Phone.waitFor("the menu hidden", () -> chat.findViewById(R.id.ivMore).getVisibility() == View.GONE);
        Phone.send(chat, "to a blocker");
        assertEquals("You cannot send message to this user", Phone.alert());
        assertEquals(3, Phone.chatRows(chat).getChildCount());
        bob.close();
    }

    @Test
    public void clearingTheChatHidesItsMessagesFromThisUserOnly() throws Exception {
        ChatActivity chat = Phone.openChat("bob", 2);
        chat.onMenuItemClick(Phone.menu(chat, R.id.clearChat));
        Phone.waitFor("an empty list", () -> Phone.chatRows(chat).getChildCount() == 0);

        // A second chat screen, opened from a fresh home, shows only the message sent after
        // clearing.
        ChatActivity again = Phone.openChat(Phone.home("1", "alice"), "bob");
        Phone.send(again, "after clearing");
        Phone.waitFor("the new message", () -> Phone.chatRows(again).getChildCount() > 0);
        assertEquals(1, Phone.chatRows(again).getChildCount());

        // Bob still receives all three messages, two seeded plus the new one, so clearing hid them
        // from alice alone.
        Peer bob = new Peer("2", "2", "dialogmessages");
        Phone.waitFor("bob's history", () -> bob.got("dialogmessages").size() == 1);
        assertEquals(3, ((JSONArray) bob.got("dialogmessages").get(0)[0]).length());
        bob.close();
    }

    @Test
    public void exitingAGroupRemovesThisUser() throws Exception {
        ChatActivity chat = Phone.openChat("weekend trip", 3);
        Phone.waitFor("the members", () -> Phone.text(chat, R.id.tvLastSeen).equals("bob, carol"));
        GroupTest.groupInfo(chat);
        chat.onMenuItemClick(Phone.menu(chat, R.id.exitGroup));
        // The screen closes at once, before the server confirms.
        assertTrue(chat.isFinishing());

        // User 2's dialogs list the group's members as "2,3" once alice, user 1, is removed.
        Phone.waitFor("the server's group without alice",
                () -> Phone.dialogsOf("2").toString().contains("\"user_id\":\"2,3\""));
        HomeActivity home = Phone.home("1", "alice");
        ViewGroup inbox = Phone.rows(home.findViewById(R.id.rvInbox));
        Phone.waitFor("the inbox", () -> inbox.getChildCount() > 0);
        // Alice's fresh inbox then holds only the bob chat.
        assertEquals(1, inbox.getChildCount());
        assertEquals("bob", Phone.text(inbox.getChildAt(0), R.id.tvName));
    }

    @Test
    public void theMenuFitsTheDialogKind() {
        // A group offers group info and exit but no blocking; a one-to-one chat offers Block but
        // not the group items.
        ChatActivity group = Phone.openChat("weekend trip", 3);
        assertNull(Phone.menu(group, R.id.blockUser));
        assertNull(Phone.menu(group, R.id.unBlockUser));
        assertNotNull(Phone.menu(group, R.id.groupInfo));
        assertNotNull(Phone.menu(group, R.id.exitGroup));
        ChatActivity bob = Phone.openChat("bob", 2);
        assertNull(Phone.menu(bob, R.id.groupInfo));
        assertNull(Phone.menu(bob, R.id.exitGroup));
        assertNotNull(Phone.menu(bob, R.id.blockUser));
    }

    @Test
    public void anEmptyMessageFieldSendsNothing() throws Exception {
        Peer bob = new Peer("2", "2", "messagereceived");
        ChatActivity chat = Phone.openChat("bob", 2);
        // The empty send adds no row and never reaches bob: his first message is the second send,
        // and the list grows only from 2 to 3.
        Phone.send(chat, "");
        Phone.send(chat, "something");
        Phone.waitFor("a message", () -> bob.got("messagereceived").size() > 0);
        assertEquals("something", message(bob.got("messagereceived").get(0)));
        assertEquals(3, Phone.chatRows(chat).getChildCount());
        bob.close();
    }
}
