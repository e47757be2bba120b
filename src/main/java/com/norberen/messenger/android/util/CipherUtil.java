/*
 * Creates 128-bit AES keys and converts strings to and from hex cipher text with them. A key
 * travels as uppercase hex of its bytes in reverse order: the generators reverse the bytes before
 * hex encoding, and keyFromHex reverses them back before each encrypt or decrypt. Cipher text
 * likewise travels as the hex of what doFinal returns, so decrypt expects exactly the form encrypt
 * produces.
 */
package com.norberen.messenger.android.util;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

  /**
   * Draws a fresh random key on each call; the returned hex is the form encrypt and decrypt take
   * as keyHex.
   */
  public static String generateKeyHex()
      throws NoSuchAlgorithmException {
    final KeyGenerator kgen = KeyGenerator.getInstance("AES");
    kgen.init(128, SecureRandom.getInstance("SHA1PRNG"));
    final byte[] reversedKey = kgen.generateKey().getEncoded();
    reverseBytes(reversedKey);
    return toHex(reversedKey);
  }
  
  /**
   * Same as generateKeyHex, but with the random generator seeded from the given string.
   */
  public static String generateSeededKeyHex(String seed)
          throws NoSuchAlgorithmException {
    final KeyGenerator kgen = KeyGenerator.getInstance("AES");
    final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    // The seed string's bytes, in the platform default charset, are given to the generator before
    // the key is drawn.
    sr.setSeed(seed.getBytes());
    kgen.init(128, sr); 
    final byte[] reversedKey = kgen.generateKey().getEncoded();
    reverseBytes(reversedKey);
    return toHex(reversedKey);
  }
  
  public static String encrypt(String keyHex, String plainText)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // Plain text is encoded with the platform default charset, and decrypt decodes with that same
    // default.
    return toHex(encryptAes(keyFromHex(keyHex), plainText.getBytes()));
  }

  public static String toHex(byte[] bytes) {
    final String hexDigits = "0123456789ABCDEF";

    if (bytes == null)
      return "";
    final StringBuffer hex = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      appendHexByte(hex, bytes[i], hexDigits);
    }
    return hex.toString();
  }

  private static void appendHexByte(
      StringBuffer hex, byte singleByte, String hexDigits) {
    byte b = singleByte;
    // Example: byte 0xA5 is -91; b >> 4 sign-extends to -6, and & 0xf turns that into 10, giving
    // 'A'; the low nibble 5 gives '5'.
    hex.append(hexDigits.charAt((b >> 4) & 0xf)).append(
            hexDigits.charAt(b & 0xf));
  }

  private static byte[] encryptAes(byte[] key, byte[] clearText)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    // Only the algorithm name is given, so mode and padding are the provider defaults, and
    // decryptAes relies on getting the same ones.
    final Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.doFinal(clearText);
  }

  public static String decrypt(String keyHex, String cipherTextHex)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // Null or empty cipher text yields an empty string before the key is parsed.
    if (TextUtils.isEmpty(cipherTextHex))
      return "";

    return new String(
        decryptAes(keyFromHex(keyHex), fromHex(cipherTextHex)));
  }

  private static void reverseBytes(byte[] bytes) {
    int s, e;
    byte b;
    // Swaps from both ends toward the middle in place; an odd-length array keeps its middle byte
    // where it is.
    for (s = 0, e = bytes.length - 1; s < e; s++, e--) {
      b = bytes[s];
      bytes[s] = bytes[e];
      bytes[e] = b;
    }
  }

  public static byte[] fromHex(String hex) {
    // Integer division drops an odd trailing character, and a pair that is not hex throws
    // NumberFormatException. Example: "FF" parses to 255, and byteValue gives -1.
    final byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16)
              .byteValue();
    }
    return bytes;
  }

  private static byte[] decryptAes(byte[] key, byte[] cipherText)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    final Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    return cipher.doFinal(cipherText);
  }

  private static byte[] keyFromHex(String keyHex) {
    final byte[] key = fromHex(keyHex);
    // Reverses the stored order back, so these bytes equal the key the generator produced.
    reverseBytes(key);
    return key;
  }

}
