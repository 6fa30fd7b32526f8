/*
 * Converts between live download jobs and a JAXB-annotated list of name and state entries, so that
 * a batch list can be saved as XML and rebuilt later. Saving walks each job and copies its name
 * and its downloader's state into a WFBatchEntry. Loading rebuilds a ResumableBatchDownloader from
 * each stored state and wraps it in a DownloadJob under the stored name.
 */
package draravik;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.talnovik.wfdownloader.ResumableBatchDownloader;

import draravik.util.TypeMarker;

@TypeMarker
@XmlRootElement
public class WFBatchCollection {

    private List<WFBatchEntry> batchStateList;

    /**
     * JAXB needs a no-argument constructor to create the object while unmarshalling; the list
     * stays null until the setter fills it.
     */
    public WFBatchCollection() {
    }

    public WFBatchCollection(List<DownloadJob> wfDownloadList) {
        this.batchStateList = toBatchStates(wfDownloadList);
    }

    private List<WFBatchEntry> toBatchStates(List<DownloadJob> wfDownloadList) {
        List<WFBatchEntry> stateList = new ArrayList<>();
        for (DownloadJob wfdownloadBatch : wfDownloadList) {
            WFBatchEntry entry = new WFBatchEntry();
            entry.setName(wfdownloadBatch.getName());
            entry.setState(wfdownloadBatch.getDownloader().getState());
            stateList.add(entry);
        }
        return stateList;
    }

    public List<DownloadJob> toWFDownloadBatchList() {
        List<DownloadJob> wfDownloadList = new ArrayList<>();
        List<WFBatchEntry> stateList = getBatchStateList();
        // A collection made by the no-argument constructor and never filled has a null list; this
        // check turns that into an empty result instead of an exception.
        if (stateList != null) {
            for (WFBatchEntry nextState : stateList) {
                ResumableBatchDownloader batchDownloader = ResumableBatchDownloader.createFromState(nextState.getState());
                DownloadJob wfDownloadBatch = new DownloadJob(batchDownloader);
                wfDownloadBatch.setName(nextState.getName());
                wfDownloadList.add(wfDownloadBatch);
            }
        }
        return wfDownloadList;
    }

    public List<WFBatchEntry> getBatchStateList() {
        return batchStateList;
    }

    public void setBatchStateList(List<WFBatchEntry> batchStateList) {
        this.batchStateList = batchStateList;
    }

    @TypeMarker
    public static class WFBatchEntry {

        private String name;
        private ResumableBatchDownloader.State state;

        /**
         * JAXB needs this constructor just as it needs the outer class's; name and state then
         * arrive through the setters.
         */
        public WFBatchEntry() {
        }

        public WFBatchEntry(String name, ResumableBatchDownloader.State state) {
            this.name = name;
            this.state = state;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ResumableBatchDownloader.State getState() {
            return state;
        }

        public void setState(ResumableBatchDownloader.State state) {
            this.state = state;
        }
    }
}
