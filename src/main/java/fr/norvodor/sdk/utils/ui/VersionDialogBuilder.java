/*
 * AlertDialog builder that inflates a version layout, fills its version and description text
 * views, and adds an OK button that only dismisses. The caller still calls create() or show().
 */
package fr.norvodor.sdk.utils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import fr.norvodor.cpcframework.cpcutils.R;

public class VersionDialogBuilder extends AlertDialog.Builder {

    /**
     * A listener that does nothing, so OK just closes the dialog.
     */
    private final DialogInterface.OnClickListener defaultClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    public VersionDialogBuilder(Context context, String desc, String version) {
        super(context);
        View v = View.inflate(context, R.layout.layout_version, null);
        TextView tv = (TextView) v.findViewById(R.id.tvVersionValue);
        tv.setText(version);
        tv = (TextView) v.findViewById(R.id.tvDescription);
        tv.setText(desc);
        setView(v);
        // Unlike the MessageBox dialogs, this one can be closed with back or an outside touch.
        setCancelable(true);
        setPositiveButton(R.string.dlg_positive, defaultClick);
    }
}
