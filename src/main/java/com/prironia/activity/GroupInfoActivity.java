/*
 * Shows a group's details in two socket round trips. onCreate emits "getdialogdetail" with the
 * group id from the "ID" extra. The "dialogdetail" answer fills the name and description and then
 * asks "getgroupusers" for the ids in the dialog's user_id field. The "getgroupusers" answer fills
 * contactList and the members text. mSocket must be set before this screen starts; both listeners
 * go on before the first emit and come off in onDestroy. Edit taps pass the name, description and
 * contactList on to EditDialogActivity, and the static refresh flag, when 1, makes onResume fetch
 * the details again.
 */
package com.prironia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prironia.R;
import com.prironia.model.ContactData;
import com.prironia.model.DialogData;
import com.prironia.utility.Preference;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a group's name, description and members, and opens EditDialogActivity to rename the
 * group, change its description or add members.
 */
public class GroupInfoActivity extends Activity implements View.OnClickListener {
    /**
     * The open chat's socket, assigned before this activity starts.
     */
    public static Socket mSocket;
    /**
     * When 1, the next onResume reloads the details; onResume sets it back to 0, so each flag
     * causes one reload.
     */
    public static int refresh;
    Context context;
    /**
     * name and desc keep the last values from the server; they are what the edit screen receives.
     */
    String group_id = "", user_id = "", name = "", desc = "";
    ImageView ivBack, ivEditName, ivEditDesc;
    TextView tvGroupName, tvDesc, tvMembers, tvAddParticipants;
    /**
     * Members from the last getgroupusers answer, passed to EditDialogActivity under "LIST".
     */
    ArrayList<ContactData> contactList = new ArrayList<>();
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        context = this;
        user_id = Preference.getInstance(context).getString("user_id");
        group_id = getIntent().getStringExtra("ID");
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivEditName = (ImageView) findViewById(R.id.ivEditName);
        ivEditDesc = (ImageView) findViewById(R.id.ivEditDesc);
        tvGroupName = (TextView) findViewById(R.id.tvGroupName);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvMembers = (TextView) findViewById(R.id.tvMembers);
        tvAddParticipants = (TextView) findViewById(R.id.tvAddParticipants);
        ivBack.setOnClickListener(this);
        ivEditName.setOnClickListener(this);
        ivEditDesc.setOnClickListener(this);
        tvAddParticipants.setOnClickListener(this);

        mSocket.on("dialogdetail", dialogdetail);
        mSocket.on("getgroupusers", getGroupUsers);
        // Only the detail request goes out here; the member request follows from its answer.
        mSocket.emit("getdialogdetail", group_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already sent the first request, so this reloads only when flagged.
        if (refresh == 1) {
            refresh = 0;
            mSocket.emit("getdialogdetail", group_id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mSocket is static and outlives this screen, so both listeners must come off here or they
        // keep handling answers for a finished activity.
        mSocket.off("dialogdetail", dialogdetail);
        mSocket.off("getgroupusers", getGroupUsers);
    }

    private Emitter.Listener dialogdetail = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parsing args[0].toString() accepts both a JSONObject and a JSON string.
                    DialogData dialogData = gson.fromJson(args[0].toString(), DialogData.class);
                    name = dialogData.getDialog_name();
                    desc = dialogData.getDialog_desc();
                    tvGroupName.setText(name);
                    tvDesc.setText(desc);
                    JSONObject obj = new JSONObject();
                    try {
                        // userids is the dialog's user_id field as the server sent it, a list of
                        // ids such as "2,3"; userid is the signed-in user.
                        obj.put("userids", dialogData.getUser_id());
                        obj.put("userid", user_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each detail answer triggers exactly one member request.
                    mSocket.emit("getgroupusers", obj);
                }
            });
        }
    };

    private Emitter.Listener getGroupUsers = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray jsonArray = (JSONArray) args[0];
                    // Cleared per answer so a reload replaces the members rather than appending to
                    // them.
                    contactList.clear();
                    String members = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            ContactData data = gson.fromJson(jsonArray.getJSONObject(i).toString(), ContactData.class);
                            contactList.add(data);
                            // Each name is followed by a newline, and trim drops the last one: bob
                            // and carol give "bob\ncarol".
                            members = members + data.getName() + "\n";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    tvMembers.setText(members.trim());
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivEditName:
                // The ADD extra tells the edit screen which button led there: "0" for the name,
                // "1" for the description, "" for adding members.
                editDialog(name, "0");
                break;
            case R.id.ivEditDesc:
                editDialog(name, "1");
                break;
            case R.id.tvAddParticipants:
                editDialog("", "");
                break;
        }
    }

    private void editDialog(String dialogName, String add) {
        // The edit screen receives the socket through its static field, which must be set before
        // it starts.
        EditDialogActivity.socket = mSocket;
        startActivity(new Intent(context, EditDialogActivity.class)
                .putExtra("NAME", dialogName)
                .putExtra("ID", group_id)
                .putExtra("ADD", add)
                .putExtra("DESC", desc)
                .putExtra("LIST", contactList));
    }
}
