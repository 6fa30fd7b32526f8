/*
 * Asks an update server for the latest release details. The base url given to setUrl gets the
 * caller's version appended as a query parameter, and the reply text is fetched over HTTP, logged
 * at fine level and mapped from JSON into an UpdateInfo. setUrl must be called before
 * fetchUpdateInfo.
 */
package draravik.update;

import java.io.IOException;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.JsonUtils;

public class UpdateChecker {
    private static final Logger LOGGER = Logger.getLogger(UpdateChecker.class.getName());
    
    private String url;
    
    /**
     * Fetches update info.
     * 
     * @param currentVersion the version sent to the update server
     * @return the UpdateInfo
     * @throws IOException
     * @throws InterruptedException
     */
    public UpdateInfo fetchUpdateInfo(int currentVersion) throws IOException, InterruptedException {
        String checkUrl = buildCheckUrl(currentVersion);
        String resp = HttpUtils.fetchText(checkUrl, null, null);
        LOGGER.fine(resp);
        return JsonUtils.fromJson(resp, UpdateInfo.class);
    }
    
    private String buildCheckUrl(int currentVersion) {
        // Failing here with a clear message avoids requesting a url that starts with "null".
        if(getUrl() == null){
            throw new NullPointerException("the base url for the update checker has not been set");
        }
        // A base of "/check" and version 60 give "/check?v=60", with the base used exactly as
        // given.
        return getUrl() + "?v=" + currentVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
