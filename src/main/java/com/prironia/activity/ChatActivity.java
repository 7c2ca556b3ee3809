/*
 * Shows one conversation and keeps it in sync over a socket.io connection. A conversation is an
 * existing dialog (a group of type "1", or a one-to-one dialog) or a bare contact with no dialog
 * yet, and each method picks its path by whether dialogData.getGroup_id() is null. onCreate reads
 * the user from Preference and the conversation from intent extras, fills the header with
 * checkValue, and opens this screen's own socket with connectSocket. Server events then fill
 * messageList, which ChatAdapter draws; each listener moves its work onto the UI thread before it
 * touches views or lists. Text is sent by sendMessage; images and videos go from a picker, through
 * onActivityResult and shared byte fields, to sendImage.
 */
package com.prironia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.prironia.R;
import com.prironia.model.ContactData;
import com.prironia.model.DialogData;
import com.prironia.model.MessageData;
import com.prironia.utility.CameraUtils;
import com.prironia.utility.DateHelper;
import com.prironia.utility.Preference;
import com.prironia.utility.Utils;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * One Gson instance is reused to map server JSON objects onto DialogData, MessageData and
     * ContactData by field name.
     */
    Gson gson = new Gson();
    /**
     * user_id and user_name are read from Preference once in onCreate. checkValue sets
     * receiver_id: "0" for type "1" dialogs, the other party's id for one-to-one dialogs, and
     * nothing for a bare contact.
     */
    String user_id, user_name, receiver_id;
    Context context;
    ImageView ivMore, ivBack, ivSend, ivChatImage, ivImageUpload;
    TextView tvChatName, tvLastSeen;
    RecyclerView rvChat;
    EditText etMessage;
    /**
     * messageList is the adapter's only data and is kept in arrival order, oldest first.
     * dialogMessage and messageRecieved append to it, chatClear empties it, and clearChat reads
     * the id of its last element.
     */
    ArrayList<MessageData> messageList = new ArrayList<>();
    /**
     * Rebuilt from scratch on each getgroupusers reply, so it always holds the member list from
     * the latest reply only.
     */
    ArrayList<ContactData> contactList = new ArrayList<>();
    /**
     * The adapter is created when the field is set up, so it already exists when onCreate attaches
     * it to the RecyclerView.
     */
    ChatAdapter chatAdapter = new ChatAdapter();
    /**
     * This screen's own connection, separate from HomeActivity.mSocket. connectSocket replaces it
     * each time it runs, and all emits in this class except the dialogcreated listener
     * registration go through it.
     */
    private Socket mSocket;
    /**
     * Starts as the "DATA" extra and is replaced wholesale by the dialogdetail and dialogcreated
     * listeners. Most methods read it without a null check, so the extra must be present.
     */
    DialogData dialogData;
    ContactData contactData;
    /**
     * Both are filled by getGroupInfo as comma-space joined lists, for example ids 4 and 9 give
     * "4, 9". opponentIDs goes out with sendmessage, sendimage and leavegroup; name becomes the
     * subtitle of type "1" dialogs.
     */
    String opponentIDs = "", name = "";
    /**
     * 1 while the text box holds at least one character, 0 otherwise; the send button only calls
     * sendMessage when it is 1.
     */
    int send = 0;
    /**
     * Static, so it can be set without an instance of this activity; while it is 1, every onResume
     * asks the server for fresh dialog details.
     */
    public static int refresh;
    /**
     * Appended to the external storage root to form the folder that saveVideoToInternalStorage
     * copies picked or recorded videos into.
     */
    private static final String VIDEO_DIRECTORY = "/demonuts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The activity itself, kept as a Context for Picasso, dialogs, DateHelper and the popup
        // menus.
        context = this;
        user_id = Preference.getInstance(context).getString("user_id");
        user_name = Preference.getInstance(context).getString("user");
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivMore = (ImageView) findViewById(R.id.ivMore);
        ivSend = (ImageView) findViewById(R.id.ivSend);
        ivChatImage = (ImageView) findViewById(R.id.ivChatImage);
        ivImageUpload = (ImageView) findViewById(R.id.ivImageUpload);
        tvChatName = (TextView) findViewById(R.id.tvChatName);
        tvLastSeen = (TextView) findViewById(R.id.tvLastSeen);
        rvChat = (RecyclerView) findViewById(R.id.rvChat);
        // A vertical list shows messages top to bottom in list order, so newer ones, appended at
        // the end, appear at the bottom.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        rvChat.setLayoutManager(linearLayoutManager);
        rvChat.setAdapter(chatAdapter);
        etMessage = (EditText) findViewById(R.id.etMessage);
        // The watcher is added before dialogData is read, but it only fires on later text changes,
        // after onCreate has finished assigning dialogData.
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, not only on the first character. Typing "h" gives length 1,
                // sets send to 1, tints the icon black and emits starttyping; each further key
                // emits starttyping again. Deleting back to empty sets send to 0 and emits
                // stoptyping once per change to empty.
                if (s.length() > 0) {
                    send = 1;
                    ivSend.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.MULTIPLY);

                    // Typing events need a dialog id to address, so a bare contact chat, where
                    // group_id is null, only updates the send flag and icon.
                    if (dialogData.getGroup_id() != null) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("group_id", dialogData.getGroup_id());
                            obj.put("username", user_name);
                            obj.put("user_id", user_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // starttyping carries the username so receivers can show who is typing,
                        // while stoptyping carries only the group and user ids.
                        mSocket.emit("starttyping", obj);
                    }

                } else {
                    send = 0;
                    ivSend.setColorFilter(ContextCompat.getColor(context, R.color.menu_bg), PorterDuff.Mode.MULTIPLY);

                    if (dialogData.getGroup_id() != null) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("group_id", dialogData.getGroup_id());
                            obj.put("user_id", user_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mSocket.emit("stoptyping", obj);
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both extras are read here; dialogData is dereferenced unconditionally below, while
        // contactData is only used when the dialog has no group id.
        dialogData = (DialogData) getIntent().getSerializableExtra("DATA");
        contactData = (ContactData) getIntent().getSerializableExtra("Contact");
        // checkValue runs before connectSocket, so receiver_id is set before the connectChat,
        // disconnectChat and connecteduserlist listeners compare incoming ids against it.
        checkValue();
        connectSocket();
        ivMore.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivSend.setOnClickListener(this);
        ivImageUpload.setOnClickListener(this);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Listens on HomeActivity's shared socket as well as its own, so a dialog created
        // elsewhere still reaches this screen; onDestroy removes this listener.
        HomeActivity.mSocket.on("dialogcreated", dialogcreated);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reply arrives in the dialogdetail listener, which replaces dialogData and redraws
        // the header through checkValue.
        if (refresh == 1) {
            getDialogData();
        }
    }

    private void getDialogData() {
        // Sends the group id as a bare string argument rather than inside a JSON object, unlike
        // the other emits in this class.
        mSocket.emit("getdialogdetail", dialogData.getGroup_id());
    }

    /**
     * Fills the header from the current dialogData or contactData: title, avatar, subtitle text
     * and visibility, and visibility of the more-menu button. It also fixes receiver_id. It is
     * called again whenever dialogData is replaced, so every branch sets the views it uses.
     */
    private void checkValue() {
        if (dialogData.getGroup_id() != null) {
            if (dialogData.getType().equals("1")) {
                // The name is shown with its first letter upper-cased and the rest lower-cased, so
                // "jOHN" becomes "John".
                String dialogName = dialogData.getDialog_name().substring(0, 1).toUpperCase() + dialogData
                        .getDialog_name().substring(1).toLowerCase();
                tvChatName.setText(dialogName);

                // An empty image name leaves whatever the ImageView already shows; otherwise
                // Picasso loads the small upload, with the avatar drawable as placeholder and on
                // error.
                if (!dialogData.getDialog_image().equals("")) {
                    Picasso.with(context).load("http://chat-server.example:8080/public/uploads/user/small/" +
                            dialogData.getDialog_image()).error(R.drawable.avatar).placeholder(R.drawable
                            .avatar).noFade().into(ivChatImage);
                }
                // Group-style dialogs have no single receiver; their messages reach members
                // through opponentIDs instead.
                receiver_id = "0";

            } else {
                // The dialog stores both parties. When the current user is the sender, the
                // receiver's fields describe the other person; the else branch uses the sender's
                // fields for the same purpose.
                if (dialogData.getSender_id().equals(user_id)) {
                    String dialogName = dialogData.getReceiver_name().substring(0, 1).toUpperCase() + dialogData
                            .getReceiver_name().substring(1).toLowerCase();

                    tvChatName.setText(dialogName);

                    // A non-null blockid means a block is in place in either direction; the
                    // subtitle is hidden while it stays.
                    if (dialogData.getBlockid() != null) {
                        tvLastSeen.setVisibility(View.GONE);
                    } else {
                        tvLastSeen.setVisibility(View.VISIBLE);
                    }
                    Date d = null;

                    // An empty value or the all-zero placeholder shows an empty subtitle. Anything
                    // else is parsed as UTC with pattern kk, an hour field running 1 to 24, and
                    // then formatted by DateHelper.
                    if (!dialogData.getReceiver_lastseen().equals("") && !dialogData.getReceiver_lastseen()
                            .equals("0000-0-00 0:00:00")) {
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
                                    Locale.US);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            d = simpleDateFormat.parse(dialogData.getReceiver_lastseen());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // If parsing fails, d stays null and is passed to DateHelper as is.
                        DateHelper dateHelper = new DateHelper(d, context);
                        tvLastSeen.setText("last seen at " + dateHelper.getFormatteddate());
                    } else {
                        tvLastSeen.setText("");
                    }

                    if (!dialogData.getReceiver_image().equals("")) {
                        Picasso.with(context).load("http://chat-server.example:8080/public/uploads/user/small/" +
                                dialogData.getReceiver_image()).error(R.drawable.avatar).placeholder(R.drawable
                                .avatar).noFade().into(ivChatImage);
                    }

                    // When the block was made by the other user, the menu is hidden and the real
                    // picture is replaced by the default avatar. When the current user made the
                    // block, the menu stays so they can reach Unblock.
                    if (dialogData.getBlockid() != null && !dialogData.getBlk_userid().equals(user_id)) {
                        ivMore.setVisibility(View.GONE);
                        Picasso.with(context).load(R.drawable.avatar).error(R.drawable.avatar).placeholder(R
                                .drawable.avatar).noFade().into(ivChatImage);

                    } else {
                        ivMore.setVisibility(View.VISIBLE);
                    }

                    // receiver_id is used later in block requests, text and image payloads, and
                    // the online and last-seen listeners.
                    receiver_id = dialogData.getReceiver_id();

                } else {
                    String dialogName = dialogData.getSender_name().substring(0, 1).toUpperCase() + dialogData
                            .getSender_name().substring(1).toLowerCase();
                    tvChatName.setText(dialogName);
                    Date d = null;
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        d = simpleDateFormat.parse(dialogData.getSender_lastseen());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    DateHelper dateHelper = new DateHelper(d, context);
                    tvLastSeen.setText("last seen at " + dateHelper.getFormatteddate());
                    if (!dialogData.getSender_image().equals("")) {
                        Picasso.with(context).load("http://chat-server.example:8080/public/uploads/user/small/" +
                                dialogData.getSender_image()).error(R.drawable.avatar).placeholder(R.drawable
                                .avatar).noFade().into(ivChatImage);
                    }

                    // Here the current user is the receiver, so the sender is the party whose
                    // presence events are tracked.
                    receiver_id = dialogData.getSender_id();

                    if (dialogData.getBlockid() != null) {
                        tvLastSeen.setVisibility(View.GONE);
                    } else {
                        tvLastSeen.setVisibility(View.VISIBLE);
                    }

                    if (dialogData.getBlockid() != null && !dialogData.getBlk_userid().equals(user_id)) {
                        ivMore.setVisibility(View.GONE);
                        Picasso.with(context).load(R.drawable.avatar).error(R.drawable.avatar).placeholder(R
                                .drawable.avatar).noFade().into(ivChatImage);

                    } else {
                        ivMore.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else if (contactData.getUserid() != null) {
            // A bare contact has no dialog yet, so only its name and picture are shown. The more
            // menu is hidden because block and group actions need a dialog id, and receiver_id is
            // left unset because sendMessage and sendImage read the contact's id directly.
            String name = contactData.getName().substring(0, 1).toUpperCase() + contactData.getName().substring(1)
                    .toLowerCase();
            tvChatName.setText(name);
            ivMore.setVisibility(View.GONE);
            if (!contactData.getImage().equals("")) {
                Picasso.with(context).load("http://chat-server.example:8080/public/uploads/user/small/" + contactData
                        .getImage()).placeholder(R.drawable.avatar).noFade().error(R.drawable.avatar).into
                        (ivChatImage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps on the header and input views; each of the four registered views has its
        // own case.
        switch (v.getId()) {

            case R.id.ivBack:
                finish();
                break;
            case R.id.ivMore:
                // The menu is built from popup_menu and then trimmed so that only items that fit
                // this conversation remain, and the activity handles the picks in onMenuItemClick.
                PopupMenu popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.popup_menu);
                if (dialogData.getGroup_id() != null) {
                    // Group-style dialogs lose both block items. One-to-one dialogs lose the group
                    // items and keep exactly one of Block and Unblock.
                    if (dialogData.getType().equals("1")) {

                        popup.getMenu().removeItem(R.id.blockUser);
                        popup.getMenu().removeItem(R.id.unBlockUser);
                    } else {
                        // Unblock is offered only when a block exists and the current user made
                        // it; in every other case Block is offered instead.
                        if (dialogData.getBlockid() != null && dialogData.getBlk_userid().equals(user_id)) {
                            popup.getMenu().removeItem(R.id.blockUser);
                        } else {
                            popup.getMenu().removeItem(R.id.unBlockUser);
                        }
                        popup.getMenu().removeItem(R.id.groupInfo);
                        popup.getMenu().removeItem(R.id.exitGroup);
                    }

                } else if (contactData.getUserid() != null) {
                    popup.getMenu().removeItem(R.id.groupInfo);
                    popup.getMenu().removeItem(R.id.exitGroup);
                }
                popup.show();
                break;
            case R.id.ivSend:

                // The keyboard is hidden before the send checks, so it also closes when a block
                // dialog appears.
                hidekeyboard(etMessage);

                // Type "1" dialogs skip both block checks. In a one-to-one dialog with a block,
                // the message shown depends on who blocked. Otherwise the text is sent only when
                // the box is not empty.
                if (dialogData.getBlockid() != null && !dialogData.getBlk_userid().equals(user_id) && !dialogData
                        .getType().equals("1")) {
                    Utils.showDialog(context, "You cannot send message to this user");
                } else if (dialogData.getBlockid() != null && dialogData.getBlk_userid().equals(user_id) && !dialogData
                        .getType().equals("1")) {
                    Utils.showDialog(context, "Please Unblock user to send message");
                } else {
                    if (send == 1) {
                        sendMessage();
                    }

                }

                break;
            case R.id.ivImageUpload:

                // The second setOnMenuItemClickListener call replaces the first, so media picks
                // are handled by the anonymous listener, not by onMenuItemClick.
                PopupMenu popup1 = new PopupMenu(context, v);
                popup1.setOnMenuItemClickListener(this);
                popup1.inflate(R.menu.media_menu);
                popup1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Items are matched by their visible titles "Image" and "Video", so
                        // renaming them in media_menu stops them working; any other item returns
                        // false.
                        if (item.getTitle().equals("Image")) {
                            if (dialogData.getBlockid() != null && !dialogData.getBlk_userid().equals(user_id) &&
                                    !dialogData.getType().equals("1")) {
                                Utils.showDialog(context, "You cannot send message to this user");
                            } else if (dialogData.getBlockid() != null && dialogData.getBlk_userid().equals(user_id) &&
                                    !dialogData.getType().equals("1")) {
                                Utils.showDialog(context, "Please Unblock user to send message");
                            } else {
                                // Both media paths apply the same block checks as the send button.
                                // When CameraUtils reports missing permissions, Dexter asks for
                                // them and opens the chooser only once all of them are granted.
                                if (CameraUtils.checkPermissions(getApplicationContext())) {
                                    selectImage();
                                } else {
                                    requestCameraPermission();
                                }
                            }
                            return true;

                        } else if (item.getTitle().equals("Video")) {
                            if (dialogData.getBlockid() != null && !dialogData.getBlk_userid().equals(user_id) &&
                                    !dialogData.getType().equals("1")) {
                                Utils.showDialog(context, "You cannot send message to this user");
                            } else if (dialogData.getBlockid() != null && dialogData.getBlk_userid().equals(user_id) &&
                                    !dialogData.getType().equals("1")) {
                                Utils.showDialog(context, "Please Unblock user to send message");
                            } else {
                                if (CameraUtils.checkPermissions(getApplicationContext())) {
                                    selectVideo();
                                } else {
                                    requestVideoPermission();
                                }
                            }
                            return true;

                        } else {
                            return false;
                        }
                    }
                });
                popup1.show();

                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.blockUser:
                JSONObject block = new JSONObject();
                try {
                    block.put("userid", user_id);
                    // receiver_id identifies the user being blocked, so it must already be set by
                    // checkValue.
                    block.put("block_userid", receiver_id);
                    block.put("group_id", dialogData.getGroup_id());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSocket.emit("blockuser", block);
                return true;
            case R.id.unBlockUser:
                JSONObject unblock = new JSONObject();
                try {
                    // Unblocking is addressed by the block record's id from dialogData, not by
                    // user ids.
                    unblock.put("blockid", dialogData.getBlockid());
                    unblock.put("group_id", dialogData.getGroup_id());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSocket.emit("unblockuser", unblock);
                return true;
            case R.id.groupInfo:
                // The static field hands this screen's live connection to GroupInfoActivity before
                // it starts; the group id travels as the "ID" extra.
                GroupInfoActivity.mSocket = mSocket;
                startActivity(new Intent(context, GroupInfoActivity.class).putExtra("ID", dialogData.getGroup_id()));
                return true;
            case R.id.exitGroup:
                JSONObject exit = new JSONObject();
                try {
                    exit.put("group_id", dialogData.getGroup_id());
                    // The member ids gathered by getGroupInfo go with the request. The screen
                    // closes right away without waiting for any reply.
                    exit.put("usersid", opponentIDs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSocket.emit("leavegroup", exit);
                finish();
                return true;
            case R.id.clearChat:
                // Only the id of the newest message is sent, taken from the end of the list; for
                // three messages that is index 2. Nothing is emitted when the list is empty, and
                // the chatclear event later empties the list.
                if (messageList.size() > 0) {
                    String last_msgid = messageList.get(messageList.size() - 1).getMsg_id();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("last_msgid", last_msgid);
                        object.put("user_id", user_id);
                        object.put("group_id", dialogData.getGroup_id());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("clearchat", object);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Binds every message to one row layout. The bind step decides the bubble side and background,
     * and which one of text, image or video view is visible.
     */
    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_list, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final MessageData data = messageList.get(position);
            // A fresh LayoutParams object per bind lets the time label's alignment be set for this
            // row, since recycled rows keep the settings of their previous message.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A message counts as the current user's own when its senderid equals user_id; it is
            // aligned to the end with the user background and user icon.
            if (data.getSenderid().equals(user_id)) {
                holder.ll.setGravity(Gravity.END);
                holder.llChange.setBackground(getResources().getDrawable(R.drawable.user_background));
                holder.ivUser.setVisibility(View.VISIBLE);
                holder.ivSender.setVisibility(View.GONE);
                layoutParams.gravity = Gravity.END;
                holder.tvTime.setLayoutParams(layoutParams);
                holder.tvSenderName.setVisibility(View.GONE);
            } else {
                holder.ll.setGravity(Gravity.START);
                holder.llChange.setBackground(getResources().getDrawable(R.drawable.sender_background));
                holder.ivUser.setVisibility(View.GONE);
                holder.ivSender.setVisibility(View.VISIBLE);
                layoutParams.gravity = Gravity.START;
                holder.tvTime.setLayoutParams(layoutParams);
                // The sender's name only appears in type "1" dialogs; one-to-one rows hide it
                // because the header already names the other person.
                if (dialogData.getType().equals("1")) {
                    holder.tvSenderName.setVisibility(View.VISIBLE);
                    holder.tvSenderName.setText(data.getSendername());
                } else {
                    holder.tvSenderName.setVisibility(View.GONE);
                }

            }

            String text = null;
            try {
                // Message text is stored URL-encoded, as sendMessage does, so "hi+there" is shown
                // as "hi there". If decoding failed, text would stay null and the view would be
                // empty.
                text = URLDecoder.decode(data.getMessage(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.tvMessage.setText(text);

            Date d = null;
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The creation time is parsed as UTC with the same 1 to 24 hour pattern as the
                // header, then DateHelper.messageFormat builds the row's time label.
                d = simpleDateFormat.parse(data.getCreated());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DateHelper dateHelper = new DateHelper(d, ChatActivity.this);
            holder.tvTime.setText(dateHelper.messageFormat());

            // The "image" and "message" types choose their own views; any other type, including
            // null, is drawn as a video. Every branch sets all three visibilities because rows are
            // reused.
            if (data.getMessage_type() != null && data.getMessage_type().equals("image")) {
                holder.ivAttachment.setVisibility(View.VISIBLE);
                holder.ivVideo.setVisibility(View.GONE);
                holder.tvMessage.setVisibility(View.GONE);
                // An image row with an empty message draws the bitmap held in the MessageData.
                // Otherwise the message is a file name under the server's message upload path,
                // loaded by Picasso with a no_image placeholder and error image.
                if (data.getMessage().equals("")) {
                    holder.ivAttachment.setImageBitmap(data.getBitmap());
                } else {
                    Picasso.with(context).load("http://chat-server.example:8080/public/uploads/message/" + data
                            .getMessage()).error(R.drawable.no_image).placeholder(R.drawable.no_image).noFade()
                            .into(holder.ivAttachment);
                }

            } else if (data.getMessage_type() != null && data.getMessage_type().equals("message")) {
                holder.ivAttachment.setVisibility(View.GONE);
                holder.tvMessage.setVisibility(View.VISIBLE);
                holder.ivVideo.setVisibility(View.GONE);
            } else {
                holder.ivAttachment.setVisibility(View.GONE);
                holder.tvMessage.setVisibility(View.GONE);

                holder.ivVideo.setVisibility(View.VISIBLE);
            }

            // The tap handler is set on every row, not only video rows. It passes both the local
            // path and the server address built from the message, so the player can use either
            // one.
            holder.ivVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("Local", data
                            .getLocalpath()).putExtra("PATH", "http://chat-server.example:8080/public/uploads/message/"
                            + data.getMessage()));
                }
            });

            holder.ivAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only server-hosted images open in the full-screen view. The view's current
                    // drawable is passed, so it shows whatever Picasso has put there by then,
                    // including the placeholder.
                    if (!data.getMessage().equals("")) {
                        openImage(holder.ivAttachment.getDrawable());
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        /**
         * Caches each row's child views once, so binding does not look them up again on every
         * scroll.
         */
        public class Holder extends RecyclerView.ViewHolder {
            TextView tvMessage, tvSenderName, tvTime;
            LinearLayout ll, llChange;
            ImageView ivUser, ivSender, ivAttachment;
            VideoView ivVideo;

            public Holder(View itemView) {
                super(itemView);
                tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
                ll = (LinearLayout) itemView.findViewById(R.id.ll);
                ivUser = (ImageView) itemView.findViewById(R.id.ivUser);
                ivSender = (ImageView) itemView.findViewById(R.id.ivSender);
                llChange = (LinearLayout) itemView.findViewById(R.id.llChange);
                tvSenderName = (TextView) itemView.findViewById(R.id.tvSenderName);
                tvTime = (TextView) itemView.findViewById(R.id.tvTime);
                ivAttachment = (ImageView) itemView.findViewById(R.id.ivAttachment);
                ivVideo = (VideoView) itemView.findViewById(R.id.ivVideo);
            }
        }
    }

    private void hidekeyboard(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown by an explicit forced request.
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //Socket implementation

    private Emitter.Listener dialogdetail = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reply to getdialogdetail: the object replaces dialogData completely and the
                    // header is redrawn. Any failure in mapping or drawing is caught, so a bad
                    // payload leaves the screen as it was.
                    JSONObject group = (JSONObject) args[0];
                    try {
                        dialogData = gson.fromJson(group.toString(), DialogData.class);
                        checkValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    };

    /**
     * Handles a newly created dialog, for example after the first message to a bare contact. This
     * listener is registered on both HomeActivity's socket and this screen's own socket.
     */
    private Emitter.Listener dialogcreated = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject group = (JSONObject) args[0];
                    try {
                        // After the swap, getGroup_id() can be non-null, which moves every later
                        // send and menu action from the contact path to the dialog path.
                        dialogData = gson.fromJson(group.toString(), DialogData.class);
                        checkValue();
                        // The old connection is closed before connectSocket replaces the field,
                        // because forceNew connections are independent and the old one would
                        // otherwise remain open. The new connection's query now carries the group
                        // id.
                        mSocket.disconnect();
                        connectSocket();
                        // Flags HomeActivity through its static field, since a new dialog now
                        // exists.
                        HomeActivity.refresh = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    };

    public void connectSocket() {
        // For user 7 in dialog 12 this builds "userid=7&group_id=12"; a bare contact chat, or an
        // empty group id, sends only "userid=7".
        String query = "userid=" + user_id;

        if (dialogData.getGroup_id() != null && !dialogData.getGroup_id().equals("")) {
            query = query + "&group_id=" + dialogData.getGroup_id();
        }

        IO.Options opts = new IO.Options();
        opts.query = query;
        // forceNew gives this screen its own connection instead of reusing a shared manager.
        // Reconnection is allowed for at most 3 attempts after a drop.
        opts.forceNew = true;
        opts.reconnection = true;
        opts.reconnectionAttempts = 3;
        try {
            mSocket = IO.socket("http://chat-server.example:3030/", opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Listeners are attached before connect, so events the server sends right after connecting
        // are not missed.
        socketEvent();
        mSocket.connect();
    }

    /**
     * Maps each server event name to its listener on the current mSocket; it must run again for
     * every new socket, which connectSocket does.
     */
    private void socketEvent() {

        mSocket.on("dialogmessages", dialogMessage);
        mSocket.on("getgroupusers", getGroupInfo);
        mSocket.on("messagereceived", messageRecieved);
        mSocket.on("connecteduserlist", connecteduserlist);
        mSocket.on("dialogdetail", dialogdetail);
        mSocket.on("connectchat", connectChat);
        mSocket.on("disconnectchat", disconnectChat);
        mSocket.on("starttyping", startType);
        mSocket.on("stoptyping", stopType);
        mSocket.on("blockedwords", blockWords);
        mSocket.on("dialogcreated", dialogcreated);
        mSocket.on("chatclear", chatClear);

    }

    private Emitter.Listener chatClear = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The whole list is dropped and fully redrawn, whichever message the clear was
                    // requested up to.
                    messageList.clear();
                    chatAdapter.notifyDataSetChanged();

                }
            });
        }
    };


    @Override
    protected void onDestroy() {
        // On teardown the listeners listed below are removed and this screen's connection is
        // closed. The dialogcreated listener is also removed from HomeActivity's socket, which
        // outlives this screen.
        super.onDestroy();

        if (mSocket != null) {
            mSocket.off("dialogmessages", dialogMessage);
            mSocket.off("getgroupusers", getGroupInfo);
            mSocket.off("messagereceived", messageRecieved);
            mSocket.off("connecteduserlist", connecteduserlist);
            mSocket.off("connectchat", connectChat);
            mSocket.off("disconnectchat", disconnectChat);
            mSocket.off("starttyping", startType);
            mSocket.off("stoptyping", stopType);
            mSocket.off("blockedwords", blockWords);
            mSocket.disconnect();
        }
        HomeActivity.mSocket.off("dialogcreated", dialogcreated);
    }

    private Emitter.Listener dialogMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A batch of messages, usually the dialog history, is appended in order after
                    // what is already in the list.
                    JSONArray message = (JSONArray) args[0];
                    for (int i = 0; i < message.length(); i++) {
                        try {
                            JSONObject object = message.getJSONObject(i);
                            MessageData data = gson.fromJson(object.toString(), MessageData.class);
                            messageList.add(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Scrolling happens only when more than one message arrived; the position is
                    // the new last index.
                    if (message.length() > 1) {
                        rvChat.smoothScrollToPosition(messageList.size() - 1);
                    }
                    chatAdapter.notifyDataSetChanged();
                    JSONObject obj = new JSONObject();
                    try {
                        // After the batch arrives, member details are requested with the dialog's
                        // user ids, and the answer fills opponentIDs and name in getGroupInfo.
                        // Blocked words are requested with the bare user id.
                        obj.put("userids", dialogData.getUser_id());
                        obj.put("userid", user_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mSocket.emit("blockedwords", user_id);
                    mSocket.emit("getgroupusers", obj);
                }
            });
        }
    };

    private Emitter.Listener getGroupInfo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // All three accumulators are reset first, so each reply replaces the previous
                    // member data instead of adding to it.
                    name = "";
                    opponentIDs = "";
                    contactList.clear();

                    JSONArray message = (JSONArray) args[0];
                    ArrayList<String> nameList = new ArrayList<>();

                    for (int i = 0; i < message.length(); i++) {
                        try {
                            JSONObject object = message.getJSONObject(i);
                            ContactData data = gson.fromJson(object.toString(), ContactData.class);
                            contactList.add(data);
                            nameList.add(data.getName());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Names are joined with ", " and the trailing separator is cut off: "Ann" and
                    // "Bo" give "Ann, Bo, " and then "Ann, Bo". An empty reply leaves both strings
                    // empty.
                    for (int i = 0; i < nameList.size(); i++) {
                        name = name + nameList.get(i) + ", ";
                    }
                    if (name.endsWith(", ")) {
                        name = name.substring(0, name.length() - 2);
                    }

                    for (int i = 0; i < contactList.size(); i++) {
                        opponentIDs = opponentIDs + contactList.get(i).getUserid() + ", ";
                    }
                    if (opponentIDs.endsWith(", ")) {
                        opponentIDs = opponentIDs.substring(0, opponentIDs.length() - 2);
                    }

                    // Only type "1" dialogs show the member names in the subtitle; one-to-one
                    // dialogs keep their online or last-seen text.
                    if (dialogData.getType().equals("1")) {
                        tvLastSeen.setText(name);
                    }

                }
            });
        }
    };

    private Emitter.Listener messageRecieved = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Every field is read with getString, so a missing key throws before the
                    // message is added, and neither the row update nor the read receipt happens.
                    JSONObject message = (JSONObject) args[0];
                    MessageData data = new MessageData();
                    try {
                        data.setMsg_id(message.getString("msg_id"));
                        data.setSenderid(message.getString("senderid"));
                        data.setSendername(message.getString("sendername"));
                        data.setReceiverid(message.getString("receiverid"));
                        data.setGroup_id(message.getString("group_id"));
                        data.setMessage(message.getString("message"));
                        data.setCreated(message.getString("created"));
                        data.setMessage_type(message.getString("message_type"));
                        messageList.add(data);
                        if (messageList.size() > 1) {
                            rvChat.smoothScrollToPosition(messageList.size() - 1);
                        }
                        // The new last position is refreshed on its own instead of redrawing the
                        // whole list.
                        chatAdapter.notifyItemChanged(messageList.size() - 1);

                        JSONObject object = new JSONObject();
                        object.put("msg_id", message.getString("msg_id"));
                        object.put("userid", user_id);
                        // A read receipt for this message id and the current user is sent as soon
                        // as the message is shown.
                        mSocket.emit("messageread", object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    };

    private Emitter.Listener connecteduserlist = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The payload is treated as a JSON object keyed by user id; only the presence
                    // of receiver_id's key is checked, never its value.
                    JSONObject stringBooleanMap = (JSONObject) args[0];

                    // When the key is absent the subtitle is left as it is, so stale "Online" text
                    // is not cleared here.
                    if (stringBooleanMap.has(receiver_id)) {
                        tvLastSeen.setText("Online");
                    }

                }
            });
        }
    };

    private Emitter.Listener disconnectChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // args[0] is the user who left and args[1] their last-seen time, formatted
                    // like the header only when that user is the current receiver_id.
                    String userid = String.valueOf(args[0]);
                    String lastseen = String.valueOf(args[1]);
                    Date d = null;
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        d = simpleDateFormat.parse(lastseen);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    DateHelper dateHelper = new DateHelper(d, context);
                    if (userid.equals(receiver_id)) {
                        tvLastSeen.setText("last seen at " + dateHelper.getFormatteddate());
                    }
                }
            });
        }
    };

    private Emitter.Listener connectChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only the conversation partner's arrival changes the subtitle to "Online";
                    // other users' events are ignored.
                    String userid = String.valueOf(args[0]);
                    if (userid.equals(receiver_id)) {
                        tvLastSeen.setText("Online");
                    }
                }
            });
        }
    };

    private Emitter.Listener startType = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // args[0] holds the typer's name and args[2] their id; args[1] is not read.
                    String username = String.valueOf(args[0]);
                    String useridTyping = String.valueOf(args[2]);

                    typingChanges(true, username, useridTyping);

                }
            });
        }
    };

    private Emitter.Listener stopType = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // No identity is passed, so any stoptyping event resets the subtitle
                    // regardless of who stopped.
                    typingChanges(false, "", "");
                }
            });
        }
    };

    private void sendMessage() {

        // The timestamp uses the device's default time zone, not UTC, and only the contact path
        // sends it.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String time = simpleDateFormat.format(date);

        // An existing dialog gets a sendmessage event. A bare contact gets sendrequest with a
        // "user,contact" id pair, group_id "0", the fixed type and reqstatus flags, and the
        // contact's name as the dialog name.
        if (dialogData.getGroup_id() != null) {
            String encodeStr = null;
            try {
                // The text is trimmed and then URL-encoded, so "Hi & bye" goes out as
                // "Hi+%26+bye". A box of only spaces passes the send flag and is sent as an empty
                // string.
                encodeStr = URLEncoder.encode(etMessage.getText().toString().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject object = new JSONObject();
            try {
                object.put("senderid", user_id);
                object.put("receiverid", receiver_id);
                object.put("oponantids", opponentIDs);
                object.put("group_id", dialogData.getGroup_id());
                object.put("message", encodeStr);
                object.put("message_type", "message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("sendmessage", object);
            // Clearing the box fires the TextWatcher with empty text, which resets send to 0 and,
            // for dialogs, emits stoptyping.
            etMessage.setText("");
        } else if (contactData.getUserid() != null) {

            String ids = user_id + "," + contactData.getUserid();

            String encodeStr = null;
            try {
                encodeStr = URLEncoder.encode(etMessage.getText().toString().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject object = new JSONObject();
            try {
                object.put("senderid", user_id);
                object.put("receiverid", contactData.getUserid());
                object.put("oponantids", ids);
                object.put("group_id", "0");
                object.put("created", time);
                object.put("message_type", "message");
                object.put("type", "0");
                object.put("reqstatus", "1");
                object.put("dialogname", contactData.getName());
                object.put("message", encodeStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("sendrequest", object);
            etMessage.setText("");
        }
    }

    /**
     * When type is true, type "1" dialogs name the typer unless the event came back from the
     * current user, who then sees plain "typing...". When it is false, group-style dialogs go back
     * to the member list and one-to-one dialogs to "Online".
     */
    private void typingChanges(boolean type, String username, String userid) {
        if (type) {
            if (dialogData.getType().equals("1") && !user_id.equals(userid)) {
                tvLastSeen.setText(username + " is typing...");
            } else {
                tvLastSeen.setText("typing...");
            }
        } else {
            if (dialogData.getType().equals("1")) {
                tvLastSeen.setText(name);
            } else {
                tvLastSeen.setText("Online");
            }

        }
    }

    private Emitter.Listener blockWords = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONArray array = (JSONArray) args[0];

                }
            });
        }
    };

    private void requestCameraPermission() {
        // Asks for camera and storage access together. selectImage opens only when every
        // permission is granted, and a permanent denial shows the settings prompt. A plain denial
        // does nothing further.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            selectImage();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing any explanation
                        // of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void requestVideoPermission() {
        // Same flow as the camera request, except that full consent opens the video chooser
        // instead.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            selectVideo();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void selectVideo() {
        // The options are matched by their exact text. Request code 3 records a new video and 4
        // picks one from the gallery; onActivityResult tells them apart by these codes.
        final CharSequence[] options = {"Take Video", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("Add Video!");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Video")) {

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, 3);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), 4);

                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void showPermissionsAlert() {
        // Offers a jump to the app's settings screen through CameraUtils; Cancel only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Permissions required!")
                .setMessage("Camera needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(ChatActivity.this);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    private void selectImage() {
        // Taking a photo makes the camera write the full image to temp.jpg at the external storage
        // root (request code 1); picking a photo uses request code 2. Both are matched by code in
        // onActivityResult.
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                ChatActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(cameraIntent, 1);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, 2);

                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        // Taps outside do not close the chooser; only an option closes it.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }

    /**
     * Returns a new bitmap rotated clockwise by angle degrees with filtering. For 90 or 270 the
     * sides swap, so a 400x300 image becomes 300x400.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * These fields carry data from onActivityResult to sendImage: buffer holds the last JPEG bytes
     * and byteVideoArray the last video file. sendImage reads them from the fields rather than
     * from parameters.
     */
    private String videoPath;
    private Bitmap bitmap;
    private ByteArrayOutputStream stream;
    private byte[] buffer;
    byte[] byteVideoArray;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers are ignored; each request code selects one of the four
        // capture or pick flows.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {

                // Searches the storage root for temp.jpg so ExifInterface gets a File; if the file
                // is not found, f stays the root folder itself.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                            + "/temp.jpg", options);

                    // A null decode means no readable image was written, so the user is told and
                    // nothing is sent.
                    if (bitmap == null) {
                        Utils.showDialog(context, "Image path not available");
                        return;
                    }

                    ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);

                    // Only the three pure rotations are undone; flips, normal and undefined
                    // orientations keep the decoded pixels as they are.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;

                    }
                    // The height is capped at the screen height while the aspect ratio is kept. A
                    // 3000x4000 photo on a 1920-pixel-tall screen gives ratio 0.75 and a 1440x1920
                    // result, while smaller images keep their size. The bitmap is then stored as
                    // JPEG at quality 80.
                    float divideBy = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    int maxheight = Math.min(this.getApplicationContext().getResources()
                            .getDisplayMetrics().heightPixels, bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (divideBy * maxheight), maxheight, false);
                    stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    buffer = stream.toByteArray();
                    stream.close();
                    sendImage("image", "");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {
                // A gallery URI is turned into a file path through the MediaStore DATA column. The
                // URI's path is first looked up as an image file, and if that gives nothing, the
                // picked URI is queried directly.
                Uri selectedImage = null;
                try {
                    selectedImage = data.getData();
                    File file = new File(selectedImage.getPath());
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Uri imageContentUri = ChatActivity.getImageContentUri(getApplicationContext(), file);
                    Cursor c;
                    if (imageContentUri != null) {
                        c = getApplicationContext().getContentResolver().query(imageContentUri,
                                filePath, null, null, null);
                    } else {
                        c = getApplicationContext().getContentResolver().query(selectedImage,
                                filePath, null, null, null);
                    }
                    // A null or empty cursor makes these calls throw, and the outer catch then
                    // drops the pick without sending.
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();

                    try {
                        // From here on the gallery image goes through the same decode, rotate,
                        // scale and compress steps as a camera photo.
                        bitmap = BitmapFactory.decodeFile(picturePath);

                        if (bitmap == null) {
                            Utils.showDialog(context, "Image path not available");
                            return;
                        }

                        ExifInterface exif = new ExifInterface(picturePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = rotateImage(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = rotateImage(bitmap, 270);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = rotateImage(bitmap, 180);
                                break;
                        }

                        float divideBy = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        int maxheight = Math.min(this.getApplicationContext().getResources()
                                .getDisplayMetrics().heightPixels, bitmap.getHeight());
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (divideBy * maxheight), maxheight, false);
                        stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        buffer = stream.toByteArray();
                        stream.close();
                        sendImage("image", "");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                // A recorded video is resolved to a file path, copied into the app's video folder,
                // read fully into memory and then sent with its path. If reading fails, nothing is
                // sent.
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    videoPath = getPath(selectedImageUri);
                    saveVideoToInternalStorage(videoPath);
                    try {
                        byteVideoArray = convert(videoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    sendImage("video", videoPath);
                }
            } else if (requestCode == 4) {
                // A gallery video follows the same resolve, copy, read and send steps as a
                // recorded one.
                Uri selectedImageUri = data.getData();
                videoPath = getPath(selectedImageUri);
                saveVideoToInternalStorage(videoPath);
                try {
                    byteVideoArray = convert(videoPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                sendImage("video", videoPath);
            }
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns the
     * images URI with that row's _ID appended; id 42 gives ".../media/42". With no row, an
     * existing file is inserted as a new row and its URI returned; a missing file gives null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns an array the size of the
     * file. The try-with-resources block closes the stream even when a read throws.
     */
    public byte[] convert(String path) throws IOException {

        try (InputStream inputStream = new FileInputStream(path)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }
    }

    /**
     * Copies the file into VIDEO_DIRECTORY on external storage under a name built from the current
     * time in milliseconds plus ".mp4". The folder is created on demand, a missing source is only
     * logged, and every failure is swallowed, so callers go on either way.
     */
    private void saveVideoToInternalStorage(String filePath) {
        try {
            File destination;
            File folder;
            try {
                File currentFile = new File(filePath);
                folder = new File(Environment.getExternalStorageDirectory()
                        + VIDEO_DIRECTORY);
                destination = new File(folder, Calendar.getInstance().getTimeInMillis() + ".mp4");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (currentFile.exists()) {
                    try (InputStream in = new FileInputStream(currentFile);
                         OutputStream out = new FileOutputStream(destination)) {
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies until read returns 0 or -1, using a 1024-byte buffer; both
                        // streams close when the block ends.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    Log.v("vii", "Video file saved successfully.");
                } else {
                    Log.v("vii", "Video saving failed. Source file missing.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the DATA column from the first row of the query and returns it as a file path. A null
     * cursor gives null, and a missing column throws.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else
            return null;
    }

    /**
     * Builds the media message: the image path sends the JPEG in buffer, and the video path sends
     * byteVideoArray with videoPath as both videourl and localpath. Existing dialogs use
     * sendimage; a bare contact uses sendrequest1 with the same extra fields as sendrequest.
     */
    private void sendImage(final String imageType, String videoPath) {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String time = simpleDateFormat.format(date);

        if (dialogData.getGroup_id() != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("senderid", user_id);
                object.put("receiverid", receiver_id);
                object.put("oponantids", opponentIDs);
                object.put("group_id", dialogData.getGroup_id());
                object.put("message", "");
                object.put("created", time);
                if (imageType.equals("image")) {
                    object.put("msg_data", buffer);
                    object.put("message_type", "image");
                    object.put("videourl", "");
                    object.put("localpath", "");
                } else {
                    object.put("msg_data", byteVideoArray);
                    object.put("message_type", "video");
                    object.put("videourl", videoPath);
                    object.put("localpath", videoPath);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("sendimage", object);

        } else if (contactData.getUserid() != null) {

            String ids = user_id + "," + contactData.getUserid();
            JSONObject object = new JSONObject();
            try {
                object.put("senderid", user_id);
                object.put("receiverid", contactData.getUserid());
                object.put("oponantids", ids);
                object.put("group_id", "0");
                object.put("message", "");
                object.put("created", time);
                // "message" is only a default here; the later put of message_type replaces it with
                // "image" or "video", because JSONObject.put overwrites an existing key.
                object.put("message_type", "message");
                object.put("type", "0");
                object.put("reqstatus", "1");
                object.put("dialogname", contactData.getName());
                if (imageType.equals("image")) {
                    object.put("msg_data", buffer);
                    object.put("message_type", "image");
                    object.put("videourl", "");
                    object.put("localpath", "");
                } else {
                    object.put("msg_data", byteVideoArray);
                    object.put("message_type", "video");
                    object.put("videourl", videoPath);
                    object.put("localpath", videoPath);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("sendrequest1", object);

        }

    }

    /**
     * Shows the drawable in a black, title-less, cancellable dialog that fills the display's width
     * and the full height; its back button closes it.
     */
    private void openImage(Drawable drawable) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialog.setContentView(R.layout.dialog_full_image);
        ImageView ivDialogImage = (ImageView) dialog.findViewById(R.id.ivDialogImage);
        ImageView ivDialogBack = (ImageView) dialog.findViewById(R.id.ivBack);
        ivDialogImage.setImageDrawable(drawable);
        ivDialogBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is set after show() so it applies to the window that show() has just created.
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.MATCH_PARENT);

    }
}
