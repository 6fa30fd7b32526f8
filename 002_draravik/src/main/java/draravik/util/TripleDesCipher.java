/*
 * Encrypts and decrypts strings with DESede. Text is encoded as UTF-8, encrypted and then
 * Base64-encoded; decrypt reverses these steps. Both methods log any failure and return null
 * instead of throwing. The key comes from the bytes of the string given to init, and DESedeKeySpec
 * rejects fewer than 24 bytes with InvalidKeyException.
 */
package draravik.util;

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
import javax.xml.bind.DatatypeConverter;

/**
 * A simple cipher using DESede algorithm
 */
public class TripleDesCipher {
	
	private static final Logger LOGGER = Logger.getLogger(TripleDesCipher.class.getName());

	private static final String ENCODING = "UTF8";
	public static final String ALGORITHM = "DESede";

	private KeySpec keySpec;
	private SecretKeyFactory keyFactory;
	private Cipher cipher;
	byte[] keyBytes;
	private String keyString;
	private String algorithm;
	SecretKey secretKey;

	public TripleDesCipher()
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		init("REPLACE_WITH_24_BYTE_KEY");
	}

	/**
	 * Builds the key spec, factory, cipher and secret key in that order. It may be called again to
	 * replace the key.
	 */
	public void init(String keyString) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		this.keyString = keyString;
		this.algorithm = ALGORITHM;
		keyBytes = this.keyString.getBytes(ENCODING);
		this.keySpec = new DESedeKeySpec(keyBytes);
		this.keyFactory = SecretKeyFactory.getInstance(algorithm);
		// Only the algorithm name is given, so the provider's default mode and padding apply.
		this.cipher = Cipher.getInstance(algorithm);
		this.secretKey = keyFactory.generateSecret(keySpec);
	}

	public String encrypt(String textToEncrypt) {
		String encryptedText = null;
		try {
			// The shared cipher is re-initialized before every operation, so encrypt and decrypt
			// can alternate on one instance.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] plainTextBytes = textToEncrypt.getBytes(ENCODING);
			byte[] encryptedBytes = cipher.doFinal(plainTextBytes);
			encryptedText = DatatypeConverter.printBase64Binary(encryptedBytes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
		return encryptedText;
	}

	public String decrypt(String encryptedString) {
		String decryptedText = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] encryptedBytes = DatatypeConverter.parseBase64Binary(encryptedString);
			// A wrong key or a damaged input usually makes doFinal throw; this is caught below and
			// gives null.
			byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
			decryptedText = new String(plainTextBytes, ENCODING);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
		return decryptedText;
	}
	
	public static void main(String[] args) {
		
	}

}
