/*
 * Carries one chat message between the server's JSON and the chat screen, with Gson filling fields
 * by their names. The bitmap is marked transient, so Gson neither reads nor writes it.
 */
package com.prironia.model;

import android.graphics.Bitmap;

/**
 * A chat message as the chat server sends it. The field names are the server's JSON keys, read
 * by Gson; the bitmap is kept out of Gson.
 */
public class MessageData {
    private String msg_id;
    private String senderid;
    private String sendername;
    private String receiverid;
    private String group_id;
    private String message;
    private String created;
    private String message_type;
    /**
     * Has a getter but no setter, so only Gson fills it.
     */
    private String localpath;
    /**
     * transient keeps Gson from trying to serialize a Bitmap into the message JSON.
     */
    private transient Bitmap bitmap;

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getSendername() {
        return sendername;
    }

    public void setSendername(String sendername) {
        this.sendername = sendername;
    }

    /**
     * receiverid and group_id can be set but have no getters here.
     */
    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getLocalpath() {
        return localpath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
