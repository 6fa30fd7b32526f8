/*
 * Fetches update metadata and maps it into an UpdateInfo. fetchUpdateInfo builds the request from
 * the configured base url plus "?v=" and the caller's version. It sends the request with a
 * User-Agent header, logs the raw response and parses it through JsonUtils. setUrl must be called
 * first, because building the request throws when no base url is set.
 */
package draravik.update;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.utils.JsonUtils;
import org.talnovik.wfdownloader.utils.UrlUtils;

/**
 * Class to check for updates to the app. Will read a web page that has a json
 * object that identifies the current version and a download url.
 *
 */
public class UpdateChecker {

    private static final Logger LOGGER = Logger.getLogger(UpdateChecker.class.getName());

    private String url;

    public UpdateInfo fetchUpdateInfo(int currentVersion) {
        String jsonInfo;

        jsonInfo = UrlUtils.getPageContent(buildRequestUrl(currentVersion), buildUserAgentHeaders());
        LOGGER.fine(jsonInfo);

        return JsonUtils.fromJson(jsonInfo, UpdateInfo.class);
    }

    private String buildRequestUrl(int currentVersion) {

        if (getUrl() == null) {
            // Failing here gives a clear message, instead of a "null?v=..." url going out.
            throw new NullPointerException("the base url for the update checker has not been set");
        }

        StringBuilder sb = new StringBuilder();

        // For example, base url B and version 7 produce "B?v=7".
        sb.append(getUrl()).append("?v=").append(currentVersion);
        return sb.toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    private Map<String, String> buildUserAgentHeaders() {
        try {
            // The agent string joins a fixed "Beta-0.70" label with the running Java version and
            // the OS name, version and architecture read from system properties.
            String userAgent = String.format("WFDownloader App %s J/%s (%s/%s/%s)",
                    "Beta-0.70",
                    System.getProperty("java.version"),
                    System.getProperty("os.name"),
                    System.getProperty("os.version"),
                    System.getProperty("os.arch"));
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", userAgent);
            return headers;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error creating user agent", e);
        }
        // Reached only when building the header threw, so the page request then gets null headers.
        return null;
    }
}
