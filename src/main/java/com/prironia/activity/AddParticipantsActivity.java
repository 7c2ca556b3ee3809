/*
 * Shows the signed-in user's contacts, fetched over the socket HomeActivity opened, and starts a
 * chat with the contact tapped. onCreate registers the "conatctList" listener before it emits the
 * request with the stored user id. The listener runs off the main thread, so it moves to the UI
 * thread, rebuilds contactList from the JSON array and tells the adapter to redraw. The adapter
 * reads the same contactList, which is only changed on the UI thread. onDestroy takes the listener
 * off the shared socket.
 */
package com.prironia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prironia.R;
import com.prironia.model.ContactData;
import com.prironia.model.DialogData;
import com.prironia.utility.Preference;
import com.squareup.picasso.Picasso;

import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the contacts to start a chat with; a tap opens a new chat with that contact.
 */
public class AddParticipantsActivity extends Activity implements View.OnClickListener {
    Context context;
    /**
     * Read from Preference in onCreate and sent as the request's only argument.
     */
    String user_id = "";
    ImageView ivBack;
    RecyclerView rvContacts;
    /**
     * Rows drawn by contactAdapter; replaced whole on each server answer.
     */
    ArrayList<ContactData> contactList = new ArrayList<>();
    ContactAdapter contactAdapter = new ContactAdapter();
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_participants);
        context = this;
        user_id = Preference.getInstance(context).getString("user_id");
        ivBack = (ImageView) findViewById(R.id.ivBack);
        rvContacts = (RecyclerView) findViewById(R.id.rvContacts);
        rvContacts.setLayoutManager(new LinearLayoutManager(context));
        rvContacts.setAdapter(contactAdapter);
        ivBack.setOnClickListener(this);

        // Listening before emitting means the reply to this request cannot arrive unheard.
        HomeActivity.mSocket.on("conatctList", conatctList);
        HomeActivity.mSocket.emit("conatctList", user_id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket is a static field of HomeActivity and outlives this screen; without this, the
        // listener would stay registered and keep handling answers for a finished activity.
        HomeActivity.mSocket.off("conatctList", conatctList);
    }

    /**
     * socket.io calls this with args[0] as a JSON array of contact objects; the cast assumes that
     * shape.
     */
    private Emitter.Listener conatctList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray jsonArray = (JSONArray) args[0];
                    // Clearing first makes each answer replace the list rather than extend it: an
                    // answer of 2 contacts after an earlier one of 5 leaves 2 rows, not 7.
                    contactList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            contactList.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), ContactData.class));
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
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Captured as final so this row's click listener, set anew on each bind, opens the
            // contact bound here.
            final ContactData data = contactList.get(position);
            holder.tvName.setText(data.getName());
            // An empty image name skips loading, and the view keeps whatever image it already
            // holds.
            if (!data.getImage().equals("")) {
                // The default avatar shows while loading and again if loading fails; noFade swaps
                // the image in without animation.
                Picasso.with(context).load("http://chat.messenger.example:8080/public/uploads/user/small/" + data.getImage()).error(R.drawable.avatar).placeholder(R.drawable.avatar).noFade().into(holder.ivImage);
            }
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The DialogData sent along is a new instance with every field null. This
                    // screen then finishes, so leaving the chat does not return to the contact
                    // list.
                    startActivity(new Intent(context, ChatActivity.class)
                            .putExtra("Contact", data)
                            .putExtra("DATA", new DialogData()));
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;
            LinearLayout ll;

            public ViewHolder(View view) {
                super(view);
                ivImage = (ImageView) view.findViewById(R.id.ivImage);
                tvName = (TextView) view.findViewById(R.id.tvName);
                ll = (LinearLayout) view.findViewById(R.id.ll);
            }
        }
    }
}
