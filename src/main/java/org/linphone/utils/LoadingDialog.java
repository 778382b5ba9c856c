/*
 * Builds non-cancelable progress dialogs on an Activity and hides them again; each show method
 * returns null when the context is not a live Activity or when show() throws. That null can be
 * passed straight to dismiss, which ignores it, so callers can keep one nullable field and always
 * call dismiss.
 */
package org.linphone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.v2.africallshop.R;

/**
 * Consistent loading UI built with {@link MaterialAlertDialogBuilder}.
 */
public final class LoadingDialog {

    private LoadingDialog() {
    }

    /**
     * Shows a centered progress indicator with optional message below.
     */
    public static AlertDialog show(Context context, String message) {
        // Only an Activity has a window the dialog can attach to, so any other context yields null
        // instead of a dialog.
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        // Inflated with no parent because setView attaches it; the message row is shown only for a
        // non-empty message, so null and "" both leave just the progress indicator.
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView messageView = content.findViewById(R.id.loading_message);
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // Not cancelable, so back presses and outside taps leave it up; the caller must call
        // dismiss when the work ends.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(content)
                .setCancelable(false)
                .create();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("LoadingDialog", "Exception caught", e);
            return null;
        }
        return dialog;
    }

    /**
     * Fullscreen semi-transparent loading overlay using {@code progress_dialog.xml}.
     */
    public static AlertDialog showFullscreen(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        View content = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(content)
                .setCancelable(false)
                .create();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("LoadingDialog", "Exception caught", e);
            return null;
        }
        // Applied after show() and skipped when there is no window; an alpha of 200 out of 255
        // leaves the colorE overlay about 78 percent opaque.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ColorDrawable cd = new ColorDrawable(ContextCompat.getColor(context, R.color.colorE));
            cd.setAlpha(200);
            dialog.getWindow().setBackgroundDrawable(cd);
        }
        return dialog;
    }

    /** Dismisses safely if still attached; no-op if null or already dismissed. */
    public static void dismiss(AlertDialog dialog) {
        // Skipping dialogs that are not showing makes repeated dismiss calls harmless; an
        // exception from dismiss is logged, not rethrown.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.w("LoadingDialog", "Exception caught", e);
        }
    }
}
