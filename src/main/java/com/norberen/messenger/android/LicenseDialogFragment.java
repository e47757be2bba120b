/*
 * Shows a non-cancellable license dialog until the user accepts, and remembers acceptance in
 * shared preferences. showLicenseIfNeeded is the entry point. It requires the activity to
 * implement AcceptListener, reads the stored flag, and then either calls onAccept at once or
 * replaces any showing license fragment with a new one. onCreateDialog builds the dialog from a
 * custom frame layout and loads the text from a raw resource. Decline dismisses the dialog and
 * calls onDecline. Accept dismisses it, writes the flag and then calls onAccept. The check and the
 * accept handler must use the same preference file and key.
 */
package com.norberen.messenger.android;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norberen.messenger.android.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class which displays the EULA license dialog.
 */
public class LicenseDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity. onCreateDialog casts getActivity() to this type, so any
     * host that shows the fragment must implement it.
     */
    public interface AcceptListener {
        public void onAccept();

        public void onDecline();
    }

    /**
     * Create the Dialog.
     *
     * @param context The Context in which your Dialog will run.
     * @return The Dialog which you will be displaying.
     */
    private Dialog createEulaDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // requestFeature must run before any content is set on the window, which is why it comes
        // before setContentView in onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return dialog;
    }

    /**
     * Show the license dialog unless the license has already been accepted.
     *
     * @param activity An Activity that implements {@link AcceptListener}.
     */
    public static void showLicenseIfNeeded(android.support.v7.app.AppCompatActivity activity) {
        // Fails before anything is shown, so a wrong host is caught at the call site and not later
        // inside onCreateDialog.
        if (!(activity instanceof AcceptListener)) {
            throw new IllegalStateException(
                    "Activity calling this must be an AcceptListener");
        }

        // Mode 0 is Context.MODE_PRIVATE. This file and key are the same ones the accept button
        // writes.
        SharedPreferences prefs = activity.getSharedPreferences("eula_prefs",
                0);
        // A missing key reads as false, so on first run the license is shown.
        if (prefs.getBoolean("eula_key", false) == false) {
            reshowLicense(activity);
        } else {
            ((AcceptListener) activity).onAccept();
        }
    }

    /**
     * Dismiss the license dialog if it is already showing.
     */
    private static void dismissLicense(android.support.v7.app.AppCompatActivity activity) {
        LicenseDialogFragment licenseFrag = (LicenseDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("LicenseFrag");
        // Skips a fragment that is already being removed, so dismiss is not requested twice.
        if (licenseFrag != null && !licenseFrag.isRemoving()) {
            licenseFrag.dismiss();
        }
    }

    /**
     * Show a new license dialog.
     */
    private static void displayLicense(android.support.v7.app.AppCompatActivity activity) {
        LicenseDialogFragment licenseFrag = new LicenseDialogFragment();
        licenseFrag.setCancelable(false);
        // The tag must match the one dismissLicense looks up, or an old dialog would never be
        // found and replaced.
        licenseFrag.show(activity.getSupportFragmentManager(), "LicenseFrag");
    }

    /**
     * Dismiss any showing license dialog and show a new one.
     */
    private static void reshowLicense(android.support.v7.app.AppCompatActivity activity) {
        // Any showing copy is dismissed before a new one is added under the same tag.
        dismissLicense(activity);
        displayLicense(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstnaceState) {
        final Context context = getActivity();
        final Dialog dialog = createEulaDialog(context);

        // Use the custom EULA layout with the dialog function buttons.
        ViewGroup mainView = new DialogFrameLayout(context, null);

        // Inflate the content EULA into the frame_content.
        FrameLayout frameContent = (FrameLayout) mainView
                .findViewById(R.id.dialogContentView);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.eula_dialog, null);
        assert content != null;
        frameContent.addView(content);

        dialog.setContentView(mainView);

        // Name the dialog.
        TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
        Resources r = context.getResources();
        String name = r.getString(R.string.license_agreement);
        title.setText(name);

        // Put the license text into the License text View.
        TextView eulaText = (TextView) dialog.findViewById(R.id.eulaText);
        // Stays empty if the read fails or returns no bytes, so the dialog then shows blank text
        // and not an error.
        String license = "";
        InputStream licenseStream = null;
        try {
            licenseStream = context.getResources().openRawResource(R.raw.license);
            // The buffer is sized by available() and filled by one read call.
            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            byte[] buffer = new byte[licenseStream.available()];
            if (licenseStream.read(buffer) > 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(buffer);
                bos.close();
                license = bos.toString();
            }
        } catch (IOException e) {
            Log.e("LicenseDialog", "Failed to read license.", e);
        } finally {
            // Runs on both the success and the exception path.
            ViewUtils.closeQuietly(licenseStream);
        }
        eulaText.setText(license); // Load it up.

        // Captured once here and reused by both click handlers.
        final AcceptListener listener = (AcceptListener) getActivity();

        Button negativeButton = (Button) dialog
                .findViewById(R.id.negativeButton);
        negativeButton.setText(R.string.license_decline);
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closing.
                dialog.dismiss();
                listener.onDecline();
            }
        });
        Button positiveButton = (Button) dialog
                .findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.license_accept);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Remember that the license was accepted.
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "eula_prefs", 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("eula_key", true);
                // commit() writes synchronously, so the flag is persisted before onAccept runs.
                editor.commit();
                listener.onAccept();
            }
        });

        // With both the dialog and the fragment non-cancellable, the two buttons are the only way
        // to close it.
        dialog.setCancelable(false);

        return dialog;
    }
}
