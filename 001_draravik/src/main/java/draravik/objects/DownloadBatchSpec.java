/*
 * Mutable holder for a batch name, a folder string and a list of URLs. The list is stored and
 * returned by reference, and fields stay null until set.
 */
package draravik.objects;

import java.util.List;

public class DownloadBatchSpec {
    private String name;
    private String folder;
    private List<String> urls;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String>  urls) {
        this.urls = urls;
    }
}
