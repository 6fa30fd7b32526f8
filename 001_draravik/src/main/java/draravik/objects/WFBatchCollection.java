/*
 * Converts between live RefreshSettings batches and a list of WFBatchEntry records, each holding
 * only a batch name and its downloader state. The list constructor snapshots every batch through
 * toBatchStates. toWFDownloadBatchList rebuilds each batch with ResumableBatchDownloader.fromState
 * and then restores its name. The no-argument constructor leaves the list null, and
 * toWFDownloadBatchList then returns an empty list.
 */
package draravik.objects;

import java.util.ArrayList;
import java.util.List;

import org.talnovik.wfdownloader.ResumableBatchDownloader;

import draravik.parse.ClassTarget;

/**
 * Holds a list of batches together with their downloader state
 */
@ClassTarget
public class WFBatchCollection {

    private List<WFBatchEntry> batchStateList;


    public WFBatchCollection(){

    }

    /**
     * batchList must be non-null, because the for-each loop in toBatchStates throws
     * NullPointerException on null.
     */
    public WFBatchCollection(List<RefreshSettings> batchList){
        this.batchStateList = toBatchStates(batchList);
    }

    private List<WFBatchEntry> toBatchStates(List<RefreshSettings> batchList){

        List<WFBatchEntry> stateList = new ArrayList<>();

        for(RefreshSettings batch : batchList) {
            WFBatchEntry bs = new WFBatchEntry(batch);
            stateList.add(bs);
        }

        return stateList;
    }

    public List<RefreshSettings> toWFDownloadBatchList(){

        List<RefreshSettings> winList = new ArrayList<>();

        List<WFBatchEntry> stateList = getBatchStateList();

        // A null list, as left by the no-argument constructor, gives an empty result rather than
        // an exception.
        if(stateList != null){

            for(WFBatchEntry entry :stateList) {
                RefreshSettings batch = entry.toWFDownloadBatch();
                winList.add(batch);
            }
        }

        return winList;
    }

    public List<WFBatchEntry> getBatchStateList() {
        return batchStateList;
    }

    public void setBatchStateList(List<WFBatchEntry> batchStateList) {
        this.batchStateList = batchStateList;
    }

    @ClassTarget
    public static class WFBatchEntry{

        private String name;
        private ResumableBatchDownloader.State state;

        public WFBatchEntry(){

        }

        public  WFBatchEntry(RefreshSettings wbatch){
            this.name = wbatch.getName();
            // Records whatever state object the downloader reports at this moment; only this state
            // and the name travel back through toWFDownloadBatch.
            this.state = wbatch.getDownloader().getState();
        }

        public  RefreshSettings toWFDownloadBatch(){
            ResumableBatchDownloader batch =  ResumableBatchDownloader.fromState(getState());
            // Name is set after construction, so any name the RefreshSettings constructor derives
            // is overwritten by the stored one.
            RefreshSettings wfdBatch = new RefreshSettings(batch);
            wfdBatch.setName(getName());
            return wfdBatch;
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
