/*
 * Encrypts and decrypts strings with Triple DES through the JCA, passing ciphertext around as
 * Base64 text. The constructor calls setKey, which turns a key string into UTF-8 key bytes, a
 * SecretKey and a Cipher. encrypt and decrypt then reuse that one Cipher, re-initialising it on
 * each call, so concurrent calls on one instance can interfere. Errors are logged and give a null
 * result instead of being thrown.
 */
package draravik.parse;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

public class TripleDesCipher {

  private static final Logger LOGGER = Logger.getLogger(TripleDesCipher.class.getName());
  private static final String CHARSET_NAME = "UTF8";
  public static final String ALGORITHM = "DESede";
  private KeySpec keySpec;
  private SecretKeyFactory keyFactory;
  private Cipher cipher;
  byte[] keyBytes;
  private String keyString;
  private String algorithm;
  SecretKey secretKey;

  public TripleDesCipher() throws UnsupportedEncodingException, InvalidKeyException,
          NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
    String key = "123456781234567812345678";
    setKey(key);
  }

  /**
   * DESedeKeySpec uses the first 24 bytes of the UTF-8 key and throws InvalidKeyException when
   * there are fewer. The bare transformation "DESede" leaves mode and padding to the provider's
   * defaults.
   */
  public void setKey(String keyString) throws UnsupportedEncodingException,
          InvalidKeyException,
          NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
    this.keyString = keyString;
    algorithm = ALGORITHM;
    keyBytes = this.keyString.getBytes(CHARSET_NAME);
    keySpec = new DESedeKeySpec(keyBytes);
    keyFactory = SecretKeyFactory.getInstance(algorithm);
    cipher = Cipher.getInstance(algorithm);

    // If any step throws, the fields set before it keep their new values while secretKey keeps its
    // old one.
    secretKey = keyFactory.generateSecret(keySpec);
  }

  /**
   * Returns Base64 of the encrypted UTF-8 bytes, or null on any failure, including a null
   * plainText.
   */
  public String encrypt(String plainText) {
    String result = null;
    try {
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      byte[] plainTextBytes = plainText.getBytes(CHARSET_NAME);
      byte[] cipherText = cipher.doFinal(plainTextBytes);
      result = Base64.encodeBase64String(cipherText);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, null, e);
    }
    return result;
  }

  /**
   * Reverses encrypt: Base64-decodes, decrypts and reads the bytes as UTF-8. A wrong key,
   * corrupted input or bad padding all give null.
   */
  public String decrypt(String cipherText) {
    String result = null;
    try {
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] cipherTextBytes = Base64.decodeBase64(cipherText);
      byte[] plainText = cipher.doFinal(cipherTextBytes);
      result = new String(plainText, CHARSET_NAME);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, null, e);
    }
    return result;
  }

  public static void main(String args[]) {
  }
}
