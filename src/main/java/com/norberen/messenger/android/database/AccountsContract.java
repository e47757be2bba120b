/*
 * Gives the content URI of the accounts table; its authority and "accounts" path are the ones
 * MessengerDataProvider registers as ACCOUNTS.
 */
package com.norberen.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AccountsContract {
  public static final class Accounts implements BaseColumns {
    // URI definition
    public static final Uri contentUri = Uri
        .parse("content://com.norberen.messenger.android.database.provider/accounts");

    public Accounts() {
    }
  }
}
