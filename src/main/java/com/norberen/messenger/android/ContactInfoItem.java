/*
 * Turns a directory entry into an ordered list of key/value rows for showing contact details.
 * fromContact fills two lists: the main list gets the email and any phone attributes, and the sub
 * list gets the name rows and all other attributes. The result is the main list followed by the
 * sub list. Each item keeps its raw key, and getLabel turns the keys it knows into localized
 * strings.
 */
package com.norberen.messenger.android;

import android.content.res.Resources;
import android.text.TextUtils;

import com.norberen.messenger.android.service.DirectoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactInfoItem {

    private String key;

    private String value;

    public ContactInfoItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static List<ContactInfoItem> fromContact(DirectoryEntry entry) {
        List<ContactInfoItem> ret = null;

        // A null entry gives an empty immutable list, so callers can iterate without a null check
        // but must not add to the result.
        if (entry == null) {
            ret = Collections.emptyList();
        } else {

            List<ContactInfoItem> main = new ArrayList<ContactInfoItem>();
            List<ContactInfoItem> sub = new ArrayList<ContactInfoItem>();

            addEmailItem(entry, main);
            addNameItems(entry, sub);
            // Runs after the email and name steps, so phone rows follow the email in main and
            // other attributes follow the name rows in sub.
            addAttributeItems(entry, main, sub);

            ret = new ArrayList<ContactInfoItem>();
            ret.addAll(main);
            ret.addAll(sub);
        }

        return ret;
    }

    private static void addNameItems(DirectoryEntry entry, List<ContactInfoItem> items) {

        // A full name takes priority; given name and surname are added only as a pair, so an entry
        // that has only one of them gets no name row.
        if (!TextUtils.isEmpty(entry.getFullName()))
            items.add(new ContactInfoItem("fullName", entry.getFullName()));
        else {

            if(!TextUtils.isEmpty(entry.getGivenName()) &&
                    !TextUtils.isEmpty(entry.getSurname())) {
                items.add(new ContactInfoItem("firstName", entry.getGivenName()));
                items.add(new ContactInfoItem("lastName", entry.getSurname()));
            }
        }
    }

    private static void addAttributeItems(DirectoryEntry entry, List<ContactInfoItem> main, List<ContactInfoItem> sub) {

        Map<String, String[]> attributes = entry.getAttributes();

        // Row order inside each list follows the key iteration order of the map returned by
        // getAttributes.
        for (String key : attributes.keySet()) {

            if (isPhoneKey(key)) {
                addValues(main, key, attributes.get(key));

            } else {
                addValues(sub, key, attributes.get(key));
            }
        }
    }


    private static void addValues(List<ContactInfoItem> items, String key, String[] values) {

        // Each value of a multi-valued attribute becomes its own row with the same key; for
        // example mobile with two numbers gives two mobile rows.
        for (String value : values) {
            items.add(new ContactInfoItem(key, value));
        }
    }

    /**
     * Keys are compared case-sensitively, so "Mobile" would not count as a phone key and would go
     * to the sub list.
     */
    private static boolean isPhoneKey(String key) {
        return key.equals("homePhone") ||
                key.equals("mobile") || key.equals("phone") || key.equals("telephoneNumber");
    }

    private static void addEmailItem(DirectoryEntry entry, List<ContactInfoItem> items) {

        if (!TextUtils.isEmpty(entry.getEmail())) {
            // The nm_email key is used only for this row, and getLabel maps it to the email
            // string.
            items.add(new ContactInfoItem("nm_email", entry.getEmail()));
        }
    }

    public String getValue() {
        return value;
    }

    public String getLabel(Resources res) {
        // Starts as the raw key, so any key without a match below is still shown, just not
        // localized; matching is case-sensitive, as in "L", "OU" and "Title".
        String rval = key;

        if (key.equals("nm_email"))
            rval = res.getString(R.string.email);
        else if (key.equals("company"))
            rval = res.getString(R.string.company);
        else if (key.equals("L"))
            rval = res.getString(R.string.location);
        else if (key.equals("OU"))
            rval = res.getString(R.string.OU);
        else if (key.equals("workforceID"))
            rval = res.getString(R.string.workforceId);
        else if (key.equals("personalTitle"))
            rval = res.getString(R.string.personalTitle);
        else if (key.equals("Title"))
            rval = res.getString(R.string.title);
        else if (key.equals("homePhone"))
            rval = res.getString(R.string.homePhone);
        else if (key.equals("mobile"))
            rval = res.getString(R.string.mobile);
        else if (key.equals("phone"))
            rval = res.getString(R.string.phone);
        else if (key.equals("telephoneNumber"))
            rval = res.getString(R.string.telephone);
        else if (key.equals("firstName"))
            rval = res.getString(R.string.first_name);
        else if (key.equals("lastName"))
            rval = res.getString(R.string.last_name);
        else if (key.equals("fullName"))
            rval = res.getString(R.string.full_name);

        return rval;
    }
}
