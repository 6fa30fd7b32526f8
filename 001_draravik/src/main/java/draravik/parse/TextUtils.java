/*
 * Small string helpers: lenient integer parsing, adding a URL scheme, splitting pasted text into
 * URLs, reading text resources from the classpath and writing pretty JSON. splitUrls relies on
 * ensureHttpPrefix for each line it keeps.
 */
package draravik.parse;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class TextUtils {

  private static final Logger LOGGER = Logger.getLogger(TextUtils.class.getName());

  private TextUtils() {
  }

  /**
   * Returns 0 for null or any text Integer.parseInt rejects, such as " 12" or "3.5". A returned 0
   * therefore cannot be told apart from a real zero.
   */
  public static int parseIntOrZero(String s) {
    if (s == null) {
      return 0;
    }
    int val;
    try {
      val = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      val = 0; // just eat the exception
    }
    return val;
  }

  public static String ensureHttpPrefix(String s) {
    if (!s.toLowerCase().startsWith("http")) {
      s = "http://" + s;
    }
    return s;
  }

  public static List<String> splitUrls(String asUrlsText) {
    // Splits on both Unix and Windows line endings. Blank lines are dropped, and kept lines are
    // trimmed before the prefix is added.
    List<String> urlStringList = Arrays.asList(asUrlsText.split("\\r?\\n"));
    List<String> properList = new ArrayList<>(urlStringList.size());
    for (String urlString : urlStringList) {
      if (urlString != null && !urlString.trim().equals("")) {
        properList.add(ensureHttpPrefix(urlString.trim()));
      }
    }
    return properList;
  }

  public static String readResourceText(String resPath) {
    // A path without a leading slash resolves relative to this class's package. Read errors are
    // logged and give null.
    try (InputStream asStream = TextUtils.class.getResourceAsStream(resPath)) {
      return IOUtils.toString(asStream);
    } catch (IOException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      return null;
    }
  }

  public static String toJson(Object obj) {
    // Builds a new Gson for each call. Characters such as '<' stay unescaped, and the output is
    // indented.
    return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(obj);
  }
}
