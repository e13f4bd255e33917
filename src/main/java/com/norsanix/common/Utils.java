package com.norsanix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog and parsing helpers. Each dialog has one button, which closes it.
 */
public class Utils {

    public static boolean isNull(String text) {
        return AppProperties.isNull(text);
    }

    public static void openPopupWithTitle(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public static void openErrorDialogWithTitle(Context context, String title, String message, String button) {
        openPopupWithTitle(context, title, message, button);
    }

    /** The same dialog with an "OK" button. */
    public static void openErrorDialogWithTitle(Context context, String title, String message) {
        openPopupWithTitle(context, title, message, "OK");
    }

    /** Parses the text with the pattern; null when the text does not parse. */
    public static Date parseEventDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
