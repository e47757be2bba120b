/*
 * Edits a custom status: its title, its auto-reply text and a presence type picked from three
 * spinner entries. Starting values come from the launching intent's custom_status extra. After
 * recreation they come from the saved bundle, which also keeps the original status so the caller
 * can tell which entry changed. The save button is turned on and off by the title watcher and the
 * spinner listener. It returns the edited and original statuses with result code 1 and finishes
 * the activity. The title field strips semicolons and both quote characters as text is entered.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.norberen.messenger.android.service.CustomStatusData;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusEditFragment extends Fragment {
    private EditText titleField;
    private EditText autoReplyField;
    private StatusSpinner statusSpinner;
    private SpinnerDropDownAdapter statusAdapter;
    private Button saveButton;

    /**
     * Spinner position of the current type; onItemSelected compares the reported position with it
     * to tell a repeat of the same position from a change.
     */
    private int selectedIndex;
    /**
     * The status as first received; it is returned unchanged alongside the edit.
     */
    private CustomStatusData originalStatus;

    /**
     * Removes every occurrence of one string from the text being inserted.
     */
    private static class SymbolStripFilter implements InputFilter {
        private final CharSequence symbol;

        public SymbolStripFilter(CharSequence symbol) {
            this.symbol = symbol;
        }

        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst
                , int dstart, int dend) {
            // The returned text replaces the inserted text, so pasting a;b into the title inserts
            // ab. A null source stays null, which InputFilter treats as keeping the insertion
            // unchanged.
            return src == null ? null: src.toString().replace(symbol, "");
        }
    }

    private CustomStatusData getStatusFromIntent() {
        // A missing extra is treated as a caller error and throws, because restoring needs a
        // status to read from.
        final CustomStatusData statusData = getActivityIntent().
                getParcelableExtra("custom_status");
        if (statusData == null) {
            throw new IllegalStateException("CustomStatusData must be passed in the intent");
        }
        return statusData;
    }

    private Intent getActivityIntent() {
        final Intent intent = getActivity().getIntent();
        if (intent == null) {
            throw new IllegalStateException("Intent cannot be null");
        }
        return intent;
    }

    private boolean hasTitle() {
        return !TextUtils.isEmpty(titleField.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_edit_fragment, container, false);
        assert view != null;

        // The views are built before restoreState, because restoring writes into the fields and
        // spinner, and the title watcher needs saveButton to exist when setText fires it.
        initSpinnerView(view);
        initTitleView(view);
        initAutoReplyText(view);
        initSaveButton(view);
        restoreState(savedInstanceState);

        return view;
    }

    private void initSpinnerView(View view) {
        statusSpinner = (StatusSpinner) view.findViewById(R.id.statusCustomPicker);
        // Starts empty; selectStatusType fills it during restoreState.
        statusAdapter = new SpinnerDropDownAdapter(null, getActivity());
        statusSpinner.setAdapter(statusAdapter);
    }

    private void initTitleView(View view) {
        titleField = (EditText)view.findViewById(R.id.statusTitle);
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is on while the title has text.
                saveButton.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addInvalidCharFilters();
    }

    private void addInvalidCharFilters() {
        List<InputFilter> filters = new ArrayList<>();
        // Filters already on the field are kept, and the three strip filters are appended after
        // them.
        Collections.addAll(filters, titleField.getFilters());

        // Add the filters indicating which character should be removed.
        filters.add(new SymbolStripFilter(";"));
        filters.add(new SymbolStripFilter("'"));
        filters.add(new SymbolStripFilter("\""));

        titleField.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    private void initAutoReplyText(View view) {
        autoReplyField = (EditText) view.findViewById(R.id.autoReplyText);
        preventScrollInterception(autoReplyField);
    }

    /**
     * While a finger is on the field, the parent is asked not to intercept touches, so the field
     * can scroll its own text. Interception is allowed again on ACTION_UP. Returning false leaves
     * the event to the EditText's normal handling.
     */
    private static void preventScrollInterception(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == editText.getId()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                return false;
            }
        });
    }

    private void initSaveButton(View view) {
        saveButton = (Button) view.findViewById(R.id.button);
        saveButton.setText(R.string.save);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("custom_status", buildStatus());
                intent.putExtra("original_custom_status", originalStatus);
                // Result code 1 is the value StatusWindowActivity.onActivityResult checks before
                // reading these two extras.
                getActivity().setResult(1, intent);
                getActivity().finish();
            }
        });
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PresenceStatus stat = (PresenceStatus) statusAdapter.getItem(position);
                // Status type 2 takes no auto-reply text.
                if (stat.getType() == 2) {
                    // Clearing the text means buildStatus sends an empty auto-reply message for
                    // this type.
                    autoReplyField.setText("");
                    autoReplyField.setEnabled(false);
                } else {
                    autoReplyField.setEnabled(true);
                }

                // A reported position equal to selectedIndex turns save on if a title is present,
                // for example when the spinner reports the selection made by selectStatusType. A
                // different position only updates selectedIndex and leaves the save button as it
                // is.
                if (position == selectedIndex) {
                    if(hasTitle()) {
                        saveButton.setEnabled(true);
                    }
                } else {
                    selectedIndex = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null bundle means a first creation, so the intent supplies the values.
        if (savedInstanceState == null) {
            initFromIntent();
        } else {
            restoreFromBundle(savedInstanceState);
        }
    }

    private void restoreFromBundle(Bundle savedInstanceState) {
        final CustomStatusData originalStatusData = savedInstanceState.
                getParcelable("original_custom_status");
        final CustomStatusData updatedStatus = savedInstanceState.getParcelable("custom_status");
        restoreStatusFields(originalStatusData, updatedStatus);
    }

    private void initFromIntent() {
        applyStatus(getStatusFromIntent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("original_custom_status", originalStatus);
        // The current field values are saved as the updated status, so after recreation they take
        // precedence over the intent's values.
        outState.putParcelable("custom_status", buildStatus());
    }

    private CustomStatusData buildStatus() {
        final String title = titleField.getText().toString();
        final String message = autoReplyField.getText().toString();

        // Only the type of the selected entry is used; its name is an empty placeholder.
        final PresenceStatus presenceStat = (PresenceStatus) statusSpinner.getSelectedItem();
        return new CustomStatusData(presenceStat.getType(), title, message);
    }

    private void applyStatus(CustomStatusData stat) {
        // On first load, the intent's status serves as both the original and the starting values.
        restoreStatusFields(stat, stat);
    }

    private void restoreStatusFields(CustomStatusData originalCustomStatus, CustomStatusData
            updatedCustomStatus) {
        originalStatus = originalCustomStatus;
        // An empty title or message leaves the field as it is rather than clearing it.
        if (!TextUtils.isEmpty(updatedCustomStatus.getTitle())) {
            titleField.setText(updatedCustomStatus.getTitle());
        }
        if (!TextUtils.isEmpty(updatedCustomStatus.getAutoReplyMessage())) {
            autoReplyField.setText(updatedCustomStatus.getAutoReplyMessage());
        }

        selectStatusType(updatedCustomStatus.getStatusType());
    }

    private void selectStatusType(int statusType) {
        // Rebuilt on each call as three placeholder entries with empty names, for types 4, 3 and 2
        // in that order, so spinner positions 0, 1 and 2 map to those types.
        List<PresenceStatus> statusList = new ArrayList<>();
        final String emptyPlaceHolderName = "";
        statusList.add(0, new PresenceStatus(4
                , emptyPlaceHolderName, null));
        statusList.add(1, new PresenceStatus(3
                , emptyPlaceHolderName, null));
        statusList.add(2, new PresenceStatus(2
                , emptyPlaceHolderName, null));


        statusAdapter.setStatuses(statusList);
        // Any other type keeps the previous selectedIndex, which is 0 on a new fragment, so a type
        // of 1 selects position 0.
        if (statusType == 4) {
            selectedIndex = 0;
        } else if (statusType == 3) {
            selectedIndex = 1;
        } else if (statusType == 2) {
            selectedIndex = 2;
        }

        statusSpinner.setSelection(selectedIndex);
    }
}
