package com.norberen.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.util.ViewUtils;

/**
 * Shows ungrouped contacts as top-level entries, followed by the folders. Only folders have
 * children. With 3 contacts and 2 groups, there are 5 top-level positions and position 4 is group
 * 1.
 */
public class ContactExpandableListAdapter extends BaseExpandableListAdapter
        implements ExpandableListAdapter
{

    private ContactList contactGroups;
    private Context context;
    private MenuActionListener listener;

    public ContactExpandableListAdapter(Context context, MenuActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * childPosition -1 marks a contact shown at top level. Any other value is an index inside a
     * folder.
     */
    private View bindView(View convertView, final int groupPosition, final int childPosition) {

        final Contact contact = (childPosition == -1) ?
                (Contact)getGroup(groupPosition) :
                (Contact)getChild(groupPosition, childPosition);

        // convertView is reused when given. Every field the row shows is set again below, so
        // earlier content is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact, null);
        }

        assert convertView != null;

        TextView displayNameView = (TextView) convertView.findViewById(R.id.displayNameText);
        TextView statusView = (TextView) convertView.findViewById(R.id.statusText);
        ImageView presenceView = (ImageView) convertView.findViewById(R.id.presenceImageView);

        //override the margins of the presence indicator for contacts
        //shown at group level
        if (childPosition == -1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)presenceView.
                    getLayoutParams();
            assert params != null;
            // Sets margins only for top-level rows. Child rows keep whatever params the layout or
            // an earlier binding left.
            params.setMargins(6, 0, 0, 0);
        }

        ViewUtils.bindContact(context, presenceView, displayNameView, statusView, contact);

        final View quickActionButton = convertView.findViewById(R.id.quickActionButton);

        // Without a listener, the quick action button is removed from the layout.
        if (listener != null) {
            quickActionButton.setVisibility(View.VISIBLE);

            quickActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes -1 as childPosition for top-level contacts, so the listener can tell
                    // both kinds apart.
                    listener.onGroupContactAction(v.findViewById(R.id.quickActionIcon), contact,
                            groupPosition, childPosition);
                }
            });
        } else
            quickActionButton.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Setting null makes the adapter report no entries.
     */
    public void setContactGroups(ContactList groups) {
        contactGroups = groups;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        ContactList.ContactGroup group = (ContactList.ContactGroup)getGroup(groupPosition);
        return group != null ? group.getContact(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Contact contact = (Contact)getChild(groupPosition, childPosition);
        // The ID is the hash of the contact's DN. 0 is returned when there is no contact.
        return contact != null ? contact.getContactDn().hashCode() : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        return bindView(convertView, groupPosition, childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Top-level contact positions have no children. Folder positions are shifted down by the
        // contact count to index the group list.
        return (groupPosition < contactGroups.getContactCount()) ? 0 :
                contactGroups.getGroup(groupPosition - contactGroups.getContactCount()).
                        getContactCount();
    }

    /**
     * IDs are returned unchanged. Child IDs already come from contact DNs, not from positions.
     */
    public long getCombinedChildId(long groupID, long childID) {
        return childID;
    }

    public long getCombinedGroupId(long groupID) {
        return groupID;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns a Contact for the first getContactCount() positions and a ContactGroup after
        // them. Callers cast depending on the position.
        return (groupPosition < contactGroups.getContactCount()) ?
                contactGroups.getContact(groupPosition) :
                contactGroups.getGroup(groupPosition - contactGroups.getContactCount());

    }

    @Override
    public int getGroupCount() {
        // 0 when no list has been set. The other position methods assume a list is present.
        return contactGroups == null ? 0 : (contactGroups.getContactCount() +
                contactGroups.getGroupCount());
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs come from content hashes (contact DN or folder name), so an entry keeps its ID when
        // positions shift. This is what hasStableIds relies on.
        return (groupPosition < contactGroups.getContactCount()) ?
                contactGroups.getContact(groupPosition).getContactDn().hashCode() :
                contactGroups.getGroup(groupPosition - contactGroups.getContactCount()).
                        getName().hashCode();
    }

    @Override
    public int getGroupType(int groupPosition) {
        // 0 is a contact row and 1 is a folder row, so recycled views are only passed back to the
        // same kind of row.
        return groupPosition < contactGroups.getContactCount() ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        // Must match the number of distinct values getGroupType returns.
        return 2;
    }

    /**
     * Get a View that displays the given group. This View is only for the
     * group
     * --The layout should include a label and an indicator that shows whether
     * the group is expanded or collapsed. If you want in the future to
     * programmatically indicate the expanded/collapsed state, which is, for
     * example, very useful for the selected group, you should not use state
     * lists for this image.
     *
     * @param groupPosition The position of the group for which the View is
     * returned.
     * @param isExpanded Whether the group is expanded or collapsed.
     * @param convertView The old view to reuse, if possible. Note: You should
     * check that this view is non-null and of an appropriate type
     * before using. If it is not possible to convert this view to
     * display the correct data, this method can create a new
     * view.getClass()
     * @param parent The parent that this view will eventually be attached to
     * @return the View corresponding to the group at the specified position.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Contact rows reuse bindView with childPosition -1. Folder rows use the folder layout.
        if (groupPosition < contactGroups.getContactCount()) {
            final Contact contact = (Contact)getGroup(groupPosition);
            assert contact != null;
            convertView = bindView(convertView, groupPosition, -1);
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.folder, null);
            }

            assert convertView != null;
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            ImageView folderIndicator = (ImageView)convertView.
                    findViewById(R.id.folderIndicator);

            // The icon is chosen on every bind, so a recycled row shows the correct expanded
            // state.
            if (isExpanded)
                folderIndicator.setImageDrawable(context.getResources().
                        getDrawable(R.drawable.group_indicator));
            else
                folderIndicator.setImageDrawable(context.getResources().
                        getDrawable(R.drawable.group_closed_indicator));

            ContactList.ContactGroup group =
                    (ContactList.ContactGroup)getGroup(groupPosition);
            assert group != null;
            textView.setText(group.getName());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * True only when no list has been set. A set list with no entries is not counted as empty.
     */
    public boolean isEmpty() {
        return contactGroups == null;
    }

}
