package org.talnovik.wfdownloader;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of one download. A failure may carry a fail code that tells what went wrong, with
 * its parameters ("new", "old", "value") in the form "key=value&key=value":
 * 1001 no save folder, 1002 canceled, 1003 file size changed, 1004 file type changed,
 * 1005 file exists (value = path), 1006 resume not supported, 1007 incomplete,
 * 1008 HTTP error (value = response message), 1009 resume position invalid (416),
 * 1010 malformed URL, 1011 connection error (see the reason), 1012 attempts used up.
 * Code 0 means the reason alone describes the failure.
 */
public class DownloadResult implements Serializable {

    public static final int NO_SAVE_FOLDER = 1001, CANCELED = 1002, SIZE_CHANGED = 1003,
            TYPE_CHANGED = 1004, FILE_EXISTS = 1005, RESUME_NOT_SUPPORTED = 1006, INCOMPLETE = 1007,
            HTTP_ERROR = 1008, INVALID_RANGE = 1009, MALFORMED_URL = 1010, CONNECTION_ERROR = 1011,
            ATTEMPTS_EXCEEDED = 1012;

    private String fileURL;
    private boolean successful;
    private int httpResponseCode = -1;
    private String failureReason;
    private int failCode;
    private String failCodeParams;

    /**
     * For JAXB and copies.
     */
    public DownloadResult() {
    }

    public static DownloadResult succeeded(String fileURL) {
        DownloadResult result = new DownloadResult();
        result.setFileURL(fileURL);
        result.setSuccessful(true);
        return result;
    }

    public static DownloadResult failed(String fileURL, String reason) {
        return failed(fileURL, 0, -1, null, reason);
    }

    public static DownloadResult failed(String fileURL, int failCode, int httpResponseCode, String failCodeParams, String reason) {
        DownloadResult result = new DownloadResult();
        result.setFileURL(fileURL);
        result.setSuccessful(false);
        result.setFailCode(failCode);
        result.setHttpResponseCode(httpResponseCode);
        result.setFailCodeParams(failCodeParams);
        result.setFailureReason(reason);
        return result;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public int getFailCode() {
        return failCode;
    }

    public void setFailCode(int failCode) {
        this.failCode = failCode;
    }

    public String getFailCodeParams() {
        return failCodeParams;
    }

    public void setFailCodeParams(String failCodeParams) {
        this.failCodeParams = failCodeParams;
    }

    /**
     * "new=10&old=20" gives {new=10, old=20}. A value may hold '=' but not "&key=".
     */
    public Map<String, String> getFailCodeParamsAsMap() {
        Map<String, String> params = new LinkedHashMap<>();
        if (failCodeParams != null && !failCodeParams.isEmpty()) {
            for (String pair : failCodeParams.split("&(?=\\w+=)")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    @Override
    public String toString() {
        return successful ? "succeeded: " + fileURL
                : "failed: " + fileURL + " [" + failCode + ", http " + httpResponseCode + "] " + failureReason;
    }
}
