package com.prironia.utility;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alerts that show a message with an OK button.
 */
public class Utils {

    public static void showDialog(Context context, String message) {
        // The OK button has no listener, so it only dismisses the alert.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows a message that the server sent back.
     */
    public static void dialog(Context context, String message) {
        // dialog and getErrors show the same alert; they differ only in what the caller passes.
        showDialog(context, message);
    }

    /**
     * Shows a request's failure.
     */
    public static void getErrors(Context context, String error) {
        showDialog(context, error);
    }
}
