/*
 * Keeps one trusted X.509 certificate per alias in a key store file in the app's files directory,
 * protected by a password from MessengerDatabase.loadOrCreateKey, and answers LogEntry trust
 * checks against it. The store is loaded lazily on first use and kept in memory, and
 * addCertificate writes it back after each change. An unreadable file is deleted and replaced by
 * an empty store, so a stored certificate is dropped rather than the load failing.
 */
package com.norberen.messenger.android.service;

import android.content.Context;

import com.norberen.messenger.android.database.MessengerDatabase;
import com.novell.chat.LogEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustedCertificateStore implements LogEntry {
    /**
     * Null until the first getOrLoadKeyStore call, then reused for every later read and write.
     */
    private KeyStore keyStore = null;
    private File keyStoreFile;
    private String password;
    /**
     * Selects the entry used by both addCertificate and isTrusted; setAlias changes it only for
     * this object, not in the file.
     */
    private String alias = "default";

    public TrustedCertificateStore(Context context) {
        keyStoreFile = new File(context.getFilesDir().getAbsolutePath() + "/.nmcert");
        password = MessengerDatabase.loadOrCreateKey(context);
    }

    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = null;
        // A missing file leaves in null, and KeyStore.load with a null stream then creates an
        // empty store.
        try {
            in = new FileInputStream(keyStoreFile);
        }
        catch (IOException ignore) {
        }
        try {
            keyStore.load(in, password.toCharArray());
        }
        catch (Exception e) {
            // The stored key store is unreadable: discard it and start with an empty one.
            if (in != null) {
                in.close();
                in = null;
            }
            keyStoreFile.delete();
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading the fresh instance from null gives an empty store under the same password,
            // which the next save writes to the now deleted path.
            keyStore.load(null, password.toCharArray());
        }
        finally {
            if (in != null)
                in.close();
        }
    }

    private void saveKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(keyStoreFile);
            KeyStore store = getOrLoadKeyStore();
            store.store(out, password.toCharArray());
        }
        finally {
            if (out != null)
                out.close();
        }
    }

    private KeyStore getOrLoadKeyStore() {
        // Loading runs at most once per object once it succeeds; if it throws before an instance
        // exists, the exception is printed and null is returned.
        if (keyStore == null) {
            try {
                loadKeyStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyStore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void addCertificate(X509Certificate certificate) {
        try {
            // Replaces any certificate already stored under this alias.
            getOrLoadKeyStore().setCertificateEntry(alias, certificate);
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Saving runs in finally, so the file is rewritten even when setting the entry
                // failed.
                saveKeyStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isTrusted(X509Certificate[] chain) {
        if (chain == null || chain.length == 0)
            return false;

        try {
            X509Certificate certificate = (X509Certificate)getOrLoadKeyStore().getCertificate(alias);
            // Only the peer certificate is compared; Certificate.equals compares encoded forms,
            // and a missing entry gives null, which never matches.
            return chain[0].equals(certificate);
        }
        catch (KeyStoreException ignore) {
        }
        return false;
    }

}
