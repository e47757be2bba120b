package com.norberen.messenger.android;

import android.os.Bundle;
import android.view.MenuItem;

import com.norberen.messenger.android.service.CustomStatusData;

/**
 * Hosts StatusEditFragment, which reads the "custom_status" extra and returns the edited status
 * with result code 1.
 */
public class StatusEditActivity extends DialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_edit_activity);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        enableOutsideTouch();
        // A new status comes with an empty title.
        CustomStatusData status = getIntent().getParcelableExtra("custom_status");
        setTitle(status.getTitle().isEmpty() ? R.string.add_status : R.string.edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the editor without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
