/*
 * Joins the chat server as one user, and optionally one group, by putting both in the connection
 * query. It records every payload of the events named at construction, and lets a test emit JSON
 * or plain-text events. The constructor returns only once the socket has connected; close
 * disconnects it.
 */
package com.prironia;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The other user of a test: a socket.io client of the test's own that records what the chat
 * server sends it.
 */
public class Peer {
    private final Socket socket;
    /**
     * Socket callbacks run on the client's own threads while the test polls from its thread, hence
     * the concurrent map and copy-on-write lists.
     */
    private final Map<String, List<Object[]>> received = new ConcurrentHashMap<>();

    public Peer(String userId, String groupId, String... events) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // forceNew gives this Peer its own connection instead of sharing one with other clients to
        // the same server.
        options.forceNew = true;
        // When groupId is null, the group parameter is left out.
        options.query = "userid=" + userId + (groupId == null ? "" : "&group_id=" + groupId);
        socket = IO.socket("http://chat.example:3030/", options);
        for (String event : events) {
            List<Object[]> list = new CopyOnWriteArrayList<>();
            received.put(event, list);
            // Each event's arguments array is stored whole, in the order it arrived.
            socket.on(event, list::add);
        }
        socket.connect();
        Phone.waitFor("the other user's connection", socket::connected);
    }

    public List<Object[]> got(String event) {
        // Returns null for an event that was not named at construction.
        return received.get(event);
    }

    public void emit(String event, String json) throws JSONException {
        socket.emit(event, new JSONObject(json));
    }

    public void emitText(String event, String value) {
        socket.emit(event, value);
    }

    public void close() {
        socket.disconnect();
    }
}
