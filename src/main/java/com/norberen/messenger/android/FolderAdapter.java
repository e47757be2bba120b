/*
 * List adapter for folder names in the folder picker that gives the selected row a highlight
 * background. The selected position is stored here and set by the dialog, and -1 means nothing is
 * selected yet.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FolderAdapter extends ArrayAdapter<String> {
    private int selectedPosition = -1;
    private Context context;

    public FolderAdapter(Context context, int textViewResourceId){
        super(context, textViewResourceId);
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        String folderName = getItem(position);

        // A new row is inflated on every call, and convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.browse_folder_item, null);

        // Position 0 hides the folder indicator; the picker puts its outside-folders entry in that
        // position.
        if (position == 0)
            view.findViewById(R.id.folderIndicator).setVisibility(View.INVISIBLE);

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(folderName);

        if (position == selectedPosition) {
            view.setBackgroundResource(R.drawable.highlight);
        } else
            view.setBackgroundResource(android.R.color.transparent);

        return view;
    }
}
