/*
 * Opens one socket.io connection for the user id stored in preferences and publishes it in the
 * static mSocket that other screens use. The connection is new on every start, retries up to 3
 * times and carries the id as the query "userid=<id>". The inbox fragment is added only on a fresh
 * start; after re-creation the fragment manager restores it.
 */
package com.prironia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.prironia.R;
import com.prironia.fragment.InboxFragment;
import com.prironia.utility.Preference;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * The launcher: connects the signed-in user's socket to the chat server and shows the inbox.
 */
public class HomeActivity extends Activity {
    public static Socket mSocket;
    public static int refresh;
    String user_id;
    /**
     * This instance's own socket, so onDestroy disconnects the one it opened even if mSocket has
     * since been replaced.
     */
    Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        user_id = Preference.getInstance(this).getString("user_id");
        connectSocket();

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.flContainer, InboxFragment.newInstance()).commit();
        }
    }

    private void connectSocket() {
        IO.Options options = new IO.Options();
        options.query = "userid=" + user_id;
        options.forceNew = true;
        options.reconnection = true;
        options.reconnectionAttempts = 3;
        try {
            mSocket = IO.socket("http://chat-server.example:3030/", options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        socket = mSocket;
        mSocket.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        socket.disconnect();
    }
}
