/*
 * Edits an existing chat group over a shared socket.io socket: it renames the group, changes its
 * description, or adds participants, depending on the intent extras. onCreate reads those extras,
 * shows the matching section, registers the conatctList listener and then emits a request for
 * contacts. The listener rebuilds contactList on the UI thread and flags contacts who are already
 * members, and the adapter renders that list and toggles selection on tap. onClick sends one
 * "updatedialog" payload for the current mode, sets the refresh flags and finishes. The static
 * socket has to be assigned before this activity is created, because onCreate calls it without a
 * check.
 */
package com.prironia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prironia.R;
import com.prironia.model.ContactData;
import com.prironia.utility.Preference;
import com.prironia.utility.Utils;
import com.squareup.picasso.Picasso;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDialogActivity extends Activity implements View.OnClickListener {

    Context context;
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which returns null for an
     * absent extra. The equals calls there therefore need NAME to be present, and ADD as well
     * whenever NAME is non-empty.
     */
    String name = "", dialog_id = "", user_id = "", edit = "", desc = "";
    TextView tvParticipants, tvUpdate;
    RecyclerView rvContacts;

    ImageView ivBack, ivAddBack, ivNext;
    EditText etGroupName, etDesc;
    LinearLayout llName, llAddParticipant;
    /**
     * Static, so every instance shares one connection that some other code sets up; this class
     * only registers, emits and unregisters on it.
     */
    public static Socket socket;

    /**
     * Backing list for contactAdapter, replaced in place by the conatctList listener and read by
     * onClick and selectedUser.
     */
    ArrayList<ContactData> contactList = new ArrayList<>();
    /**
     * Current group members from the LIST extra. It is used both to flag rows as already in the
     * group and to build the member string sent on update.
     */
    ArrayList<ContactData> alreadyList = new ArrayList<>();

    ContactAdapter contactAdapter = new ContactAdapter();
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dialog);
        context = this;
        user_id = Preference.getInstance(context).getString("user_id");
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivAddBack = (ImageView) findViewById(R.id.ivAddBack);
        etGroupName = (EditText) findViewById(R.id.etGroupName);
        etDesc = (EditText) findViewById(R.id.etDesc);
        tvUpdate = (TextView) findViewById(R.id.tvUpdate);
        ivNext = (ImageView) findViewById(R.id.ivNext);
        tvParticipants = (TextView) findViewById(R.id.tvParticipants);
        rvContacts = (RecyclerView) findViewById(R.id.rvContacts);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        rvContacts.setLayoutManager(linearLayoutManager);
        rvContacts.setAdapter(contactAdapter);
        ivNext.setOnClickListener(this);
        llName = (LinearLayout) findViewById(R.id.llName);
        llAddParticipant = (LinearLayout) findViewById(R.id.llAddParticipant);

        name = getIntent().getStringExtra("NAME");
        dialog_id = getIntent().getStringExtra("ID");
        edit = getIntent().getStringExtra("ADD");
        desc = getIntent().getStringExtra("DESC");
        alreadyList = (ArrayList<ContactData>) getIntent().getSerializableExtra("LIST");
        etDesc.setText(desc);
        etGroupName.setText(name);

        // Picks the mode. A non-empty NAME edits a text field: ADD "0" shows the name box, and any
        // other value shows the description box. An empty NAME shows the participant picker
        // instead. Example: NAME "Team", ADD "1" shows only etDesc.
        if (!name.equals("")) {
            llName.setVisibility(View.VISIBLE);
            llAddParticipant.setVisibility(View.GONE);
            if (edit.equals("0")) {
                etGroupName.setVisibility(View.VISIBLE);
                etDesc.setVisibility(View.GONE);
            } else {
                etGroupName.setVisibility(View.GONE);
                etDesc.setVisibility(View.VISIBLE);
            }
        } else {
            llName.setVisibility(View.GONE);
            llAddParticipant.setVisibility(View.VISIBLE);
        }

        // The listener is registered before the emit, so a fast reply is not lost. The request
        // payload is just the user id string.
        socket.on("conatctList", conatctList);
        socket.emit("conatctList", user_id);

        ivNext.setOnClickListener(this);
        tvUpdate.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivAddBack.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this instance's listener, so later contact replies no longer reach a
        // finished activity's views and list.
        socket.off("conatctList", conatctList);
    }

    private Emitter.Listener conatctList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks arrive off the main thread. The work is posted to the UI thread
            // because it mutates the adapter's list and notifies the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Expects the first event argument to be a JSONArray; any other type makes
                    // this cast throw.
                    JSONArray jsonArray = (JSONArray) args[0];
                    // Cleared first, so a repeated reply replaces the list instead of appending
                    // duplicates.
                    contactList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Gson maps the object's fields onto ContactData. An element that
                            // fails getJSONObject is skipped by the catch, and the loop continues.
                            ContactData contact = gson.fromJson(jsonObject.toString(), ContactData.class);

                            // contacts already in the group are marked and cannot be picked again
                            for (ContactData contactData : alreadyList) {
                                if (contactData.getUserid().equals(contact.getUserid())) {
                                    contact.setAlreadySelect(true);
                                }
                            }
                            contactList.add(contact);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivNext:
                // Joins the ids of selected contacts with commas and strips the trailing one.
                // Example: ids 7 and 9 selected give "7,9".
                String selectuser = "";
                String oldUser = "";
                int con = 0;
                for (ContactData contactData : contactList) {
                    if (contactData.isSelected()) {
                        con++;
                        selectuser = selectuser + contactData.getUserid() + ",";
                    }
                }
                if (selectuser.endsWith(",")) {
                    selectuser = selectuser.substring(0, selectuser.length() - 1);
                }

                // Builds the existing members' ids the same way, for example "3,5".
                for (ContactData contactData : alreadyList) {
                    oldUser = oldUser + contactData.getUserid() + ",";
                }
                if (oldUser.endsWith(",")) {
                    oldUser = oldUser.substring(0, oldUser.length() - 1);
                }

                // con counts the selected contacts. With none selected, nothing is sent and the
                // user is prompted instead.
                if (con > 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("group_id", dialog_id);
                        // The full membership is new ids, then old ids, then the current user.
                        // Example: "7,9" + "3,5" + user 1 gives "7,9,3,5,1".
                        jsonObject.put("usersid", selectuser + "," + oldUser + "," + user_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("updatedialog", jsonObject);
                    GroupInfoActivity.refresh = 1;
                    ChatActivity.refresh = 1;
                    finish();
                } else {
                    Utils.showDialog(context, "Choose at least one contact");
                }
                break;
            case R.id.tvUpdate:
                // Trimmed, so input made only of whitespace counts as empty in the checks below.
                String groupName = etGroupName.getText().toString().trim();
                desc = etDesc.getText().toString().trim();
                // Only the field for the current mode is validated; the hidden field's content is
                // ignored.
                if (groupName.equals("") && edit.equals("0")) {
                    Utils.showDialog(context, "Please enter group name");
                } else if (desc.equals("") && edit.equals("1")) {
                    Utils.showDialog(context, "Please enter group description");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("group_id", dialog_id);
                        // The payload always has group_id plus at most one of dialog_name or
                        // dialog_desc, chosen by the same ADD value used in onCreate.
                        if (edit.equals("0")) {
                            jsonObject.put("dialog_name", groupName);
                        } else if (edit.equals("1")) {
                            jsonObject.put("dialog_desc", desc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("updatedialog", jsonObject);
                    GroupInfoActivity.refresh = 1;
                    ChatActivity.refresh = 1;
                    finish();
                }
                break;
            // Both back buttons fall through to the same finish, one for each visible section.
            case R.id.ivAddBack:
            case R.id.ivBack:
                finish();
                break;
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // data is captured as final, so the row's click handler toggles this exact ContactData
            // object.
            final ContactData data = contactList.get(position);
            holder.tvName.setText(data.getName());
            holder.ivBack.setVisibility(View.GONE);
            // equals is called on getImage, so every contact needs a non-null image field. Picasso
            // shows the avatar drawable while loading and if the load fails.
            if (!data.getImage().equals("")) {
                Picasso.with(context).load("http://chat.messenger.example:8080/public/uploads/user/small/" + data.getImage()).error(R.drawable.avatar).placeholder(R.drawable.avatar).noFade().into(holder.ivImage);
            }
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes whatever drawable the row currently shows, so the placeholder appears
                    // if the download has not finished.
                    openImage(holder.ivImage.getDrawable());
                }
            });

            // The last row shows view and hides view1; every other row does the reverse.
            if (position == contactList.size() - 1) {
                holder.view1.setVisibility(View.GONE);
                holder.view.setVisibility(View.VISIBLE);
            } else {
                holder.view1.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.GONE);
            }

            // Members keep the layout's own tvAlready text. Blocked non-members get "Unblock to
            // add" instead, and only other rows hide the label.
            if (data.isAlreadySelect()) {
                holder.tvAlready.setVisibility(View.VISIBLE);
            } else {
                if (data.getBlockid() != null) {
                    holder.tvAlready.setText("Unblock to add");
                    holder.tvAlready.setVisibility(View.VISIBLE);
                } else {
                    holder.tvAlready.setVisibility(View.GONE);
                }
            }

            if (data.isSelected()) {
                holder.ivTick.setVisibility(View.VISIBLE);
            } else {
                holder.ivTick.setVisibility(View.GONE);
            }

            // Only rows that are neither members nor blocked respond to taps. Each tap flips
            // isSelected.
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!data.isAlreadySelect() && data.getBlockid() == null) {
                        if (data.isSelected()) {
                            data.setSelected(false);
                        } else {
                            data.setSelected(true);
                        }
                        // Recounts the selections for the header, then redraws just this row so
                        // its tick matches the new state.
                        selectedUser();
                        notifyItemChanged(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivTick, ivBack;
            ImageView ivImage;
            TextView tvName, tvAlready;
            View view1, view;
            LinearLayout ll;

            public ViewHolder(View view) {
                super(view);
                ivTick = (ImageView) view.findViewById(R.id.ivTick);
                ivImage = (ImageView) view.findViewById(R.id.ivImage);
                ivBack = (ImageView) view.findViewById(R.id.ivBack);
                tvName = (TextView) view.findViewById(R.id.tvName);
                tvAlready = (TextView) view.findViewById(R.id.tvAlready);
                view1 = view.findViewById(R.id.view1);
                this.view = view.findViewById(R.id.view);
                ll = (LinearLayout) view.findViewById(R.id.ll);
            }
        }
    }

    /**
     * Counts the selections across the whole contactList on every call. Example: 3 selected shows
     * "3 of 10 selected"; 0 selected restores "Add participants".
     */
    private void selectedUser() {
        int con = 0;
        for (ContactData contactData : contactList) {
            if (contactData.isSelected()) {
                con++;
            }
        }
        if (con > 0) {
            tvParticipants.setText(con + " of 10 selected");
        } else {
            tvParticipants.setText("Add participants");
        }
    }

    private void openImage(Drawable drawable) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // The full display width is read here and later used as the dialog's window width.
        int width = display.getWidth();
        dialog.setContentView(R.layout.dialog_full_image);
        ImageView ivDialogImage = (ImageView) dialog.findViewById(R.id.ivDialogImage);
        ImageView ivDialogBack = (ImageView) dialog.findViewById(R.id.ivBack);
        ivDialogImage.setImageDrawable(drawable);
        ivDialogBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Called after show, so it resizes the window the dialog has already created to full width
        // and match-parent height.
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
