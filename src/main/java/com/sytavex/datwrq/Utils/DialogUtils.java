package com.sytavex.datwrq.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class DialogUtils {

    /**
     * Returns the dialog without showing it: the post screens build it when a row is bound and
     * show it only when the share starts.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * A builder holding the inflated view; the caller creates the dialog, sets its background and
     * cancelable flag, and shows it.
     */
    public static AlertDialog.Builder CustomAlertDialog(View view, Context context) {
        return new AlertDialog.Builder(context).setView(view);
    }
}
