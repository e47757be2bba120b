/*
 * Lists the user's custom statuses and runs adds and edits against the messenger service. The add
 * button and the menu item open StatusEditActivity with a blank status under request code 5.
 * Results for request code 4 carry an original and an edited status. onActivityResult turns a
 * result with code 1 into an action that adds or updates a status. If the service is not bound
 * yet, the action is queued in pendingActions and run by onServiceReady after the list is
 * refreshed. The callbacks show the outcome in a toast and, on success, reload the list from the
 * service.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norberen.messenger.android.service.CustomStatusData;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusWindowActivity extends DialogActivity {
    /**
     * Filled by onActivityResult while the service is unbound and drained by onServiceReady.
     */
    List<ActionCallback> pendingActions;

    /**
     * The activity is looked up through the callback fragment when the result arrives, so it may
     * be null by then.
     */
    private static class EditStatusCallback extends FragmentCallback<Void> {
        private PresenceStatus status;

        public EditStatusCallback(PresenceStatus status, RetainedFragment callbackHandler) {
            super(callbackHandler);
            this.status = status;
        }

        @Override
        public void onError(int errorCode, Throwable cause) {
            MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();
            // No toast is shown when the activity is gone or cannot show dialogs, and the result
            // is then dropped.
            if (activity != null && activity.isSafeToShowDialogs()) {
                // The error code is shown in hex with a 0x prefix, so 4097 appears as 0x1001.
                Toast.makeText(activity
                        , String.format(activity.getResources()
                                .getString(R.string.error_editing_status), String
                                .format("%#x", errorCode))
                        , Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(Void params) {
            MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();
            if (activity != null && activity.isSafeToShowDialogs()) {
                Toast.makeText(activity
                        , String.format(activity.getResources()
                                .getString(R.string.editing_status), status.getName())
                        , Toast.LENGTH_SHORT).show();

                // Reloads the list from the service so that the edited status appears; a missing
                // fragment is skipped.
                StatusWindowFragment statusFrag = (StatusWindowFragment) activity
                        .getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
                if (statusFrag != null) {
                    statusFrag.setStatuses(activity.getMessengerService().getCustomStatuses());
                }
            }
        }
    }

    /**
     * Follows the same flow as EditStatusCallback, using the messages for adding.
     */
    private static class AddStatusCallback extends FragmentCallback<Void> {
        private PresenceStatus status;

        public AddStatusCallback(PresenceStatus status, RetainedFragment callbackHandler) {
            super(callbackHandler);
            this.status = status;
        }

        @Override
        public void onError(int errorCode, Throwable cause) {
            MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();
            if (activity != null && activity.isSafeToShowDialogs()) {
                Toast.makeText(activity
                        , String.format(activity.getResources()
                    .getString(R.string.error_adding_status), String
                                .format("%#x", errorCode))
                        , Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(Void param) {
            MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();
            if (activity != null && activity.isSafeToShowDialogs()) {
                Toast.makeText(activity
                        , String.format(activity.getResources()
                                .getString(R.string.adding_status), status.getName())
                        , Toast.LENGTH_SHORT).show();

                StatusWindowFragment statusFrag = (StatusWindowFragment) activity
                        .getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
                if (statusFrag != null) {
                    statusFrag.setStatuses(activity.getMessengerService().getCustomStatuses());
                }
            }
        }
    }

    private void addStatus(PresenceStatus status) {
        // Reached only through the actions built in onActivityResult, which run once the service
        // is bound.
        getMessengerService().addCustomStatus(status, new AddStatusCallback(status, getCallbackHandler()));

    }

    private void editStatus(PresenceStatus originalStatus, PresenceStatus updatedStatus) {
        getMessengerService().updateCustomStatus(originalStatus, updatedStatus,
                new EditStatusCallback(updatedStatus, getCallbackHandler()));
    }

    private void updateStatusList(List<PresenceStatus> statusList) {
        getStatusWindowFragment().setStatuses(statusList);
    }

    private void openAddStatusScreen() {
        Intent intent = new Intent(this.getApplicationContext(), StatusEditActivity.class);
        // Type 4 with an empty title and message is the blank starting point; the edit screen
        // selects spinner position 0 for it.
        intent.putExtra("custom_status", new CustomStatusData(4, "", ""));
        startActivityForResult(intent, 5);
    }

    private void enableHomeButton() {
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private StatusWindowFragment getStatusWindowFragment() {
        return (StatusWindowFragment) this.getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
    }

    private TextView getTitleView() {
        return (TextView) findViewById(R.id.abConversationTitle);
    }

    private void runPendingActions() {
        // Actions run in the order their results arrived, and the list is cleared afterwards so
        // that none runs twice.
        for(ActionCallback action: pendingActions) {
            action.onAction();
        }

        pendingActions.clear();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // The list is filled from the service first; each queued action's callback refreshes it
        // again when the action completes.
        updateStatusList(getMessengerService().getCustomStatuses());
        runPendingActions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        ActionCallback action = null;
        // Any other result code does nothing, including 0 from a cancelled edit screen.
        if (resultCode == 1) {
            if (requestCode == 4) {
                CustomStatusData original = intent.getParcelableExtra("original_custom_status");
                CustomStatusData updated = intent.getParcelableExtra("custom_status");
                // Both are converted here so the action holds the two PresenceStatus values it
                // needs, not the intent.
                final PresenceStatus oldStatus = CustomStatusData.toPresenceStatus(original);
                final PresenceStatus newStatus = CustomStatusData.toPresenceStatus(updated);
                action = new ActionCallback() {
                    @Override
                    public void onAction() {
                        editStatus(oldStatus, newStatus);
                    }
                };
            } else if (requestCode == 5) {
                CustomStatusData status = intent.getParcelableExtra("custom_status");
                final PresenceStatus addedStatus = CustomStatusData.toPresenceStatus(status);
                action = new ActionCallback() {
                    @Override
                    public void onAction() {addStatus(addedStatus);}
                };
            }

            // Actions wait until the service is bound.
            if (action != null) {
                if (isServiceBound()) {
                    action.onAction();
                } else {
                    pendingActions.add(action);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_window_activity);
        enableHomeButton();
        this.enableOutsideTouch();

        setActionButton(R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {openAddStatusScreen();}
        });

        setTitle(R.string.custom_status_list);

        // Set in onCreate, before any result can be delivered, because onActivityResult and
        // onServiceReady both use it.
        pendingActions = new ArrayList<ActionCallback>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // The home button closes the window; items not handled here go to the base class.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.menu_add_custom) {
            openAddStatusScreen();
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The custom title view may be absent from the layout, in which case only the window title
        // changes.
        TextView view = getTitleView();
        if (view != null) {
            view.setText(title);
        }
    }
}
