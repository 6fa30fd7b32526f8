/*
 * Lazily creates one shared TripleDesCipher under the class lock. If construction throws, the
 * error is logged and null is returned, and the next call tries again.
 */
package draravik.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application-wide Cipher instance provider
 */
public class CipherProvider {

	private static final Logger LOGGER = Logger.getLogger(CipherProvider.class.getName()); 
	
	private static TripleDesCipher instance;
	
	public static synchronized TripleDesCipher getInstance() {
		if (instance == null) {
			try {
				instance = new TripleDesCipher();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, null, e);
			}
		}
		return instance;
	}
	
}
