package com.norberen.messenger.android.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norberen.messenger.android.R;
import com.norberen.messenger.android.preferences.MessengerPreferences;
import com.norberen.messenger.android.util.ViewUtils;

/**
 * Sets, turns off, changes or asks for the passcode, by the "type" extra: 0 set, 1 turn off, 2
 * change (the "message" extra is the first prompt), 3 unlock. Returns RESULT_OK on success. After
 * MAX_TRIES wrong entries the passcode is locked out and the user is signed out; only a
 * successful sign-in clears the lock-out.
 */
public class MessengerPasscodeManageActivity extends Activity {
    public static final int TYPE_SET = 0;
    public static final int TYPE_TURN_OFF = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_UNLOCK = 3;
    private static final int MAX_TRIES = 5;

    private int type;
    // True once the current passcode was entered, or when there is none to enter.
    private boolean checked;
    // The first entry of the new passcode, until it is confirmed.
    private String newPasscode;
    private int failures;
    private TextView message;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_manage);
        message = (TextView) findViewById(R.id.passcode_message);
        input = (EditText) findViewById(R.id.passcode_input);
        type = getIntent().getIntExtra("type", TYPE_SET);
        checked = type == TYPE_SET;
        String prompt = getIntent().getStringExtra("message");
        message.setText(prompt != null ? prompt
                : getString(checked ? R.string.enter_new_passcode : R.string.enter_passcode));
        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntered(input.getText().toString());
            }
        });
    }

    private void onEntered(String value) {
        input.setText("");
        if (!checked) {
            if (!value.equals(MessengerPreferences.getPasscode(this))) {
                if (++failures >= MAX_TRIES) {
                    lockOut();
                } else {
                    message.setText(R.string.wrong_passcode);
                }
            } else if (type == TYPE_CHANGE) {
                checked = true;
                message.setText(R.string.enter_new_passcode);
            } else {
                if (type == TYPE_TURN_OFF) {
                    MessengerPreferences.clearPasscode(this);
                }
                done();
            }
        } else if (newPasscode == null) {
            if (!TextUtils.isEmpty(value)) {
                newPasscode = value;
                message.setText(R.string.confirm_passcode);
            }
        } else if (newPasscode.equals(value)) {
            MessengerPreferences.savePasscode(this, value);
            done();
        } else {
            newPasscode = null;
            message.setText(R.string.passcodes_differ);
        }
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }

    private void lockOut() {
        MessengerPreferences.setPasscodeLockedOut(this, true);
        ViewUtils.signOut(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The lock screen cannot be dismissed; back leaves the app instead.
        if (type == TYPE_UNLOCK) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
