/*
 * Shows the signed-in user's chat dialogs in a list, loaded over HTTP and kept current by
 * broadcasts and socket typing events. onCreateView reads the stored user id, attaches the list to
 * the inner adapter and opens a socket whose typing events change a flag on matching dialogs.
 * onResume registers a receiver for "Message" broadcasts and fetches the list, and each broadcast
 * fetches it again. A successful response replaces the shared chatList and redraws it, and the
 * adapter picks the name, avatar and preview for each row from the dialog type and from who sent
 * the last message.
 */
package com.prironia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.prironia.R;
import com.prironia.activity.AddParticipantsActivity;
import com.prironia.activity.ChatActivity;
import com.prironia.model.ContactData;
import com.prironia.model.DialogData;
import com.prironia.networkcall.IResult;
import com.prironia.networkcall.VolleyService;
import com.prironia.utility.DateHelper;
import com.prironia.utility.Preference;
import com.prironia.utility.Utils;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment {
    Context context;
    ImageView ivAdd;

    RecyclerView rvInbox;
    VolleyService mVolleyService;
    private IResult resultCallback;
    Gson gson = new Gson();
    WakefulBroadcastReceiver receiver;
    /**
     * Stays empty until onCreateView reads it from Preference, and both the socket query and the
     * dialog URL embed it, so connectSocket and getChat rely on onCreateView having run first.
     */
    String user_id = "";
    /**
     * The adapter's only data. notifySuccess clears and refills it, typeMessage changes entries in
     * place, and getItemCount reads its size, so each change is followed by a notify call on
     * inboxAdapter.
     */
    ArrayList<DialogData> chatList = new ArrayList<>();
    InboxAdapter inboxAdapter = new InboxAdapter();
    /**
     * Matches only intents whose action is "Message". It is registered in onResume and
     * unregistered in onPause.
     */
    IntentFilter filter = new IntentFilter("Message");
    private Socket mSocket;

    public InboxFragment() {
        // Required empty public constructor
    }

    public static InboxFragment newInstance() {
        InboxFragment fragment = new InboxFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any matching broadcast refetches the whole dialog list instead of patching one row.
        receiver = new WakefulBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getChat();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        context = getActivity();
        // Read before connectSocket runs below, because the socket query carries this id.
        user_id = Preference.getInstance(context).getString("user_id");

        ivAdd = rootView.findViewById(R.id.ivAdd);
        rvInbox = rootView.findViewById(R.id.rvInbox);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rvInbox.setLayoutManager(layoutManager);
        rvInbox.setAdapter(inboxAdapter);

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AddParticipantsActivity.class));
            }
        });

        // Each view creation opens a new connection, and onDestroyView disconnects it again.
        connectSocket();

        return rootView;
    }

    private void connectSocket() {
        IO.Options options = new IO.Options();
        // The server is given this client's user id as the userid query parameter.
        options.query = "userid=" + user_id;
        // forceNew makes a fresh connection on each call rather than reusing an earlier one, and
        // reconnection stops after 3 failed attempts.
        options.forceNew = true;
        options.reconnection = true;
        options.reconnectionAttempts = 3;

        try {
            mSocket = IO.socket("http://chat.example:3030/", options);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Listeners are attached before connect, so typing events sent right after the connection
        // opens are handled.
        mSocket.on("starttyping", startType);
        mSocket.on("stoptyping", stopType);
        mSocket.connect();
    }

    private Emitter.Listener startType = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks do not run on the main thread, so the parsing and the adapter
            // notify are posted to the UI thread. The arguments are positional: the typer's name,
            // the group id, then the typer's user id.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String username = String.valueOf(args[0]);
                    final String group_id = String.valueOf(args[1]);
                    final String type_userid = String.valueOf(args[2]);
                    typeMessage(1, group_id, username, type_userid);
                }
            });
        }
    };

    private Emitter.Listener stopType = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Mirrors startType but passes 0, which clears the typing state of the matching
            // dialog.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String username = String.valueOf(args[0]);
                    final String group_id = String.valueOf(args[1]);
                    final String type_userid = String.valueOf(args[2]);
                    typeMessage(0, group_id, username, type_userid);
                }
            });
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same listener instances are detached before disconnecting, so no typing event calls
        // getActivity() after the view is gone.
        mSocket.off("starttyping", startType);
        mSocket.off("stoptyping", stopType);
        mSocket.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause. Fetching on each resume picks up messages
        // that arrived while the fragment was paused.
        context.registerReceiver(receiver, filter);
        getChat();
    }

    // Marks the matching dialog as typing (1) or not (0), ignoring our own typing events
    private void typeMessage(int typing, String group_id, String username, String type_userid) {
        // Scans every dialog, and all entries with a matching group id are updated. For example, a
        // start event for group "7" from another user sets typing to "1" and type_name to that
        // user's name. The same event carrying our own user id leaves both fields alone.
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getGroup_id().equals(group_id)) {
                if (!user_id.equals(type_userid)) {
                    if (typing == 1) {
                        chatList.get(i).setTyping("1");
                        chatList.get(i).setType_name(username);
                    } else {
                        chatList.get(i).setTyping("0");
                        chatList.get(i).setType_name(username);
                    }
                }
                // Runs for a matching row even when the event was our own, which only rebinds the
                // row with unchanged data.
                inboxAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(receiver);
    }

    public void getChat() {
        // The user id goes in the query string, so the params map from getParams stays empty.
        String url = "http://chat.example:8080/api/dialogs?userid=" + user_id;

        // A new callback and a new VolleyService are built for every fetch, so each request
        // reports to its own IResult.
        initCallback();
        mVolleyService = new VolleyService(resultCallback, context);
        Map<String, String> data = getParams();
        mVolleyService.getStringRequest(context, "GET", url, data, "");
    }

    private Map<String, String> getParams() {
        return new HashMap<>();
    }

    private void initCallback() {

        resultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestId, String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String response_status = responseObject.getString("response_status");
                    String response_msg = responseObject.getString("response_msg");
                    if (response_status.equalsIgnoreCase("success")) {
                        // The list is cleared only for a "success" status, so an error status or
                        // unparseable JSON leaves the previous dialogs on screen.
                        chatList.clear();
                        JSONArray jsonArray = responseObject.getJSONArray("response_data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is mapped to a DialogData with Gson. Typing is
                            // reset to "", which is not "1", so after a refresh every row shows
                            // its message preview and no stale typing indicator remains.
                            DialogData dialogData = gson.fromJson(jsonArray.getJSONObject(i).toString(), DialogData.class);
                            dialogData.setTyping("");
                            chatList.add(dialogData);
                        }
                        // A full redraw is used because the refetched list may add, remove or
                        // reorder dialogs.
                        inboxAdapter.notifyDataSetChanged();
                    } else {
                        // A non-success status shows the server's response_msg in a dialog.
                        Utils.dialog(context, response_msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(String requestId, VolleyError error) {
                // Network and HTTP failures are passed to Utils as the error's text, and the list
                // is left unchanged.
                Utils.getErrors(context, error.toString());
            }
        };
    }

    private class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inbox_chat, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Held in a final local so the row's click listener opens the dialog this row was
            // bound to.
            final DialogData data = chatList.get(position);
            Date date = null;
            String message = null;

            try {
                // The stored message is URL-encoded, so decoding it turns sequences such as "%20"
                // or "+" into spaces before it is shown.
                message = URLDecoder.decode(data.getMessage().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Type "1" rows use the dialog's own name and image, and prefix the preview with the
            // sender's name or "You". Every other type shows the other party instead: the receiver
            // when we sent the last message, the sender otherwise.
            if (data.getType().equals("1")) {
                holder.tvName.setText(data.getDialog_name());

                if (!data.getDialog_image().equals("")) {
                    Picasso.with(context).load("http://chat.example:8080/public/uploads/user/small/" + data.getDialog_image())
                            .error(R.drawable.avatar).into(holder.ivImage);
                } else {
                    Picasso.with(context).load(R.drawable.avatar).error(R.drawable.avatar).into(holder.ivImage);
                }

                if (data.getTyping().equals("1")) {
                    holder.tvMsg.setText(data.getType_name() + " is typing...");
                    holder.tvMsg.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.tvMsg.setTypeface(null, Typeface.BOLD);
                } else {
                    // A null sender id falls into the "You" branch.
                    if (data.getSender_id() != null && !data.getSender_id().equals(user_id)) {
                        holder.tvMsg.setText(data.getSender_name() + ": " + message);
                    } else {
                        holder.tvMsg.setText("You" + ": " + message);
                    }

                    holder.tvMsg.setTextColor(getResources().getColor(R.color.dark_grey));
                    holder.tvMsg.setTypeface(null, Typeface.NORMAL);
                }

            } else {
                // When our id sent the last message, the other party is the receiver, so that
                // person's name and image are shown.
                if (data.getSender_id()!=null && data.getSender_id().equals(user_id)) {
                    holder.tvName.setText(data.getReceiver_name());
                    if (data.getReceiver_image()!=null && !data.getReceiver_image().equals("")) {
                        Picasso.with(context).load("http://chat.example:8080/public/uploads/user/small/" + data.getReceiver_image())
                                .error(R.drawable.avatar).into(holder.ivImage);
                    } else {
                        Picasso.with(context).load(R.drawable.avatar).error(R.drawable.avatar).into(holder.ivImage);
                    }

                    holder.tvMsg.setText(message);

                    // When the dialog has a block id and the block user id is not ours, the avatar
                    // loaded above is replaced with the default avatar. The placeholder and noFade
                    // make the swap immediate.
                    if (data.getBlockid()!=null && !data.getBlk_userid().equals(user_id)) {
                        Picasso.with(context).load(R.drawable.avatar)
                                .error(R.drawable.avatar)
                                .placeholder(R.drawable.avatar)
                                .noFade()
                                .into(holder.ivImage);
                    }

                } else {
                    holder.tvName.setText(data.getSender_name());
                    if (!data.getSender_image().equals("")) {
                        Picasso.with(context).load("http://chat.example:8080/public/uploads/user/small/" + data.getSender_image())
                                .error(R.drawable.avatar).into(holder.ivImage);
                    } else {
                        Picasso.with(context).load(R.drawable.avatar).error(R.drawable.avatar).into(holder.ivImage);
                    }

                    // This branch shows a plain "Typing..." with no name, unlike the group branch,
                    // because only one other party is in the dialog.
                    if (data.getTyping().equals("1")) {
                        holder.tvMsg.setText("Typing...");
                        holder.tvMsg.setTextColor(getResources().getColor(R.color.colorPrimary));
                        holder.tvMsg.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.tvMsg.setText(message);
                        holder.tvMsg.setTextColor(getResources().getColor(R.color.dark_grey));
                        holder.tvMsg.setTypeface(null, Typeface.NORMAL);
                    }

                    if (data.getBlockid()!=null && !data.getBlk_userid().equals(user_id)) {
                        Picasso.with(context).load(R.drawable.avatar)
                                .error(R.drawable.avatar)
                                .placeholder(R.drawable.avatar)
                                .noFade()
                                .into(holder.ivImage);
                    }
                }
            }
            try {
                // The last message time is parsed as UTC with kk (hours 1 to 24). If parsing
                // fails, date stays null and is still passed to DateHelper.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = formatter.parse(data.getLastmsg_date());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DateHelper dateHelper = new DateHelper(date, context);
            holder.tvDate.setText(dateHelper.messageFormat());

            // A read count of "0" hides the badge with INVISIBLE, which keeps its layout space so
            // the row does not shift.
            if (data.getReadcount().equals("0")) {
                holder.tvCount.setVisibility(View.INVISIBLE);
            } else {
                holder.tvCount.setVisibility(View.VISIBLE);
                holder.tvCount.setText(data.getReadcount());
            }

            // Rows are recycled, so both branches set both views. With five dialogs, only position
            // 4 shows view, and positions 0 to 3 show view1.
            if (position == chatList.size() - 1) {
                holder.view1.setVisibility(View.GONE);
                holder.view.setVisibility(View.VISIBLE);

            } else {
                holder.view1.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.GONE);
            }

            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chat screen receives an empty ContactData together with this row's
                    // DialogData.
                    startActivity(new Intent(context, ChatActivity.class)
                            .putExtra("Contact", new ContactData())
                            .putExtra("DATA", data));
                }
            });

            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows whatever drawable the ImageView holds at tap time, which may be the
                    // default avatar if the photo has not loaded yet.
                    openImage(holder.ivImage.getDrawable());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the count changes as soon as notifySuccess clears
            // or refills it.
            return chatList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName, tvDate, tvMsg, tvCount;
            LinearLayout ll;
            View view1, view;

            public ViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivImage);
                tvName = itemView.findViewById(R.id.tvName);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvMsg = itemView.findViewById(R.id.tvMsg);
                tvCount = itemView.findViewById(R.id.tvCount);
                ll = itemView.findViewById(R.id.ll);
                view1 = itemView.findViewById(R.id.view1);
                view = itemView.findViewById(R.id.view);
            }
        }
    }

    /**
     * Shows the given drawable in a black, title-less dialog that spans the display width. Tapping
     * the back icon closes it, and so do cancel gestures, because the dialog is cancelable.
     */
    private void openImage(final Drawable image) {

        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        // Window features must be requested before setContentView, which is why this comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // The cast requires that context be an Activity, as it is when set from getActivity() in
        // onCreateView.
        Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        final int width = mDisplay.getWidth();
        dialog.setContentView(R.layout.dialog_full_image);

        ImageView ivDialogImage = dialog.findViewById(R.id.ivDialogImage);
        ImageView ivBack = dialog.findViewById(R.id.ivBack);

        ivDialogImage.setImageDrawable(image);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is applied after show, making the dialog as wide as the display and as tall as
        // its parent.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
