/*
 * Holds server connection settings, a lock flag and a notification profile, and keeps the password
 * only in encrypted form together with its hex key. encryptPassword stores ciphertext made with a
 * key that is generated on first use. decryptPassword reverses it, returning null when the key or
 * ciphertext is missing or when decryption throws.
 */
package com.norberen.messenger.android;

import android.util.Log;

import com.norberen.messenger.android.util.CipherUtil;

public class MdmConfig {

    private static final String TAG = "MDMConfig";

    private String server;

    private NotificationSettings profile;

    /**
     * Starts as true; only setLocked changes it.
     */
    private boolean locked = true;

    private String port;

    private String userName;

    private String passwordKey;

    private String encryptedPassword;

    public String getServer() {
        return server;
    }

    public void setProfile(NotificationSettings profile) {
        this.profile = profile;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String decryptPassword() {
        String decrypted = null;
        // Nothing is attempted until encryptPassword has set both the key and the ciphertext, so a
        // fresh object returns null.
        if (passwordKey != null && encryptedPassword != null) {
            try {
                decrypted = CipherUtil.decrypt(passwordKey, encryptedPassword);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to decrypt password.");
            }
        }

        return decrypted;
    }

    // The key is generated once and reused for later passwords.
    public void encryptPassword(String toEncrypt) {
        // Cleared first so that a failed encryption leaves no ciphertext from an earlier password;
        // a key that has been made is kept.
        encryptedPassword = null;
        try {
            if (passwordKey == null) {
                passwordKey = CipherUtil.generateKeyHex();
            }
            encryptedPassword = CipherUtil.encrypt(passwordKey, toEncrypt);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to encrypt password.");
        }
    }

    public boolean isLocked() {
        return locked;
    }
}
