/*
 * Holds one dialog as Gson fills it from the server's JSON. Every field is a String, including
 * type, readcount and lastmsg_date, so callers compare and parse text. Being Serializable, it can
 * travel as an intent extra, as AddParticipantsActivity does with an empty instance. Only typing
 * and type_name have setters; the other fields are read-only once Gson has filled them.
 */
package com.prironia.model;

import java.io.Serializable;

/**
 * A dialog (a one-to-one chat, type "0", or a group, type "1") as the chat server sends it.
 * The field names are the server's JSON keys, read by Gson; typing and type_name are set on
 * this side only, by the inbox.
 */
public class DialogData implements Serializable {
    private String group_id;
    private String type;
    private String dialog_name;
    private String dialog_desc;
    private String dialog_image;
    /**
     * The members' ids as one string, such as "2,3"; GroupInfoActivity sends it as "userids" to
     * fetch the members.
     */
    private String user_id;
    private String sender_id;
    private String sender_name;
    private String sender_image;
    private String sender_lastseen;
    private String receiver_id;
    private String receiver_name;
    private String receiver_image;
    private String receiver_lastseen;
    private String blockid;
    private String blk_userid;
    private String message;
    private String lastmsg_date;
    private String readcount;
    /**
     * Not set by the server; a value written here is lost whenever the dialog is parsed again.
     */
    private String typing;
    private String type_name;

    public String getGroup_id() {
        return group_id;
    }

    public String getType() {
        return type;
    }

    public String getDialog_name() {
        return dialog_name;
    }

    public String getDialog_desc() {
        return dialog_desc;
    }

    public String getDialog_image() {
        return dialog_image;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getSender_id() {
        return sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public String getSender_image() {
        return sender_image;
    }

    public String getSender_lastseen() {
        return sender_lastseen;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public String getReceiver_image() {
        return receiver_image;
    }

    public String getReceiver_lastseen() {
        return receiver_lastseen;
    }

    public String getBlockid() {
        return blockid;
    }

    public String getBlk_userid() {
        return blk_userid;
    }

    public String getMessage() {
        return message;
    }

    public String getLastmsg_date() {
        return lastmsg_date;
    }

    public String getReadcount() {
        return readcount;
    }

    public String getTyping() {
        return typing;
    }

    public void setTyping(String typing) {
        this.typing = typing;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }
}
