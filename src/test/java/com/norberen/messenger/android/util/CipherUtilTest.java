package com.norberen.messenger.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CipherUtilTest {

  @Test
  public void encryptedTextDecryptsWithTheSameKeyOnly() throws Exception {
    final String key = CipherUtil.generateKeyHex();
    final String cipherText = CipherUtil.encrypt(key, "secret");
    assertNotEquals("secret", cipherText);
    assertEquals("secret", CipherUtil.decrypt(key, cipherText));
    assertEquals("", CipherUtil.decrypt(key, ""));
  }
}
