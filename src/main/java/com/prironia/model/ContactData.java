package com.prironia.model;

import java.io.Serializable;

/**
 * A contact from the chat server. The field names are the server's JSON keys, read by Gson;
 * alreadySelect and selected are set on this side only, by the group editing screen.
 */
public class ContactData implements Serializable {
    /**
     * userid is the key the server uses for the user's id.
     */
    private String userid;
    private String name;
    private String image;
    private String blockid;
    /**
     * Both flags are false unless set. Because the class is Serializable, they travel with the
     * contact in an Intent extra.
     */
    private boolean alreadySelect;
    private boolean selected;

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getBlockid() {
        return blockid;
    }

    public boolean isAlreadySelect() {
        return alreadySelect;
    }

    public void setAlreadySelect(boolean alreadySelect) {
        this.alreadySelect = alreadySelect;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
