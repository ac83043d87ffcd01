/*
 * Static helpers that build AlertDialogs. The resource-id and HTML overloads turn their ids into
 * text and pass it to the two-listener displayMessageBox, which builds, shows and returns a dialog
 * that cannot be cancelled. displayErrorBoxAndFinish closes the activity once its OK button is
 * pressed. createRetryMessageBox inflates one of three layouts, chosen by which listeners are
 * non-null, and returns the dialog without showing it, so the caller must call show().
 */
package fr.norvodor.sdk.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.norvodor.cpcframework.cpcutils.R;
import fr.norvodor.sdk.utils.ui.progress.RingProgressDialog;

public class MessageBox {

    static public Dialog displayMessageBox(Context ctx, CharSequence title, CharSequence message, DialogInterface.OnClickListener onPListener,
                                           DialogInterface.OnClickListener onNListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);

        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        // A null positive listener is swapped for one that does nothing, so the OK button still
        // appears and only dismisses the dialog.
        if (onPListener == null) {
            onPListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }
        dlgAlert.setPositiveButton(R.string.dlg_positive, onPListener);
        // The negative button is added only when a listener is given, so passing null gives a
        // dialog with a single button.
        if (onNListener != null) {
            dlgAlert.setNegativeButton(R.string.dlg_negative, onNListener);
        }
        // With cancelable off, the back key and touches outside the dialog do not close it, so the
        // user has to press a button.
        dlgAlert.setCancelable(false);

        // create alert dialog
        Dialog dialog = dlgAlert.create();

        // show it
        try {
            // show() can throw, for example when the context is an activity that has already
            // finished. The exception is logged and the dialog is still returned, even though it
            // is not on screen.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    static public Dialog displayMessageBox(Context ctx, CharSequence title, CharSequence message,
                                           DialogInterface.OnClickListener onPListener) {
        return displayMessageBox(ctx, title, message, onPListener, null);
    }

    static public Dialog displayMessageBox(Context ctx, int titleId, int messageId,
                                           DialogInterface.OnClickListener onPListener) {
        // getString throws Resources.NotFoundException if either id is not a string resource.
        return displayMessageBox(ctx, ctx.getString(titleId), ctx.getString(messageId), onPListener);
    }

    static public Dialog displayMessageBox(Context ctx, int titleId, int messageId,
                                           DialogInterface.OnClickListener onPListener, DialogInterface.OnClickListener onNListener) {
        return displayMessageBox(ctx, ctx.getString(titleId), ctx.getString(messageId), onPListener, onNListener);
    }

    static public Dialog displayMessageBox(Context ctx, int titleId, int messageId) {
        return displayMessageBox(ctx, ctx.getString(titleId), ctx.getString(messageId), null);
    }

    /**
     * UiHandler runs the block right away on the UI thread and otherwise posts it to the main
     * looper. No dialog is returned, so the caller cannot dismiss it.
     */
    static public void displayMessageBoxOnUiThread(final Context ctx, final int titleId, final int messageId) {
        new UiHandler().runOnUiThread(new Runnable() {
            public void run() {
                displayMessageBox(ctx, ctx.getString(titleId), ctx.getString(messageId), null);
            }
        });
    }

    static public Dialog displayMessageBoxFromHtml(Context ctx, int titleId, int messageId,
                                                   DialogInterface.OnClickListener onPListener) {
        // Html.fromHtml turns markup in the resource text into styled text before the plain
        // overloads handle it.
        return displayMessageBox(ctx, android.text.Html.fromHtml(ctx.getString(titleId)), android.text.Html.fromHtml(ctx
                .getString(messageId)), onPListener);
    }

    static public Dialog displayMessageBoxFromHtml(Context ctx, int titleId, int messageId,
                                                   DialogInterface.OnClickListener onPListener, DialogInterface.OnClickListener onNListener) {
        return displayMessageBox(ctx, android.text.Html.fromHtml(ctx.getString(titleId)), android.text.Html.fromHtml(ctx
                .getString(messageId)), onPListener, onNListener);
    }

    static public Dialog displayMessageBoxFromHtml(Context ctx, int titleId, int messageId) {
        return displayMessageBox(ctx, android.text.Html.fromHtml(ctx.getString(titleId)), android.text.Html.fromHtml(ctx
                .getString(messageId)), null);
    }

    /**
     * The title is the fixed word "Error". Unlike displayMessageBox, an exception from show() is
     * not caught here and reaches the caller.
     */
    static public Dialog displayErrorBoxAndFinish(final Activity act, CharSequence message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(act);

        dlgAlert.setMessage(message);
        dlgAlert.setTitle("Error");
        // Pressing OK finishes the activity that was passed in, so this dialog should only be used
        // where leaving the screen is the intended result.
        dlgAlert.setPositiveButton(R.string.dlg_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                act.finish();
            }
        });
        dlgAlert.setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = dlgAlert.create();

        // show it
        alertDialog.show();
        return alertDialog;
    }

    static public Dialog displayErrorBoxAndFinish(final Activity act, int resId) {
        return displayErrorBoxAndFinish(act, act.getString(resId));
    }

    @Deprecated
    static public Dialog displayRetryMessageBox(
            Context ctx,
            CharSequence title,
            CharSequence message,
            View.OnClickListener onContinue,
            View.OnClickListener onStop,
            View.OnClickListener onRetry
    ) {
        // Returns the same unshown dialog as createRetryMessageBox, so callers must still call
        // show() themselves.
        return createRetryMessageBox(ctx, title, message, onContinue, onStop, onRetry);
    }

    static public Dialog createRetryMessageBox(
            Context ctx,
            CharSequence title,
            CharSequence message,
            View.OnClickListener onContinue,
            View.OnClickListener onStop,
            View.OnClickListener onRetry
    ) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view;

        // Layout choice: no continue listener gives dialog_retry_2; continue without retry gives
        // dialog_continue; continue with retry gives dialog_retry. Each of these layouts must
        // contain alert_btn_cancel and alert_message, because both are looked up every time.
        if (onContinue == null) {
            view = inflater.inflate(R.layout.dialog_retry_2, null);
        } else {
            if (onRetry == null) {
                view = inflater.inflate(R.layout.dialog_continue, null);
            } else {
                view = inflater.inflate(R.layout.dialog_retry, null);
            }
        }

        Button cancelButton = (Button) view.findViewById(R.id.alert_btn_cancel);
        // The cancel button is always present. Without an onStop listener it stays visible but is
        // disabled.
        if (onStop != null) {
            cancelButton.setEnabled(true);
            cancelButton.setOnClickListener(onStop);
        } else {
            cancelButton.setEnabled(false);
            cancelButton.setOnClickListener(null);
        }
        // These are plain buttons in a custom view, not dialog buttons, so clicking them does not
        // dismiss the dialog. The listeners passed in must dismiss it themselves.
        if (onRetry != null) {
            Button redoButton = (Button) view.findViewById(R.id.alert_btn_redo);
            redoButton.setEnabled(true);
            redoButton.setOnClickListener(onRetry);
        }
        if (onContinue != null) {
            Button okButton = (Button) view.findViewById(R.id.alert_btn_ok);
            okButton.setEnabled(true);
            okButton.setOnClickListener(onContinue);
        }

        TextView messageView = (TextView) view.findViewById(R.id.alert_message);
        messageView.setText(message);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);
        dlgAlert.setTitle(title);
        dlgAlert.setView(view);
        dlgAlert.setCancelable(false);
        return dlgAlert.create();
    }

    /**
     * The message and the max value are passed straight to RingProgressDialog.
     */
    static public RingProgressDialog createProgressBox(Context ctx, CharSequence msg, int max) {
        return new RingProgressDialog(ctx, msg, max);
    }
}
