package draravik.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteParams;

import draravik.DownloadJob;

/**
 * The link-fetch request of a new batch: the page link, the save folder and the site's fetch
 * config (BatchAddBox), then the links found on the page (LinksFindBox). Once the batch exists,
 * links of a search confirmed while still running are added to it directly.
 */
public class DownloadBatch {

    private String link;
    private String saveDirectory;
    private SiteParams linkFetchConfig;
    private List<WebLink> links;
    private boolean updateLaterMode;
    private AbortHandle abortHandle;
    private DownloadJob job;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSaveDirectory() {
        return saveDirectory;
    }

    public void setSaveDirectory(String saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    public SiteParams getLinkFetchConfig() {
        return linkFetchConfig;
    }

    public void setLinkFetchConfig(SiteParams linkFetchConfig) {
        this.linkFetchConfig = linkFetchConfig;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    public void setLinks(List<WebLink> links) {
        this.links = links;
    }

    /**
     * The page the links are searched on: its url is the link, its fetch config the site's.
     */
    public DownloadBatch getSource() {
        return this;
    }

    public String getUrl() {
        return link;
    }

    public SiteParams getFetchConfig() {
        return linkFetchConfig;
    }

    public void setUpdateLaterMode(boolean updateLaterMode) {
        this.updateLaterMode = updateLaterMode;
    }

    public void attachAbortHandle(AbortHandle abortHandle) {
        this.abortHandle = abortHandle;
    }

    public void setJob(DownloadJob job) {
        this.job = job;
    }

    /**
     * Adds links found after the dialog was confirmed: to the batch's downloader once the batch
     * exists, which then starts as the search's confirm promised (no links, no start), else to
     * this request's links.
     */
    public void addLinks(Collection<WebLink> found) {
        if (job != null && job.getDownloader() != null) {
            if (job.getDownloader().addLinks(new ArrayList<>(found)) != null) {
                job.getDownloader().restart();
            }
        } else {
            if (links == null) {
                links = new ArrayList<>();
            }
            links.addAll(found);
        }
    }
}
