/*
 * Static text helpers: normalizing pasted links, reading a classpath resource as text, and
 * serializing objects to pretty-printed JSON through Gson.
 */
package draravik.util;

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
	
	public static String ensureHttpPrefix(String link) {
		String prefix = "http://";
		if (!link.toLowerCase().startsWith("http")) {
			link = prefix + link;
		}
		return link;
	}
	
	public static List<String> splitLinks(String linksString) {
    	// Splits on \n or \r\n. Blank lines are dropped, and the others are trimmed and then
    	// prefixed.
    	final List<String> lines = Arrays.asList(linksString.split("\\r?\\n"));
    	List<String> result = new ArrayList<>(lines.size());
    	for (String line : lines) {
    		if (line != null && !line.trim().equals("")) {
    			result.add(ensureHttpPrefix(line.trim()));
    		}
    	}
		return result;
	}
	
    public static String readResource(String resourcePath) {
    	// Class.getResourceAsStream resolves a path without a leading slash relative to this
    	// class's package.
    	InputStream is = TextUtils.class.getResourceAsStream(resourcePath);
    	String result;
    	try {
			result = IOUtils.toString(is);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, null, e);
			result = null;
		} finally {
			IOUtils.closeQuietly(is);
		}
		return result;
    }

    public static String toJson(Object object) {
    	// A new Gson is built on each call; with HTML escaping off, characters like < and & stay
    	// literal in the output.
    	return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(object);
    }
    
}
