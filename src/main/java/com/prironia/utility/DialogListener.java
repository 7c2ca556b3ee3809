package com.prironia.utility;

/**
 * Interface for listening dialog's click.
 */
public interface DialogListener {
    /**
     * Called when the dialog's button is clicked.
     */
    public void onClick();
}
