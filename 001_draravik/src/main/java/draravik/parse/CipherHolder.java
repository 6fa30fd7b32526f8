/*
 * Lazily builds one shared TripleDesCipher on first request. The method is synchronized, so
 * concurrent callers cannot create two. A failed construction is logged rather than thrown.
 */
package draravik.parse;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CipherHolder {

  private static final Logger LOGGER = Logger.getLogger(CipherHolder.class.getName());

  private static TripleDesCipher instance;

  public static synchronized TripleDesCipher getInstance() {
    if (instance == null) {
      try {
        instance = new TripleDesCipher();
      } catch (Exception e) {
        // Leaves instance null, so this call returns null and the next call tries to build the
        // cipher again.
        LOGGER.log(Level.SEVERE, null, e);
      }
    }
    return instance;
  }
}
