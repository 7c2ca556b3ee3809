/*
 * Drives group info, group editing and image and video messages through the chat screen's own menu
 * and buttons. A ChatServer rule serves each test, and Peer clients act as the other members. The
 * helpers chain together: groupInfo opens the info screen from the chat menu, edit opens the edit
 * dialog from one of its controls, and update types a value and submits it. attach opens the
 * attachment menu, takePhoto answers the camera request, and received waits for the other member's
 * copy of a message. Robolectric only records the activities the app starts, so each one is built
 * from its recorded intent and each result is delivered by hand with receiveResult.
 */
package com.prironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.VideoView;

import com.karumi.dexter.DexterActivity;
import com.prironia.activity.ChatActivity;
import com.prironia.activity.EditDialogActivity;
import com.prironia.activity.GroupInfoActivity;
import com.prironia.activity.VideoPlayerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Group info and editing, images and video, from the chat's real menu and controls, against the
 * chat server stand-in. The test plays the phone's camera, gallery and permission screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Both permissions are needed before the image and video choices open. grant gives them up
     * front; the permission test hands this same array back to the permission screen with two
     * result codes of 0 (PERMISSION_GRANTED).
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * JUnit needs a rule field to be public; a new server is created for each test.
     */
    @Rule
    public ChatServer server = new ChatServer();

    @After
    public void close() {
        // Runs even after a failed test, so no activity from one test keeps running into the next.
        Phone.closeAll();
    }

    static GroupInfoActivity groupInfo(ChatActivity chat) {
        // The menu item is passed straight to the chat's click handler. The info screen is then
        // built from the intent the chat recorded.
        chat.onMenuItemClick(Phone.menu(chat, R.id.groupInfo));
        GroupInfoActivity info = Phone.start(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivity());
        // This wait also ensures the group has finished loading before callers read any other
        // field.
        Phone.waitFor("the members", () -> Phone.text(info, R.id.tvMembers).equals("bob\ncarol"));
        return info;
    }

    private static EditDialogActivity edit(GroupInfoActivity info, int control) {
        // The clicked control decides which field the edit dialog shows; the tests check that the
        // other field is GONE.
        info.findViewById(control).performClick();
        return Phone.start(EditDialogActivity.class, shadowOf(info).getNextStartedActivity());
    }

    private static void update(EditDialogActivity edit, int field, String text) {
        ((EditText) edit.findViewById(field)).setText(text);
        // An empty value brings up an alert and keeps the dialog open; a valid one finishes it.
        edit.findViewById(R.id.tvUpdate).performClick();
    }

    /** Chooses Image (0) or Video (1) from the chat's attachment menu. */
    private static void attach(ChatActivity chat, int item) {
        chat.findViewById(R.id.ivImageUpload).performClick();
        // The latest popup is the one this click just opened. Its listener is called directly with
        // the chosen menu item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    /** Answers the chat's camera with a photo that the test writes where the camera was asked to. */
    private static void takePhoto(ChatActivity chat) throws Exception {
        // Registers MediaProvider under the authority "media", so the content addresses used by
        // the camera flow resolve to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        attach(chat, 0);
        // Item 0 of the photo dialog is Take Photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result intent below carries no data, so the app has to find the photo at this path;
        // the file must exist before the result is delivered.
        photo(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    private static File photo(File file) throws Exception {
        // The parent folder may not exist yet on the test's file system.
        file.getParentFile().mkdirs();
        // A plain 40×30 JPEG is written by ImageIO, since these tests run on the desktop JVM.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static void grant() {
        // Granting on the application's shadow lets permission checks pass without showing the
        // permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** The message that the other member received, after checking that the server serves its file. */
    private static JSONObject received(Peer peer, int count, String type) throws Exception {
        // count is the 1-based position of the expected message; once that many have arrived, the
        // last one's first argument is the message.
        Phone.waitFor("the message at the other member", () -> peer.got("messagereceived").size() == count);
        JSONObject message = (JSONObject) peer.got("messagereceived").get(count - 1)[0];
        assertEquals(type, message.getString("message_type"));
        // The message field holds the uploaded file's name; a non-empty download from the uploads
        // path shows the upload was stored.
        assertFalse(Phone.get("/public/uploads/message/" + message.getString("message")).isEmpty());
        return message;
    }

    @Test
    public void groupInfoShowsTheGroup() {
        // alice's dialog named weekend trip, opened with its 3 history messages.
        GroupInfoActivity info = groupInfo(Phone.openChat("weekend trip", 3));
        assertEquals("weekend trip", Phone.text(info, R.id.tvGroupName));
        assertEquals("Plans for the weekend", Phone.text(info, R.id.tvDesc));
    }

    @Test
    public void renamingTheGroupShowsTheNewName() {
        ChatActivity chat = Phone.openChat("weekend trip", 3);
        GroupInfoActivity info = groupInfo(chat);
        EditDialogActivity edit = edit(info, R.id.ivEditName);
        // Editing the name hides the description field.
        assertEquals(View.GONE, edit.findViewById(R.id.etDesc).getVisibility());
        update(edit, R.id.etGroupName, "");
        assertEquals("Please enter group name", Phone.alert());
        update(edit, R.id.etGroupName, "beach trip");
        assertTrue(edit.isFinishing());
        // The info screen reloads the group when it is resumed, so it has to be paused and resumed
        // to show the change.
        Phone.resume(info);
        Phone.waitFor("the new name", () -> Phone.text(info, R.id.tvGroupName).equals("beach trip"));
        Phone.resume(chat);
        // The chat title shows the name with a capital first letter, while the info screen shows
        // it as typed.
        Phone.waitFor("the chat's new name", () -> Phone.text(chat, R.id.tvChatName).equals("Beach trip"));
        Phone.send(chat, "renamed");
        // The wait is for more than 3 rows; the assertion then requires exactly 4, so a duplicated
        // row fails instead of slipping past the wait.
        Phone.waitFor("the sent text", () -> Phone.chatRows(chat).getChildCount() > 3);
        assertEquals(4, Phone.chatRows(chat).getChildCount());
    }

    @Test
    public void changingTheDescriptionShowsTheNewOne() {
        GroupInfoActivity info = groupInfo(Phone.openChat("weekend trip", 3));
        EditDialogActivity edit = edit(info, R.id.ivEditDesc);
        assertEquals(View.GONE, edit.findViewById(R.id.etGroupName).getVisibility());
        update(edit, R.id.etDesc, "");
        assertEquals("Please enter group description", Phone.alert());
        update(edit, R.id.etDesc, "Sunday hike");
        Phone.resume(info);
        Phone.waitFor("the new description", () -> Phone.text(info, R.id.tvDesc).equals("Sunday hike"));
    }

    @Test
    public void addingAParticipant() throws Exception {
        // Joins as user 4 with no group and records its contact-list answers. It blocks user 1 and
        // then asks for its own contact list. The test waits for that answer before opening the
        // group info.
        Peer dave = new Peer("4", null, "conatctList");
        dave.emit("blockuser", "{userid: '4', block_userid: '1', group_id: '0'}");
        dave.emitText("conatctList", "4");
        Phone.waitFor("dave's block", () -> dave.got("conatctList").size() == 1);
        GroupInfoActivity info = groupInfo(Phone.openChat("weekend trip", 3));
        EditDialogActivity edit = edit(info, R.id.tvAddParticipants);
        ViewGroup rows = Phone.rows(edit.findViewById(R.id.rvContacts));
        // The contact list holds 4 contacts.
        Phone.waitFor("the contacts", () -> rows.getChildCount() == 4);
        // A contact who is already a member is marked, and a blocked contact is labelled as
        // needing an unblock.
        assertEquals(View.VISIBLE, Phone.row(rows, R.id.tvName, "bob").findViewById(R.id.tvAlready).getVisibility());
        assertEquals("Unblock to add", Phone.text(Phone.row(rows, R.id.tvName, "dave"), R.id.tvAlready));
        edit.findViewById(R.id.ivNext).performClick();
        // Next with nobody chosen is refused with an alert.
        assertEquals("Choose at least one contact", Phone.alert());

        // Tapping the blocked contact selects nothing, so the header still reads Add participants;
        // choosing the next contact then shows a count out of 10.
        Phone.row(rows, R.id.tvName, "dave").findViewById(R.id.ll).performClick();
        assertEquals("Add participants", Phone.text(edit, R.id.tvParticipants));
        Phone.row(rows, R.id.tvName, "erin").findViewById(R.id.ll).performClick();
        assertEquals("1 of 10 selected", Phone.text(edit, R.id.tvParticipants));
        edit.findViewById(R.id.ivNext).performClick();
        Phone.resume(info);
        Phone.waitFor("erin among the members", () -> Phone.text(info, R.id.tvMembers).contains("erin"));
        // The new member's dialog now lists the group's user ids, with the new member first.
        assertEquals("5,2,3,1", Phone.dialogsOf("5").getJSONObject(0).getString("user_id"));
        Phone.closeAll();
        // After the activities are destroyed, the shared static socket no longer has the
        // contact-list listener.
        assertFalse(EditDialogActivity.socket.hasListeners("conatctList"));
        dave.close();
    }

    @Test
    public void anImageFromTheCameraAndTheGallery() throws Exception {
        grant();
        // Member 2, joined to group 1, records the messages it receives.
        Peer bob = new Peer("2", "1", "messagereceived");
        ChatActivity chat = Phone.openChat("weekend trip", 3);
        takePhoto(chat);
        received(bob, 1, "image");
        Phone.waitFor("the image row", () -> Phone.chatRows(chat).getChildCount() == 4);
        // History fills rows 0 to 2, so the new image is row 3.
        View image = Phone.chatRows(chat).getChildAt(3).findViewById(R.id.ivAttachment);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The gallery query on MediaProvider answers with this path, so it is set before the pick.
        MediaProvider.path = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg")).getPath();
        attach(chat, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked image comes back as a file address in the result's data.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(MediaProvider.path))));
        received(bob, 2, "image");
        bob.close();
    }

    @Test
    public void choosingAnImageAsksForThePermissionsFirst() {
        ChatActivity chat = Phone.openChat("weekend trip", 3);
        attach(chat, 0);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The permission library starts its own screen. The test builds that screen from the
        // recorded intent, grants the permissions and reports the result with the request code it
        // asked for.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        grant();
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[]{0, 0});
        // Once both permissions are granted, the app goes on to show the photo dialog.
        Phone.waitFor("the photo dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take Photo", shadowOf(dialog).getItems()[0].toString());
        assertEquals("Choose from Gallery", shadowOf(dialog).getItems()[1].toString());
        assertEquals("Cancel", shadowOf(dialog).getItems()[2].toString());
    }

    @Test
    public void aVideoOpensInThePlayer() throws Exception {
        grant();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The test checks the upload and the player's address, not playback, so these few bytes
        // serve as the clip.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // MediaProvider answers a query with this path unless it asks for the _id column.
        MediaProvider.path = clip.getPath();
        Peer bob = new Peer("2", "1", "messagereceived");
        ChatActivity chat = Phone.openChat("weekend trip", 3);
        attach(chat, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        String name = received(bob, 1, "video").getString("message");

        Phone.waitFor("the video row", () -> Phone.chatRows(chat).getChildCount() == 4);
        Phone.chatRows(chat).getChildAt(3).findViewById(R.id.ivVideo).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        // The expected address is the server's uploads path plus the stored file name.
        String url = "http://chat-server.example:8080/public/uploads/message/" + name;
        assertEquals(url, play.getStringExtra("PATH"));
        VideoPlayerActivity player = Phone.start(VideoPlayerActivity.class, play);
        // The player has to hand that same address on to its VideoView.
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        bob.close();
    }

    @Test
    public void anImageInANewChatCreatesTheDialog() throws Exception {
        grant();
        // The new chat's first message is an image, and it has to create the dialog by itself.
        ChatActivity chat = Phone.newChat(Phone.home("1", "alice"), "dave");
        takePhoto(chat);
        Phone.waitFor("the image in the new chat", () -> Phone.chatRows(chat).getChildCount() == 1);
        // User 4's dialog list now shows the image's file name as the last message.
        assertTrue(Phone.dialogsOf("4").getJSONObject(0).getString("message").endsWith(".jpg"));
    }
}
