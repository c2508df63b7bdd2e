/*
 * Shows modal error dialogs and reads the display size from the context's resources.
 */
package com.evrafen.celreport.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog and screen helpers.
 */
public class UiUtils {

    /**
     * Shows the message with an OK button. The listener, which may be null, runs on OK.
     */
    public static void showDialogWithError(Context context, String message,
            DialogInterface.OnClickListener onClickOk) {
        // The context must be able to show a window, such as an activity. Because the dialog is
        // not cancelable, neither the back key nor a tap outside dismisses it, so OK is the only
        // way out; a null listener just closes it.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onClickOk)
                .show();
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidthSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeightSize(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
