/*
 * Downloads one web link into a file under a save directory. HTTP and HTTPS addresses go through a
 * retrying loop that can resume a partial file with a Range header; any other URL goes through a
 * simpler URLConnection loop without resume. The public entry points record a DownloadMode and run
 * performDownload, which clears the progress of the last run unless it is resuming and then picks
 * the loop by the address scheme. Pause, cancel, resume and restart calls from other threads share
 * the running, paused, canceled, resuming and restarting flags, whose setters take the object's
 * lock and wake waiting threads. Progress goes out through ProgressListener, decisions come from
 * DownloadCallbacks and RetryHandler, and saveState and restoreState carry settings and progress
 * through a FileDownloadState so a later instance can continue into the same partial file.
 */
package org.talnovik.wfdownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;

import org.talnovik.wfdownloader.exceptions.DownloaderException;
import org.talnovik.wfdownloader.exceptions.DownloaderRuntimeException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.AppConfig;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.MimeTypeUtils;
import org.talnovik.wfdownloader.utils.TextUtils;
import org.talnovik.wfdownloader.utils.TimedInputStream;

/**
 * The raw Callable lets an instance be handed to an executor, and call runs the whole download in
 * that executor's thread through callDownload. Progress counters, the partial file path and the
 * expected size and type all survive between runs, so a later run of the same instance can resume.
 */
public class FileDownloader implements Callable
{
    /**
     * These five values are what resolveCustomFileName compares against the link's
     * "FileExtensionHandleMethod" property to decide which extension, if any, follows the link's
     * custom file name.
     */
    public static final String WORKOUT_EXTENSION_MODE = "workoutExtension";
    public static final String CUSTOM_EXT_MODE = "customExt";
    public static final String FROM_URL_MODE = "fromUrl";
    public static final String FROM_CONTENT_TYPE_MODE = "fromContentType";
    public static final String NO_EXTENSION_MODE = "none";
    private static final Logger LOGGER = Logger.getLogger(FileDownloader.class.getName());
    private static final String URL_SEPARATOR = "/";
    /**
     * Matches a "type/subtype" value and, when present, a "; charset=..." suffix whose value is
     * captured as charsetval. For "text/html; charset=UTF-8" the match is the whole string and
     * charsetval is "UTF-8"; for "image/png" charsetval is null. stripCharset uses it before a
     * type is mapped to an extension.
     */
    private static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("[^;]+/[^;]+(;\\s*charset\\s*=\\s*(?<charsetval>.+))?");
    /**
     * debug only gates the System.out traces in downloadGeneric. throttleEnabled makes throttle
     * sleep, which slows the read loops and gives waitWhileRunning its pause between checks.
     * resumeAllowed is set by restoreState so resume can start a restored download.
     * downloadStarted is set by performDownload, so resume can restart a download that ran once
     * and is neither paused nor canceled.
     */
    private transient boolean debug = false;
    private transient boolean throttleEnabled;
    private transient boolean resumeAllowed;
    private transient boolean downloadStarted;
    /**
     * Defaults to true, so out of the box a name clash makes downloadHttp write to a new numbered
     * file instead of failing or asking, and getFileExistsAction reports CREATE_NUMBERED_FILENAME.
     */
    private volatile boolean createNumberedFileOnFileExists = true; //default value=true
    private volatile boolean overwriteExistingFileMode;
    /**
     * Read for APPEND_TO_EXISTING_FILE and FAIL in downloadHttp and as a fallback in
     * getFileExistsAction; setFileExistsAction keeps the two boolean modes in step with it.
     */
    private volatile FileExistsAction fileExistsAction;
    private volatile boolean enableFileRedownloadFromBeginning;
    /**
     * When true, a changed content length met while resuming is accepted without asking. When
     * false, sizes that are unknown or above contentLengthTolerance go to
     * allowContentLengthChange, and a refusal fails the download with SIZE_CHANGED or
     * INVALID_RANGE.
     */
    private volatile boolean handleContentLengthChanges = true;
    private volatile boolean ignoreHotlinkProtection;
    private volatile boolean enableReplaceSpaceWithP20InUrlOnFail;
    /**
     * Control flags shared with callers on other threads. The setters are synchronized and call
     * notifyAll, which wakes a download thread blocked in waitIfPaused. performDownload clears
     * running, resuming, paused and restarting under the lock when a run ends.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean canceled;
    private volatile boolean resuming;
    private volatile boolean restarting;
    /**
     * -1 means the timeout from AppConfig is used.
     */
    private int connectTimeOut = -1;
    /**
     * Same rule as the connect timeout: -1 or below gives AppConfig.DEFAULT_READ_TIMEOUT through
     * getEffectiveReadTimeOut. The resolved value also bounds each read of a TimedInputStream when
     * that stream is in use.
     */
    private int readTimeOut = -1;
    /**
     * Size of the byte array allocated for each attempt. Every read moves at most this many bytes
     * before the pause and cancel checks run again.
     */
    private transient int bufferSize = AppConfig.BUFFER_SIZE; // can be changed
    /**
     * -1 or any negative value means AppConfig.MAX_RETRIES is used.
     */
    private volatile int maxNumOfRetriesForFailedDownloads = -1;
    /**
     * Bytes of the current file counted so far. addResumeRange sets it to the partial file's
     * length before each attempt and the read loops add each chunk. It is zeroed when a download
     * cannot be resumed or an attempt turns out incomplete.
     */
    private long downloadedBytes = 0;
    /**
     * Full size reported by the last 200 response, stored in downloadHttp's finally block; -1
     * means unknown. A later resume compares the server's new size with it to tell whether the
     * same file is still being served.
     */
    private long expectedFileSize = -1;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. In the size checks, a known expected size at or below
     * this is accepted without asking the callbacks; only unknown or larger sizes reach
     * allowContentLengthChange or allowRedownload. An expected size of 3 MB passes silently, while
     * 10 MB needs the callback's consent.
     */
    private long contentLengthTolerance = (long) (5 * 1024 * 1024);  //in bytes
    private WebLink downloadLink;
    private String saveDirectory;
    /**
     * Path of the file being written. addResumeRange resumes into it when it exists, downloadHttp
     * writes there on a resume, and null lets the next run compute a fresh name. performDownload
     * clears it for a run that is not resuming.
     */
    private String partlyDownloadedFilePath;
    private String customFileName;
    /**
     * Content type of the last 200 response. A resume whose response carries another type,
     * including none, is treated as a different file.
     */
    private String expectedContentType;
    /**
     * Records which entry point started the download, so restartDownload can run it the same way
     * again; saveState stores it by name.
     */
    private DownloadMode downloadMode;
    private DownloadResult downloadResult;   //final result  
    private transient ProgressListener progressListener;
    private transient DownloadCallbacks callbacks;
    /**
     * Consulted after failed connections, non-2xx codes and resume disparities to decide whether
     * to retry or to replace the link.
     */
    private transient RetryHandler responseCodeHandler;
    /**
     * Filled from the Content-Length of a 200 response and cleared by deletePartlyDownloadedFile.
     * getCachedExpectedFileSize falls back to expectedFileSize while it is -1.
     */
    private transient long cachedExpectedFileSize = -1;

    public FileDownloader(WebLink downloadLink, String saveDirectory)
    {
        this.downloadLink = downloadLink;
        this.saveDirectory = saveDirectory;
    }

    public FileDownloader(String downloadAddress, String saveDirectory)
    {
        this.downloadLink = new WebLink(downloadAddress);
        this.saveDirectory = saveDirectory;
    }

    /**
     * Builds an instance with no link or folder and lets restoreState replace both along with the
     * rest of the state. The result also has resumeAllowed set, so it can be started with resume.
     */
    public static FileDownloader fromState(FileDownloadState state)
    {
        FileDownloader fdown = new FileDownloader((String) null, null);
        fdown.restoreState(state);
        return fdown;
    }

    public boolean hasDownloadMode()
    {
        return downloadMode != null;
    }

    private DownloadResult performDownload()
    {
        // A cancel left over from an earlier run would stop this one at its first check, so it is
        // cleared first.
        if (isCanceled()) {
            setCanceled(false);  //so that we can start afresh after a cancel has been issued
        }

        setRunning(true);
        downloadStarted = true;
        DownloadResult lastResult = null;
        try {
            // A resuming run keeps the partial path, byte count and expected size so
            // addResumeRange can ask for the rest of the file. Any other run forgets them and
            // starts at byte zero.
            if (!isResuming()) {
                partlyDownloadedFilePath = null;
                downloadedBytes = 0;
                expectedFileSize = -1;
            }
            downloadResult = null;

            // The lowercase prefix test sends both http and https addresses to the HTTP loop; ftp,
            // file or jar URLs go to downloadGeneric.
            if (getDownloadLink().getAddress().toLowerCase().startsWith("http")) {
                lastResult = downloadHttp(getDownloadLink(), saveDirectory);
            } else {
                lastResult = downloadGeneric(getDownloadLink(), saveDirectory);
            }
        } finally {
            // Runs on success, failure and exceptions alike. Clearing the flags under the lock
            // lets waitWhileRunning and restartInternal see that the run has ended, and resetting
            // restarting lets the next restart through.
            synchronized (this) {
                setRunning(false);
                setResuming(false);
                setPaused(false);
                setRestarting(false);
            }
        }

        return lastResult;
    }

    /**
     * Blocks the caller until the download ends, then returns the same result that is stored as
     * downloadResult and passed to the listener.
     */
    public DownloadResult downloadInCurrentThread()
    {
        downloadMode = DownloadMode.IN_CURRENT_THREAD;
        return performDownload();
    }

    /**
     * Creates a single-thread executor for this one download; every call gets its own.
     */
    public Future<DownloadResult> downloadInAnotherThread()
    {
        downloadMode = DownloadMode.IN_ANOTHER_THREAD;
        Callable<DownloadResult> call = new Callable<DownloadResult>()
        {
            public DownloadResult runDownload()
            {
                return FileDownloader.this.performDownload();
            }

            public DownloadResult call()
            {
                return runDownload();
            }
        };

        // shutdown right after submit lets the executor's thread finish the submitted task and
        // then end; it does not cancel the download. The Future yields the DownloadResult, or
        // throws if performDownload threw.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<DownloadResult> result = executor.submit(call);
        executor.shutdown();
        return result;
    }

    /**
     * Each pass of the loop opens a connection with rebuilt headers, picks a file name, decides
     * whether to resume, append or start over, streams the body and checks completeness. A failure
     * sets lastResult and then either breaks out or continues to another attempt. The finally
     * block counts the attempt and stores the size and type of a 200 response.
     */
    private DownloadResult downloadHttp(WebLink downloadLink, String saveDirectory)
    {
        DownloadResult lastResult = null;
        String fileURL = downloadLink.getAddress();

        // Fails at once with NO_SAVE_FOLDER, before onStart, but still logs the result and reports
        // it to the listener like any other end.
        if (saveDirectory == null || saveDirectory.trim().isEmpty()) {
            lastResult = DownloadResult.failed(fileURL, DownloadResult.NO_SAVE_FOLDER, -1, null, "Couldn't extract save directory. It is either null or empty");

            setRunning(false);
            setResuming(false);
            setPaused(false);

            LOGGER.log(Level.INFO, "Download Result for {0}:- success: {1}, http-code: {2}{3}",
                    new Object[]{fileURL, lastResult.isSuccessful(), lastResult.getHttpResponseCode(), (lastResult.isSuccessful() ? "" : ", fail-reason: " + lastResult.getFailureReason())});

            downloadResult = lastResult;
            notifyResult(downloadResult);  //final result
            return downloadResult;
        }

        LOGGER.log(Level.INFO, "Thread {0} for {1}", new Object[]{Thread.currentThread().getName(), downloadLink});

        HttpURLConnection httpConn = null;
        // The loop runs while attemptCounter <= getMaxRetries(), so with a limit of 3 the counter
        // takes values 0 to 3 and at most four attempts are made. Login retries and the append
        // case decrement it so they use up no attempt. The finally block increments it on every
        // pass, including continue and break.
        int attemptCounter = 0;
        int authCounter = 0;
        final int maxAuthRetries = 3;
        // Content-Length of the latest 2xx response; for a 206 it is the remaining segment, not
        // the whole file. It is only reassigned in the 2xx branch, so later branches see the value
        // of the last such response in this call, or -1.
        long ContentLength = -1;
        String contentType = null;
        boolean success = false;
        boolean fileSizeError = false;
        boolean fileTypeError = false;
        // Once set, the rewritten URL stays in use for later passes instead of being read again
        // from the link.
        boolean fileURLUpdated_404 = false;
        int responseCode = 0;
        //credentials supplied after a 401 response
        DownloadTarget dwt = null;

        // A listener that throws from onStart is logged and ignored, so it cannot stop the
        // download.
        try {
            notifyStarted();
        } catch (Exception e) {
            LOGGER.log(Level.OFF, null, e);
        }

        do {
            if(attemptCounter>0)
            {
                notifyRetry();                
                LOGGER.log(Level.INFO, "{0} retry attempt to download {1}", new Object[]{attemptCounter, fileURL});
            }
            
            //this check is important for retry scenarios    
            checkInterrupted();

            // Checked at the top of every pass, so a cancel issued between attempts ends the loop
            // before a new connection is opened.
            if (isCanceled()) {
                lastResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + fileURL + "' was canceled by user");
                break;
            }

            try {
                fileSizeError = false;
                fileTypeError = false;

                // Headers are rebuilt on every pass, so credentials from a 401 and a Range
                // matching the current partial file are both current.
                Map<String, String> headers = buildRequestHeaders(downloadLink, dwt);
                // When it returns true, addResumeRange has also set downloadedBytes to the partial
                // file's length.
                boolean hasResumeRange = addResumeRange(headers);

                if (!fileURLUpdated_404) {
                    fileURL = downloadLink.getAddress();
                }

                responseCode = 0;
                //if pausing or canceling download then dont touch the connection
                waitIfPaused();

                if (isCanceled()) {
                    lastResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + fileURL + "' was canceled by user");
                    lastResult.setHttpResponseCode(responseCode);
                    break;
                }

                try {
                    // A failed connect or response read tells the handler with code 0, ignores its
                    // answer and rethrows to the IOException catch, which records CONNECTION_ERROR
                    // and lets the loop try again. An interrupt only sets the cancel flag, which
                    // the check below turns into a CANCELED result.
                    httpConn = HttpUtils.openConnection(fileURL, getEffectiveConnectTimeOut(), getEffectiveReadTimeOut(), downloadLink.getRequestMethod(), headers, downloadLink.getPostDataMap());
                    responseCode = httpConn.getResponseCode();
                } catch (IOException ioe) {
                    if (responseCodeHandler != null) {
                        responseCodeHandler.shouldRetry(0, downloadLink, this);
                    }
                    throw ioe;
                } catch (InterruptedException ie) {
                    setCanceled(true);
                }

                waitIfPaused();
                if (isCanceled()) {
                    lastResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + fileURL + "' was canceled by user");
                    lastResult.setHttpResponseCode(responseCode);
                    break;
                }

                LOGGER.log(Level.INFO, "resp code: {0} | url: {1}", new Object[]{responseCode, fileURL});

                // success means exactly 200. A 206 or other 2xx code enters the same branch with
                // success false, which keeps its length and type from becoming the expected ones.
                success = responseCode == HttpURLConnection.HTTP_OK;                

                //success when 200 || 2xx
                if (responseCode == HttpURLConnection.HTTP_OK || (responseCode / 100) == 2) {
                    String fileName = "";
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    contentType = httpConn.getContentType();
                    ContentLength = httpConn.getContentLengthLong();

                    // Only a full response gives the size of the whole file.
                    if (success) {
                        cachedExpectedFileSize = ContentLength;
                    }

                    String customFN = downloadLink.getProperty("CustomFileName");

                    // Name precedence: a name set with setCustomFileName, then the link's
                    // CustomFileName property through resolveCustomFileName, then the
                    // Content-Disposition filename, then the last segment of the final URL after
                    // redirects.
                    if (customFileName != null) {
                        fileName = customFileName;
                    } else if (customFN != null && !customFN.trim().isEmpty()) {
                        fileName = resolveCustomFileName(downloadLink, httpConn);

                    } else if (disposition != null) {
                        // extracts file name from header field
                        fileName = HttpUtils.parseFileNameFromDisposition(disposition);
                        if (fileName == null) {
                            // extracts file name from URL
                            fileName = HttpUtils.getFileName(httpConn.getURL().toExternalForm());
                        }
                    } else {
                        // extracts file name from URL
                        fileName = HttpUtils.getFileName(httpConn.getURL().toExternalForm());
                    }


                    fileName = CacheWriter.sanitizeFileName(fileName, "_");
                    LOGGER.log(Level.FINE, "fileURL = {0} | Content-Type = {1} | Rem-Content-Length = {2} | Content-Disposition = {3}",
                            new Object[]{fileURL, contentType, ContentLength, disposition});

                    String saveFilePath = saveDirectory + File.separator + fileName;

                    // On a resume the existing partial file is the target whatever name this
                    // response suggests, so a changed disposition or redirect does not start a
                    // second file.
                    if (hasResumeRange) {
                        saveFilePath = getPartlyDownloadedFilePath();
                        LOGGER.log(Level.FINE, "overriden file path to {0}", saveFilePath);

                        // Checked only when a 200 answers a Range request for an empty partial
                        // file and a known earlier size differs from the new one. With
                        // handleContentLengthChanges off and the earlier size above the tolerance,
                        // allowContentLengthChange decides; a refusal, or no callbacks at all,
                        // ends the download with SIZE_CHANGED.
                        if (success && expectedFileSize > 0 && downloadedBytes == 0 && expectedFileSize != ContentLength) {
                            LOGGER.log(Level.WARNING, "Resume Inconsistency :- The previous content-length (i.e., expected file size) of {0} gotten when downloading from url {1} differs from the current content-length of {2}. This is only okay for dynamically generated content or else it might indicate a faulty server response.",
                                    new Object[]{expectedFileSize, fileURL, ContentLength});
                            if (!isHandleContentLengthChanges()) {
                                long tolerableLength = getContentLengthTolerance();
                                if (expectedFileSize <= 0 || expectedFileSize > tolerableLength) {

                                    boolean accept = false;
                                    if (getCallbacks() != null) {
                                        accept = getCallbacks().allowContentLengthChange(this, fileURL, expectedFileSize, ContentLength);
                                    }
                                    if (!accept) {
                                        lastResult = DownloadResult.failed(fileURL, DownloadResult.SIZE_CHANGED, -1, "new=" + ContentLength + "&old=" + expectedFileSize, "The content-length since last attempt to download differs from current and the FileDownloader has not been configured to handle this situation. Previous (i.e. expected): " + expectedFileSize + ", Current: " + ContentLength);
                                        lastResult.setHttpResponseCode(responseCode);
                                        break;
                                    }
                                }
                            }
                        }

                    } else if (getPartlyDownloadedFilePath() != null) {
                        // With no Range but a path from an earlier pass, that path is reused when
                        // the computed file already exists, so a numbered file created earlier is
                        // written again instead of yet another numbered copy.
                        File saveFileTry = new File(saveFilePath);
                        if (saveFileTry.exists() && !saveFileTry.isDirectory()) {
                            saveFilePath = getPartlyDownloadedFilePath();
                        }
                    } else {
                        // First pass: the computed path becomes the partial file used by later
                        // resumes and by the names sent to the listener.
                        partlyDownloadedFilePath = saveFilePath;
                    }


                    long segmentSize = 0;

                    // opens input stream from the HTTP connection
                    InputStream inputStream = null;
                    File saveFile;
                    try {
                        inputStream = httpConn.getInputStream();
                        saveFile = new File(saveFilePath);

                        // Name clashes are only handled for a fresh write; a resume, overwrite
                        // mode and a restart write into or over the existing file without these
                        // checks.
                        if (saveFile.exists() && !saveFile.isDirectory() && !hasResumeRange && !isOverwriteExistingFileMode() && !isRestarting()) {
                            if (fileExistsAction == FileExistsAction.APPEND_TO_EXISTING_FILE) {
                                // The existing file becomes the partial one, and the next pass
                                // resumes into it with a Range request. Like a login, this is no
                                // real attempt.
                                partlyDownloadedFilePath = saveFilePath;
                                // The continue still runs the finally block, which increments the
                                // counter again, so this pass costs nothing. The next pass finds
                                // the partial path and sends a Range from the existing file's
                                // length.
                                attemptCounter--;
                                continue;
                            }
                            if (isCreateNumberedFileOnFileExists()) {
                                // The new name is the old one with a millisecond time inserted
                                // before the extension. Recording it as the partial path makes
                                // later passes and resumes use the same file.
                                saveFile = createNumberedFile(saveFile);
                                saveFilePath = saveFile.getAbsolutePath();
                                partlyDownloadedFilePath = saveFilePath; //so that its not null for later
                                LOGGER.log(Level.FINE, "had to create numbered file name {0}", saveFilePath);

                            } else {
                                boolean overwrite = false;
                                // With action FAIL, or with no callbacks, the clash fails with
                                // FILE_EXISTS; otherwise onFileExists decides, and true lets the
                                // code below overwrite the file.
                                if (getCallbacks() != null && fileExistsAction != FileExistsAction.FAIL) {
                                    overwrite = getCallbacks().onFileExists(this, saveFile);
                                }

                                if (!overwrite) {
                                    lastResult = DownloadResult.failed(fileURL, DownloadResult.FILE_EXISTS, -1, "value=" + saveFile.getAbsolutePath(), "The file to be dowloaded would have overwritten an existing file located at '" + saveFile.getAbsolutePath() + "' and the current mode is not in file-overwrite mode.");
                                    lastResult.setHttpResponseCode(responseCode);
                                    break;
                                }
                            }
                        } //end file exists


                        if (!saveFile.exists()) {
                            if (!hasResumeRange) {
                                // if directory does not exist, creates one
                                saveFile.getParentFile().mkdirs();

                                // A false from createNewFile is accepted if the file exists
                                // anyway, for instance created by another process in between; only
                                // a file still missing after the call fails the attempt.
                                if (!saveFile.createNewFile() && !saveFile.exists()) {
                                    throw new DownloaderException("Failed to create file \"" + saveFile.getAbsolutePath() + "\" for download of " + fileURL);
                                }
                            } else {
                                // A Range was sent for a file that is gone; the exception is
                                // caught below and ends this attempt like any other failure.
                                throw new DownloaderException("It's not possible to resume download for a file that doesn't already exist locally.");
                            }
                        }

                        //resume inconsistencies
                        boolean fileSizeMismatch = (responseCode == HttpURLConnection.HTTP_PARTIAL && expectedFileSize != -1 && expectedFileSize != downloadedBytes + ContentLength)
                                || (responseCode == HttpURLConnection.HTTP_OK && expectedFileSize != -1 && expectedFileSize != ContentLength);

                        // Any difference counts, including a response without a type when one was
                        // stored.
                        boolean fileTypeMismatch = expectedContentType != null && !expectedContentType.equals(contentType);
                        boolean fileSizeUndetermined = ContentLength == -1;
                        // A resume cannot continue when the length is unknown, the body is
                        // chunked, a 206 doesn't add up, or a 200 came back for a Range request,
                        // meaning the server sent the whole file again.
                        boolean notResumable = fileSizeUndetermined || (isChunked(httpConn) || ((hasResumeRange && fileSizeMismatch) || (hasResumeRange && success)));

                        if ((hasResumeRange && notResumable) || fileTypeMismatch) {

                            // Full size the server now implies: the 200 length, or the bytes on
                            // disk plus the 206 segment.
                            long currentFileSize = success ? ContentLength : (downloadedBytes + ContentLength);
                            if (fileSizeMismatch) {
                                LOGGER.log(Level.INFO, "The last file size given by the url {0} is not consistent with the current. Can only download this file from beginning. [Expected-size: {1} : Current-size: {2}]",
                                        new Object[]{fileURL, expectedFileSize, currentFileSize});
                            }
                            if (fileTypeMismatch) {
                                LOGGER.log(Level.INFO, "The last file type given by the url {0} is not consistent with the current. Can only download this file from beginning. [Expected-type: {1} : Current-type: {2}]",
                                        new Object[]{fileURL, expectedContentType, contentType});
                            }
                            // An expired link may answer with another file, e.g. a page. The handler can
                            // fetch the link again, and the download then starts over from it.
                            if ((fileSizeMismatch || fileTypeMismatch) && responseCodeHandler != null
                                    && responseCodeHandler.handleResumeDisparity(downloadLink, this, responseCode,
                                            expectedContentType, contentType, expectedFileSize, currentFileSize)) {
                                lastResult = DownloadResult.failed(fileURL, "The link gave another file on resume and was refreshed");
                                lastResult.setHttpResponseCode(responseCode);
                                // The other file's size and type are not taken as the expected ones.
                                fileSizeError = fileSizeMismatch;
                                fileTypeError = fileTypeMismatch;
                                // With the file deleted, the next pass sends no Range and fetches
                                // the refreshed link from byte zero.
                                saveFile.delete();
                                continue;
                            }
                            if (!fileSizeMismatch && !fileTypeMismatch) {
                                LOGGER.log(Level.INFO, "The url {0} appears to not support download resume. Can only download this file from beginning. FYI this type of file needs dedicated internet connection as any disconnection means restarting from the beginning.",
                                        fileURL);
                            }

                            // With redownload disabled, a known expected size at or below the
                            // tolerance still restarts without asking; otherwise allowRedownload
                            // decides, and a refusal, or no callbacks, ends the download.
                            if (!enableFileRedownloadFromBeginning) {

                                long tolerableLength = getContentLengthTolerance();
                                if (expectedFileSize <= 0 || expectedFileSize > tolerableLength) {

                                    boolean allow = false;
                                    if (getCallbacks() != null) {
                                        allow = getCallbacks().allowRedownload(this, fileURL);
                                    }

                                    if (!allow) {
                                        // The fail code names the cause: RESUME_NOT_SUPPORTED when
                                        // size and type are unchanged, otherwise SIZE_CHANGED or
                                        // TYPE_CHANGED, with TYPE_CHANGED kept when both differ
                                        // because it is set last. The error flags stop the finally
                                        // block from storing the new size or type.
                                        if (!fileSizeMismatch && !fileTypeMismatch) {
                                            lastResult = DownloadResult.failed(fileURL, DownloadResult.RESUME_NOT_SUPPORTED, -1, null, "The file appears to not support download resume and can only be downloaded again from the beginning, which was not done. This is because either the option has not been set or user prevented file redownload from beginning for the non-resumable download.");
                                        } else {

                                            if (fileSizeMismatch) {
                                                fileSizeError = true;
                                                lastResult = DownloadResult.failed(fileURL, DownloadResult.SIZE_CHANGED, -1, "new=" + currentFileSize + "&old=" + expectedFileSize, "The server gave a different filesize of " + currentFileSize + " whereas I was expecting filesize of " + expectedFileSize + " as I was about to resume the " + "download. Enable file redownload from beginning option to accept current file properties.");
                                            }

                                            if (fileTypeMismatch) {
                                                fileTypeError = true;
                                                lastResult = DownloadResult.failed(fileURL, DownloadResult.TYPE_CHANGED, -1, "new=" + contentType + "&old=" + expectedContentType, "The server gave a different filetype of " + contentType + " whereas I was expecting filetype of " + expectedContentType + " as I was about to resume the " + "download. Enable file redownload from beginning option to accept current file properties.");
                                            }
                                        }
                                        lastResult.setHttpResponseCode(responseCode);
                                        break;
                                    }
                                }
                            }

                            // A 206 cannot serve as a fresh download, so the partial file and
                            // expected values are dropped and the next pass asks without a Range.
                            // If the attempts run out here, ATTEMPTS_EXCEEDED is the final result.
                            if (!success) {
                                lastResult = DownloadResult.failed(fileURL, DownloadResult.ATTEMPTS_EXCEEDED, -1, null, "Max Number of attempts exceeded for non-resumable download or inconsistent download file");
                                lastResult.setHttpResponseCode(responseCode);
                                deletePartlyDownloadedFile();
                                continue;
                            }


                        }

                        // The stream appends only when the server really continues the file.
                        // Otherwise the file is truncated by the stream below and the count starts
                        // at zero.
                        boolean isResumableSupported = hasResumeRange && !notResumable;
                        if (!isResumableSupported) {
                            downloadedBytes = 0;
                        }

                        notifyFileName(getPartlyDownloadedFilePath());
                        // Reports the full size and the bytes still to come: resuming 400 of 1000
                        // bytes with a 206 of 600 gives onProgress(1000, 600).
                        notifyProgress(ContentLength+downloadedBytes,ContentLength);
                        
                        // A cancel breaks out of the read loop, and closing the stream flushes the
                        // bytes read so far into the file, which a later resume can continue from.
                        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(saveFile, isResumableSupported))) {

                            int bytesRead = -1;
                            byte[] buffer = new byte[getBufferSize()];
                            LOGGER.log(Level.FINE, "about to start receiving bytes for {0}", fileURL);
                            if (AppConfig.USE_TIMED_STREAM) {
                                // The TimedInputStream gets the connection's read timeout;
                                // otherwise the two loops are identical.
                                TimedInputStream tis = new TimedInputStream(inputStream, httpConn.getReadTimeout());
                                while ((bytesRead = tis.read(buffer)) != -1) {
                                    //if user pauses or cancels download, then dont touch the socket
                                    throttle(100);
                                    waitIfPaused();
                                    if (isCanceled()) {
                                        break;
                                    }

                                    outputStream.write(buffer, 0, bytesRead);
                                    downloadedBytes += bytesRead;
                                    segmentSize += bytesRead;
                                    notifyBytesRead(bytesRead);
                                }
                            } else {
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    throttle(100);
                                    waitIfPaused();
                                    if (isCanceled()) {
                                        break;
                                    }

                                    outputStream.write(buffer, 0, bytesRead);
                                    downloadedBytes += bytesRead;
                                    segmentSize += bytesRead;
                                    notifyBytesRead(bytesRead);
                                }
                            }
                        } //end try-with outputStream

                    } //end try
                    finally {
                        // The input stream is closed on a new thread, so this pass doesn't wait
                        // for the close to return.
                        closeInputAsync(inputStream);
                    }

                    // isDownloadComplete checks this pass's bytes against the response's
                    // Content-Length and the length of the file on disk.
                    if (!isDownloadComplete(responseCode, httpConn.getContentLengthLong(), segmentSize, expectedFileSize, saveFilePath)) {

                        // A cancel ends the loop without a retry; any other shortfall is recorded
                        // as INCOMPLETE and retried.
                        if (isCanceled()) {
                            lastResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + fileURL + "' was canceled by user");
                            lastResult.setHttpResponseCode(responseCode);
                            break;
                        }

                        LOGGER.log(Level.WARNING, "File downloaded from {0} to {1} is incomplete. May re-attempt download.", new Object[]{fileURL, saveFilePath});
                        lastResult = DownloadResult.failed(fileURL, DownloadResult.INCOMPLETE, -1, null, "File downloaded from '" + fileURL + "' to '" + saveFilePath + "' is incomplete");
                        lastResult.setHttpResponseCode(responseCode);
                        // Zeroing the count lets the next pass's addResumeRange set it from the
                        // file's length and send a Range for the rest, so the bytes on disk are
                        // kept.
                        downloadedBytes = 0; // in preparation for next iteration
                        continue;

                    }  //end if

                    StringBuilder statusTag = new StringBuilder();
                    // acceptDownload sees the finished file. A rejection deletes it, uses the tag
                    // text as the failure reason and tries again.
                    if (getCallbacks() != null && !getCallbacks().acceptDownload(this, saveFilePath, statusTag)) {
                        lastResult = DownloadResult.failed(fileURL, statusTag.toString());
                        lastResult.setHttpResponseCode(responseCode);
                        new File(saveFilePath).delete();
                        continue;
                    }

                    LOGGER.log(Level.FINE, "{0} downloaded to {1}", new Object[]{fileURL, saveFilePath});
                    disconnectAsync(httpConn);

                    lastResult = DownloadResult.succeeded(fileURL);
                    lastResult.setHttpResponseCode(responseCode);

                    break;

                } else {
                    LOGGER.log(Level.FINE, "Can''t download file. Server replied HTTP code: {0} for: {1}", new Object[]{responseCode, fileURL});
                    String reason = "Can't download file. Server HTTP response: " + responseCode;
                    lastResult = DownloadResult.failed(fileURL, DownloadResult.HTTP_ERROR, responseCode, "value=" + httpConn.getResponseMessage(), reason);
                    lastResult.setHttpResponseCode(responseCode);

                    // A true answer retries as a normal attempt, with headers and address read
                    // from the link again on the next pass.
                    boolean retry = false;
                    if (responseCodeHandler != null) {
                        retry = responseCodeHandler.shouldRetry(responseCode, downloadLink, this);
                    }

                    if (retry) {
                        continue;
                    }

                    // A 404 after a redirect: if the final URL differs from the one requested and
                    // contains spaces, the spaces are encoded and that URL is used from then on. A
                    // redirect to ".../my file.zip" is retried as ".../my%20file.zip".
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        String spacedUrl = httpConn.getURL().toExternalForm();
                        if (!spacedUrl.equals(fileURL)) {
                            spacedUrl = spacedUrl.replace(" ", "%20");
                            if (!spacedUrl.equals(httpConn.getURL().toExternalForm())) {
                                LOGGER.log(Level.INFO, "changing {0} url redirection from {1} to {2}", new Object[]{fileURL, httpConn.getURL().toExternalForm(), spacedUrl});
                                fileURL = spacedUrl;
                                fileURLUpdated_404 = true;
                                continue;
                            }
                        }
                    }

                    // Each 401 asks for credentials. authCounter rises before the check, so the
                    // first two answers are retried without using an attempt and the third 401
                    // falls through to the checks below; a null answer falls through as well.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && getCallbacks() != null) {
                        authCounter++;
                        dwt = getCallbacks().provideCredentials(this, fileURL);
                        if (dwt != null && authCounter < maxAuthRetries) {
                            attemptCounter--; //didn't really do an attempt, just supplied a login
                            continue;
                        }
                    }

                    // 502 and 408 are retried as ordinary attempts.
                    if ((responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) || (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)) {
                        //maybe a retry would work
                        continue;
                    }

                    // A 416 answers a Range that starts past the end of the file.
                    if (responseCode == 416) {
                        //the range request can't be served, so compare the file size instead
                        LOGGER.log(Level.WARNING, "Resume Inconsistency :- The server replied that it cannot supply the portion of file requested at url {0}. This is probably because the part of the file being requested lies beyond the end of the file. This is only okay for dynamically generated content or else it might indicate a faulty server response.", fileURL);
                        // The full length is fetched again. The partial file counts as done when
                        // it is at least that long, or when the length is unknown and the download
                        // isn't canceled.
                        boolean success2 = isPartlyDownloadComplete(fetchContentLength(downloadLink), getPartlyDownloadedFilePath());
                        if (success2) {
                            lastResult = DownloadResult.succeeded(fileURL);
                            lastResult.setFailureReason("This is assumed to be successful eventhough it received a 416 response from the server. This is because the file size from server tallies with the file size on disk. However, you may want to confirm the state of the file yourself by running it!");
                            lastResult.setHttpResponseCode(responseCode);
                            break;
                        }

                        // ContentLength here still holds the value from an earlier 2xx response in
                        // this call, or -1. Unless length changes are handled, an unknown length
                        // or one above the tolerance needs allowContentLengthChange, and a refusal
                        // ends with INVALID_RANGE. Otherwise the partial file is dropped and the
                        // next pass starts over.
                        if (!isHandleContentLengthChanges()) {

                            long tolerableLength = getContentLengthTolerance();
                            if (ContentLength <= 0 || ContentLength > tolerableLength) {

                                boolean allow = false;
                                if (getCallbacks() != null) {
                                    allow = getCallbacks().allowContentLengthChange(this, fileURL, expectedFileSize, ContentLength);
                                }

                                if (!allow) {
                                    lastResult = DownloadResult.failed(fileURL, DownloadResult.INVALID_RANGE, -1, null, "The server replied that it cannot supply the portion of file requested. This is probably because the part of the file being requested lies beyond the end of the file. This is only okay for dynamically generated content or else it might indicate a faulty server response.");
                                    lastResult.setHttpResponseCode(responseCode);
                                    break;
                                }
                            }
                        }

                        deletePartlyDownloadedFile();
                        continue;
                    }

                    // Last step for other codes: when enabled and the URL contains spaces, they
                    // are encoded and the new URL is kept; in every other case the loop stops with
                    // the HTTP_ERROR result.
                    if (!isEnableReplaceSpaceWithP20InUrlOnFail()) {
                        break;
                    }
                    String oldUrl = fileURL;
                    fileURL = fileURL.replace(" ", "%20");
                    if (fileURL.equals(oldUrl)) {
                        break;  //no space to replace so nothing will change so give up
                    }
                    LOGGER.log(Level.INFO, "changing/encoding url from {0} to {1}", new Object[]{oldUrl, fileURL});
                    fileURLUpdated_404 = true;
                }

            } catch (MalformedURLException e) {
                LOGGER.log(Level.SEVERE, "MUE for url: " + fileURL, e);
                lastResult = DownloadResult.failed(fileURL, DownloadResult.MALFORMED_URL, -1, null, "Reason: " + "MUE: " + e);
                break;  //a URL exception cannot be retried

            } catch (IOException e) {

                LOGGER.log(Level.SEVERE, "IOE for url: " + fileURL, e);
                // Connection errors fall through to the next attempt.
                lastResult = DownloadResult.failed(fileURL, DownloadResult.CONNECTION_ERROR, -1, null, "Reason: " + "IOE: " + e);

                if (e instanceof SSLException) {
                    deletePartlyDownloadedFile();   //the partly downloaded data can't be trusted
                }

            } catch (InterruptedException ie) {

                LOGGER.log(Level.SEVERE, "Interrupted Exception for url: " + fileURL, ie);
                //assume interruption from user so no retry at all   
                setCanceled(true);
                lastResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + fileURL + "' was interrupted i.e. canceled by user");
                break;

            } catch (Exception e) {

                LOGGER.log(Level.SEVERE, "Unexpected Exception for url: " + fileURL, e);
                // Other exceptions are recorded and the loop tries again.
                lastResult = DownloadResult.failed(fileURL, "Reason: " + "Unexpected Exception: " + e);

            } finally {

                // Runs on every pass, however it left the try, so the counter and the cleanup
                // below follow every continue and break.
                attemptCounter++;

                // Only a 200 stores its type and size as the expected ones for later resumes, and
                // only when that pass did not flag them as mismatches.
                if (success) {
                    if (!fileTypeError) {
                        expectedContentType = contentType;
                    }
                    if (!fileSizeError) {
                        expectedFileSize = ContentLength;
                    }
                }

                if (httpConn != null) {
                    // Disconnects on a new thread, so the next pass doesn't wait on it.
                    disconnectAsync(httpConn);
                }
            }

        } while (attemptCounter <= getMaxRetries());

        // performDownload's finally clears these flags too.
        setRunning(false);
        setResuming(false);
        setPaused(false);

        LOGGER.log(Level.INFO, "Download Result for {0}:- success: {1}, http-code: {2}{3}",
                new Object[]{fileURL, lastResult.isSuccessful(), lastResult.getHttpResponseCode(), (lastResult.isSuccessful() ? "" : ", fail-reason: " + lastResult.getFailureReason())});

        // Stored before the listener is told, so a listener that calls getDownloadResult sees the
        // final result.
        downloadResult = lastResult; 
        notifyResult(downloadResult);  //final result
        return downloadResult;
    }

    /**
     * Runs HttpURLConnection.disconnect on a new thread; the caller carries on at once.
     */
    private void disconnectAsync(final HttpURLConnection httpConn)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                httpConn.disconnect();
            }
        }.start();
    }

    /**
     * Builds the name from the link's CustomFileName property and adds an extension as chosen by
     * its FileExtensionHandleMethod property. Extensions are appended exactly as returned, with no
     * dot added, so they carry their own dot, as the ".bin" test in isBinExtension shows.
     */
    private String resolveCustomFileName(WebLink downloadLink, HttpURLConnection httpConn)
    {        
        String fileURL = downloadLink.getAddress();
        String contentType = httpConn.getContentType();
        String fileNameWOExt = downloadLink.getProperty("CustomFileName");
        String customExt = downloadLink.getProperty("CustomFileExtension");
        String modeOfExt = downloadLink.getProperty("FileExtensionHandleMethod");
        String saveFPath;
        if (modeOfExt != null) {

            // With mode none, the name is used exactly as given.
            if (modeOfExt.equals(NO_EXTENSION_MODE)) {
                saveFPath = fileNameWOExt;
                LOGGER.fine("CustomFName No custom extension");
            } else if (modeOfExt.equals(CUSTOM_EXT_MODE)) {
                // "report" with a custom extension of ".txt" gives "report.txt".
                saveFPath = fileNameWOExt + customExt;
                LOGGER.fine("CustomFName ext: " + customExt);
            } else if (modeOfExt.equals(FROM_URL_MODE)) {
                // The final URL after redirects is tried first, then the address requested. An
                // empty string means neither has an extension, and the name stays bare.
                String extFromUrl = urlToExtension(httpConn.getURL().toExternalForm());
                if (extFromUrl.isEmpty()) {
                    extFromUrl = urlToExtension(fileURL);
                }

                if (!extFromUrl.isEmpty()) {
                    fileNameWOExt = fileNameWOExt + extFromUrl;
                }
                saveFPath = fileNameWOExt;
                LOGGER.log(Level.FINE, "CustomFName extFromUrl: {0}", extFromUrl);

            } else if (modeOfExt.equals(FROM_CONTENT_TYPE_MODE)) {
                // The charset is stripped before the lookup; a null from MimeTypeUtils leaves the
                // name bare.
                String extFromContentType = mimeTypeToExtension(stripCharset(contentType));
                if (extFromContentType != null) {
                    fileNameWOExt = fileNameWOExt + extFromContentType;
                }

                saveFPath = fileNameWOExt;
                LOGGER.log(Level.FINE, "CustomFName extFromContentType: {0}", extFromContentType);
                
            } else if (modeOfExt.equals(WORKOUT_EXTENSION_MODE)) {
                String extViaUrlTmp = urlToExtension(httpConn.getURL().toExternalForm());
                if (extViaUrlTmp.isEmpty()) {
                    extViaUrlTmp = urlToExtension(fileURL);
                }

                String extensionViaMime = mimeTypeToExtension(stripCharset(contentType));
                String extensionViaUrl = extViaUrlTmp;
                LOGGER.log(Level.FINE, "CustomFName extFromWorkItOut-tmp viaMime: {0} viaUrl: {1}", new Object[]{extensionViaMime, extensionViaUrl});
                String derivedExtension = null;
                // No URL extension means the MIME one is used, which may be null. With both
                // present, the MIME one wins unless it is ".bin", in which case the URL's does. A
                // URL extension with no MIME one leaves derivedExtension null and the name bare.
                // So ".zip" from the URL and ".bin" from the type give ".zip".
                if (extensionViaUrl.isEmpty()) {
                    derivedExtension = extensionViaMime;
                } else if (extensionViaMime != null) {
                    if (isBinExtension(extensionViaMime) && !extensionViaUrl.isEmpty()) {
                        //a generic binary type says little, so prefer the url extension
                        derivedExtension = extensionViaUrl;
                    } else {
                        derivedExtension = extensionViaMime;
                    }
                }

                if (derivedExtension != null) {
                    fileNameWOExt = fileNameWOExt + derivedExtension;
                }
                saveFPath = fileNameWOExt;
                LOGGER.log(Level.FINE, "CustomFName extFromWorkItOut: {0}", derivedExtension);
            } else {
                saveFPath = fileNameWOExt; //unknown mode, so no extension is added
            }
        } else {
            // With no mode, the CustomFileExtension property is appended when it is set.
            if (customExt != null) {
                saveFPath = fileNameWOExt + customExt;
                LOGGER.log(Level.FINE, "CustomFName else2: {0}", customExt);
            } else {
                saveFPath = fileNameWOExt;
            }
        }

        return saveFPath;
    }

    /**
     * Tries AppConfig.CONTENT_LENGTH_RETRIES times and then throws. Inside the 416 branch of the
     * download loop, that exception is caught as an ordinary I/O failure of the current attempt.
     */
    private long fetchContentLength(WebLink link) throws IOException
    {
       // Any exception from HttpUtils.getContentLengthOf counts as one failed try; the first
       // success returns at once.
       int attemptCounter = 0;
        int countMax = AppConfig.CONTENT_LENGTH_RETRIES;
        while (attemptCounter < countMax) {
            try {
                return HttpUtils.getContentLengthOf(link);
            } catch (Exception ioe) {
                attemptCounter++;
                LOGGER.log(Level.SEVERE, "error occured in getting content-length of {0}", link);
            }
        }
        throw new IOException("error occured in getting content-length of " + link);
    }

    /**
     * Thread.interrupted reads and clears the thread's interrupt flag. Turning it into the cancel
     * flag means the loops only have to check isCanceled.
     */
    private void checkInterrupted()
    {
        if (Thread.interrupted()) {
            setCanceled(true);
        }
    }

    /**
     * Copies the link's headers into a new map, so the link's own map is left as it is, then adds
     * Basic authorization from 401 credentials and the Referer.
     */
    private Map<String, String> buildRequestHeaders(WebLink downloadLink, DownloadTarget dwt)
    {
        Map<String, String> connPropsFromWebLink = downloadLink.getHeaderPropertiesMap();       
        Map<String, String> connPropsIndraw = new HashMap<>();

        if (connPropsFromWebLink != null) {
            for (Map.Entry<String, String> entry : connPropsFromWebLink.entrySet()) {
                connPropsIndraw.put(entry.getKey(), entry.getValue());
            }
        }
            
        if (dwt != null) {
            // The value is "Basic " plus the base64 of "user:password" encoded with the platform
            // default charset.
            String userpass = dwt.getUsername() + ":" + dwt.getPassword();
            connPropsIndraw.put("Authorization", "Basic " +
            DatatypeConverter.printBase64Binary(userpass.getBytes()));       
        }
        final String refKey = "Referer";   //sometimes called referrer but referer is correct
        String referrer = downloadLink.getReferringPage();

        // The link's referring page replaces any Referer that came from the link's headers.
        if (referrer != null) {
            connPropsIndraw.put(refKey, referrer);
        }

        // for hotlink protected links the Referer header is set to the base url of the address,
        // unless the link's own connection properties already specify one
        if ((downloadLink.isHotlinkProtected() || isIgnoreHotlinkProtection())
                && (connPropsFromWebLink == null || connPropsFromWebLink.get(refKey) == null)) {
            // For a hotlink-protected link with a referring page and no Referer header of its own,
            // the base URL set here replaces the referring page.
            String rootUrl = HttpUtils.getBaseUrl(downloadLink.getAddress());
            connPropsIndraw.put(refKey, rootUrl);
        }

        return connPropsIndraw;

    }


    /**
     * hasResume stays false in this method, so each pass truncates the file and writes from its
     * start.
     */
    private DownloadResult downloadGeneric(WebLink downloadLink, String saveDirectory)
    {
        DownloadResult downloadResult = null;
        String fileURL = downloadLink.getAddress();
        if (saveDirectory == null || saveDirectory.trim().isEmpty()) {
            return DownloadResult.failed(fileURL, DownloadResult.NO_SAVE_FOLDER, -1, null, "Couldn't extract save directory. It is null or empty");
        }

        URLConnection conn = null;
        // counter rises only on incomplete files and IOExceptions, and the loop continues while it
        // is below getMaxRetries(). A limit of 3 therefore allows three counted failures, and a
        // limit of 0 still makes one attempt because the loop checks at its end.
        int counter = 0;

        notifyStarted();

        do {
            if (counter > 0) {
                System.out.println(counter + " retry attempt to download " + fileURL);
            }

            try {
                URL url = new URL(fileURL);
                conn = url.openConnection();

                boolean hasResume = false;
                conn.setConnectTimeout(getEffectiveConnectTimeOut());
                conn.setReadTimeout(getEffectiveReadTimeOut());

                String fileName = "";
                String headerField = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                long contentLength = conn.getContentLengthLong();

                // "attachment; filename=\"a.txt\"" gives a.txt: the 9 characters of "filename="
                // are skipped, and a leading quote drops the first and last character. An index of
                // 0, or none at all, falls back to the URL.
                if (headerField != null) {
                    // extracts file name from header field
                    int index = headerField.indexOf("filename=");
                    if (index > 0) {
                        fileName = headerField.substring(index + 9, headerField.length()).trim();
                        if (fileName.startsWith("\"")) // strips quotes if any
                        {
                            fileName = fileName.substring(1, fileName.length() - 1);
                        } else if (fileName.isEmpty()) {
                            fileName = HttpUtils.getFileName(fileURL);
                        }

                    } else {
                        fileName = HttpUtils.getFileName(fileURL);
                    }
                } else {
                    // extracts file name from URL
                    fileName = HttpUtils.getFileName(fileURL);

                }

                fileName = CacheWriter.sanitizeFileName(fileName, "_");

                if (debug) {
                    System.out.println("fileName = " + fileName);
                }

                if (debug) {
                    System.out.println("Content-Type = " + contentType + " | Content-Length = "
                            + contentLength + " | Content-Disposition = " + headerField);
                }


                String saveFilePath = saveDirectory + File.separator + fileName;

                if (hasResume) {
                    saveFilePath = getPartlyDownloadedFilePath();
                    if (debug) {
                        System.out.println("overriden file path " + saveFilePath);
                    }
                } else {
                    partlyDownloadedFilePath = saveFilePath;
                }

                InputStream inputStream = conn.getInputStream();

                try {

                    File file = new File(saveFilePath);

                    if (!file.exists()) {

                        if (!hasResume) {
                            // if directory does not exist, creates one

                            file.getParentFile().mkdirs();

                            file.createNewFile();

                        } else {
                            throw new DownloaderException("It's not possible to resume download for a file that doesn't already exist locally");
                        }
                    }

                    if (!hasResume) {
                        downloadedBytes = 0;
                    }
                    // With no resume here, the total and remaining sizes are both the response
                    // length.
                    notifyProgress(contentLength,contentLength);

                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, hasResume))) {
                        int bytesRead = -1;
                        byte[] buffer = new byte[getBufferSize()];
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // Unlike the HTTP loop, each chunk is written before the pause and
                            // cancel checks, and throttle sleeps 10 ms instead of 100.
                            throttle(10);

                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            notifyBytesRead(bytesRead);
                            waitIfPaused();
                            if (isCanceled()) {
                                break;
                            }

                        }
                    }

                } //end try
                finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }


                // A file at least as long as the response's Content-Length counts as complete; an
                // unknown length counts unless canceled. This is tested before the cancel flag, so
                // a cancel after the last chunk still yields success.
                boolean wasSuccessful = isPartlyDownloadComplete(conn.getContentLengthLong(), saveFilePath);

                if (wasSuccessful) {
                    if (debug) {
                        System.out.println(fileName + " file downloaded");
                    }

                    downloadResult = DownloadResult.succeeded(fileURL);

                    break;

                } else if (isCanceled()) {
                    downloadResult = DownloadResult.failed(fileURL, DownloadResult.CANCELED, -1, null, "File downloaded from '" + url.toExternalForm() + "' was canceled by user");
                    break;
                } else {
                    counter++;
                    if (debug) {
                        System.out.println("File downloaded from '" + url.toExternalForm() + "' to '" + saveFilePath + "' is incomplete");
                    }
                    downloadResult = DownloadResult.failed(fileURL, DownloadResult.INCOMPLETE, -1, null, "File downloaded from '" +url.toExternalForm() +"' to '" +  saveFilePath+"' is incomplete");
                }

            } catch (MalformedURLException e) {
                // A malformed URL ends the loop at once.
                LOGGER.log(Level.SEVERE, null, e);
                System.out.println(e + "\nFor file: " + fileURL);
                downloadResult = DownloadResult.failed(fileURL, DownloadResult.MALFORMED_URL, -1, null, "Reason: " + "MUE: " + e);
                break;

            } catch (IOException e) {
                // IOExceptions count toward the limit and are retried; other exceptions end the
                // loop.
                counter++;
                LOGGER.log(Level.SEVERE, null, e);
                System.out.println(e + "\nFor file: " + fileURL);
                downloadResult = DownloadResult.failed(fileURL, DownloadResult.CONNECTION_ERROR, -1, null, "Reason: " + "IOE: " + e);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Unexpected Exception for url: " + fileURL, ex);
                downloadResult = DownloadResult.failed(fileURL, "Reason: " + "Unexpected Exception: " + ex);

                break;

            } //if other exceptions are desired to be retried then add more catch statements above here 


        } while (counter < getMaxRetries());

        // Stored before notifyResult, as in downloadHttp.
        this.downloadResult = downloadResult;
        notifyResult(downloadResult);
        
        return downloadResult;
    }

    /**
     * Sleeps only when throttleEnabled. An interrupt during the sleep becomes a cancel, which the
     * read loops see right after.
     */
    @Deprecated
    private void throttle(int timeMillis)
    {
        if (throttleEnabled) {
            try {
                Thread.sleep(timeMillis);
            } catch (InterruptedException ex) {
                setCanceled(true);
                LOGGER.log(Level.INFO, "download of {0} interrupted", this.getDownloadAddress());
            }
        }
    }
   
    /**
     * Judges one pass of downloadHttp. An unknown or zero length counts as done unless canceled.
     * For a 200, the bytes read and the file length must both equal the length. For a 206, the
     * bytes read must equal the segment and the whole file must equal the expected size: 400
     * earlier bytes plus 600 read gives 1000, matching an expected 1000. Any other code with a
     * known length, or a 206 with no expected size, is logged and reported incomplete.
     */
    private boolean isDownloadComplete(int httpResponseCode, long contentLengthOfSegment, long downloadedSegBytes, long expectedFileSize, String saveFilePath)
    {
        File fileTmp = new File(saveFilePath);
        if (contentLengthOfSegment <= 0) {
            return !isCanceled();
        } else {

            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                if (downloadedSegBytes != contentLengthOfSegment) {
                    LOGGER.log(Level.SEVERE, "downloaded bytes of {0} not equal to expected segment size of {1} for url {2}",
                            new Object[]{downloadedSegBytes, contentLengthOfSegment, this.getDownloadAddress()});
                    return false;
                } else {
                    //also verify against the length of the file on disk
                    return fileTmp.length() == contentLengthOfSegment;
                }
            } else if (httpResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                //check the downloaded byte segment
                if (downloadedSegBytes != contentLengthOfSegment) {
                    LOGGER.log(Level.SEVERE, "downloaded bytes of {0} not equal to expected segment size of {1} for partial download for url {2}",
                            new Object[]{downloadedSegBytes, contentLengthOfSegment, this.getDownloadAddress()});
                    return false;
                }

                //the file on disk holds bytes from previous attempts, so compare its length with the expected total size
                if (expectedFileSize != -1 && expectedFileSize == fileTmp.length()) {
                    return true;
                }
            }
        }

        LOGGER.log(Level.SEVERE, "unable to determine if the download was completed for {0}\nParams - ResponseCode: {1} ExpectedSegmentSize: {2} DownloadedSegBytes: {3} TotalExpectedSize: {4}",
                new Object[]{this.getDownloadAddress(), httpResponseCode, contentLengthOfSegment, downloadedSegBytes, expectedFileSize});

        return false;
    }

    /**
     * Used by downloadGeneric and the 416 case. The >= test means a file longer than the length
     * still counts as complete.
     */
    @Deprecated
    private boolean isPartlyDownloadComplete(long contentLengthOfSegment, String saveFilePath)
    {
        File fileTmp = new File(saveFilePath);
        if (contentLengthOfSegment <= 0) {
            return !isCanceled();
        } else {
            return fileTmp.length() >= contentLengthOfSegment;
        }
    }

    /**
     * Builds a folder-style name from a URL with no length limit.
     */
    public static String deriveNameFromUrl(String url, boolean isSingleMode)
    {
        return deriveNameFromUrl(url, isSingleMode, false, -1);
    }

    /**
     * Single mode names the folder after the last directory of the path; otherwise the path below
     * the host is joined with dashes. With limitLength, a longer name is cut to limit characters
     * and "_trunc" is added, so "abcdefgh" with limit 5 becomes "abcde_trunc". A null name is
     * returned as it is.
     */
    public static String deriveNameFromUrl(String url, boolean isSingleMode, boolean limitLength, int limit)
    {
        String derived;

        if (isSingleMode) {
            derived = lastPathSegmentName(url);
        } else {
            derived = hostPathName(url);
        }


        if (limitLength && derived != null && (derived.length() > limit)) {
            derived = derived.substring(0, limit) + "_trunc";
        }

        return derived;
    }

    //e.g. sm/a/of.txt will return 'a' 
    private static String lastPathSegmentName(String url)
    {
        // A URL without a slash has no directory, so null. With a single slash, as in "a/of.txt",
        // the inner lastIndexOf gives -1, the name starts at 0 and the result is "a".
        if (url.lastIndexOf(URL_SEPARATOR) == -1) {
            return null;
        }
        String sliced = url.substring(0, url.lastIndexOf(URL_SEPARATOR));
        int firstIndex = sliced.lastIndexOf(URL_SEPARATOR) + 1;
        String name = url.substring(firstIndex, url.lastIndexOf(URL_SEPARATOR));
        return CacheWriter.sanitizeFileName(name, "_");
    }

    //e.g. http://host.example/a/b/c/of.txt gives the sanitized form of a-b-c
    private static String hostPathName(String url)
    {
        url = url.substring(url.indexOf("//") + 2);
        int sep1 = url.indexOf(URL_SEPARATOR);
        int sep2 = url.lastIndexOf(URL_SEPARATOR);
        if (sep1 != sep2) {
            url = url.substring(sep1 + 1);
        }

        if (url.lastIndexOf(URL_SEPARATOR) == -1) {
            return null;
        }
        url = url.substring(0, url.lastIndexOf(URL_SEPARATOR));
        url = url.replace(URL_SEPARATOR, "-");

        return CacheWriter.sanitizeFileName(url, "_");
    }

    public String getDownloadAddress()
    {
        return getDownloadLink().getAddress();
    }

    public String getSaveDirectory()
    {
        return saveDirectory;
    }

    public void setSaveDirectory(String saveDirectory)
    {
        this.saveDirectory = saveDirectory;
    }

    public int getMaxNumOfRetriesForFailedDownloads()
    {
        return maxNumOfRetriesForFailedDownloads;
    }
    
    /**
     * Zero makes each loop try once; any negative value falls back to AppConfig.MAX_RETRIES.
     */
    private int getMaxRetries()
    {
        if(maxNumOfRetriesForFailedDownloads <= -1){
            return AppConfig.MAX_RETRIES;
        }else {
            return maxNumOfRetriesForFailedDownloads;
        }
    }

    public void setMaxNumOfRetriesForFailedDownloads(int maxNumOfRetriesForFailedDownloads)
    {
        this.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
    }

    public ProgressListener getProgressListener()
    {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    /**
     * The listener gets only the last name element, not the folder.
     */
    private void notifyFileName(String fileName)
    {
        if(progressListener!= null)
        {
            File file = new File(fileName);
            progressListener.onFileName(file.getName());
        }
        
    }
    
    private void notifyStarted()
    {
        if (progressListener != null) {
            progressListener.onStart();
        }
    }

    private void notifyRetry()
    {
        if (progressListener != null) {
            progressListener.onRetry();
        }
    }
   
    private void notifyPaused()
    {
        if (progressListener != null) {
            progressListener.onPause();
        }
    }

    private void notifyResumed()
    {
        if (progressListener != null) {
            progressListener.onResume();
        }
    }

    /**
     * downloadHttp passes the full size and the remaining bytes; downloadGeneric passes the
     * response length for both.
     */
    private void notifyProgress(long currentTotalSize, long segmentSize)
    {
        if (progressListener != null) {
           progressListener.onProgress(currentTotalSize, segmentSize);
        }
    }

    private void notifyBytesRead(int bytesReadNum)
    {
        if (progressListener != null) {
            progressListener.onBytesRead(bytesReadNum);
        }
    }

    /**
     * A failed result is reported twice: first onError with its fail code and the partial file's
     * name, or null when no path is known, then onResult just as for a success.
     */
    private void notifyResult(DownloadResult result)
    {
        if (progressListener != null) {
            if (result != null && !result.isSuccessful()) {
                String path = getPartlyDownloadedFilePath();
                progressListener.onError(result.getFailCode(), path == null ? null : new File(path).getName(), saveDirectory);
            }
            progressListener.onResult(result);
        }
    }

    /**
     * Synchronized with setRunning, so waitWhileRunning and saveState see a settled value.
     */
    public synchronized boolean isRunning()
    {
        return running;
    }

    private synchronized void setRunning(boolean running)
    {
        this.running = running;
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * notifyAll wakes the thread waiting in waitIfPaused so it can see that the pause has ended.
     */
    private synchronized void setPaused(boolean paused)
    {
        this.paused = paused;
        notifyAll(); //wake up all threads engage in file download
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Waking waiters here lets a paused download notice the cancel and leave its wait.
     */
    private synchronized void setCanceled(boolean canceled)
    {
        this.canceled = canceled;
        notifyAll(); //wake up all threads engage in file download
    }

    /**
     * Pause the current downloading process. This method should be called in
     * conjunction with resume() method to resume the process.
     *
     */
    public void pause()
    {
        //allow continous calls i.e. pausing a paused download
        setPaused(true);
    }

    /**
     * Cancels the current download. A canceled download can be started again
     * by calling resume().
     *
     */
    public void cancel()
    {
        // Only raises the flag. The running loop sees it at its next check, ends with CANCELED and
        // leaves the partial file on disk.
        setCanceled(true); 
    }

    /**
     * Resume the download process after it has been paused or canceled. This method should be called after
     * pause() was called.
     * 
     */
    public void resume()
    {
        // The flags are read before they are cleared, since the branches below depend on their
        // earlier values.
        boolean wasCanceled = isCanceled();
        boolean wasPaused = isPaused();
        boolean isResumable = isResumeAllowed();
        // A canceled run has to finish first; clearing the flag while it is still going would let
        // its read loop carry on.
        if (wasCanceled) {
            //the canceled run must end before the flag is cleared
            waitWhileRunning();
        }
        // Clearing the pause wakes a paused download, which carries on in its own thread; that is
        // all resume does for a paused download.
        setPaused(false);
        setCanceled(false);

        if (wasCanceled) {
            //a canceled download is started again in resume mode so that
            //the partly downloaded file on disk is kept
            restartDownload();
        } else if (!wasPaused && (isResumable || downloadStarted)) {
            // A download that is neither paused nor canceled is started again when it was restored
            // or has run before, for example after it ended with a failure.
            restartDownload();
        } else if (!wasPaused && !wasCanceled && !isResumable) {

            // Otherwise resume has nothing to act on.
            String notResumable = "A resume download operation is only valid after a download motion has been paused or canceled ";
            throw new DownloaderRuntimeException(notResumable);
        }
    }

    /**
     * resuming stays true into performDownload, so the partial path and byte count survive and the
     * next request asks for the rest. In IN_CURRENT_THREAD mode, the caller of resume runs the
     * whole download; a mode that is null or NOT_SET throws.
     */
    private void restartDownload()
    {
        setResuming(true);

        if (DownloadMode.IN_ANOTHER_THREAD.equals(this.downloadMode)) {
            downloadInAnotherThread();
        } else if (DownloadMode.IN_CURRENT_THREAD.equals(this.downloadMode)) {
            downloadInCurrentThread();
        } else {
            throw new DownloaderRuntimeException("A resume download operation is only valid after a download motion has been paused or canceled ");
        }
    }

    //supresses the cancel and pause flag if it exists
    //if its running then it allows resume to work and continue 
    public void clearPauseAndCancel()
    {
        setResuming(true); //must be set before the pause and cancel flags are cleared
        setPaused(false);
        setCanceled(false);
    }

    private boolean isResuming()
    {
        return resuming;
    }

    /**
     * Also notifies waiters, as the other flag setters do.
     */
    private synchronized void setResuming(boolean resuming)
    {
        this.resuming = resuming;
        notifyAll();
    }

    /**
     * Starts the download again from byte zero in a new thread.
     */
    public Future<DownloadResult> restart()
    {
        return restartInternal(false);
    }

    /**
     * Like restart, but deletes the partial file first.
     */
    public Future<DownloadResult> restartWithFileReset()
    {
        return restartInternal(true);
    }

    /**
     * Restarts always use a new thread, whatever mode started the download.
     */
    private Future<DownloadResult> restartInternal(boolean deleteFile)
    {

        // The check and the set happen under one lock, so two concurrent restarts cannot both get
        // through.
        synchronized (this) {
            if (isRestarting()) {
                throw new DownloaderRuntimeException("This download is already being restarted");
            }
            setRestarting(true);
        }

        // A running download is canceled and waited for, so only one run uses the file.
        if (isRunning()) {
            //cancels the download before restarting it
            cancel();
            waitWhileRunning();
        }

        if (deleteFile) {
            deletePartlyDownloadedFile();
        }

        // The ended run's performDownload cleared the flag in its finally, so it is set again.
        // While it is set, downloadHttp skips the file-exists checks and writes over the file.
        setRestarting(true);
        // With resuming false, performDownload also clears the partial path and the byte count.
        setResuming(false); //because we are not resuming but starting anew   
        return downloadInAnotherThread();
    }

    public synchronized boolean isRestarting()
    {
        return restarting;
    }

    private synchronized void setRestarting(boolean isRestarting)
    {
        this.restarting = isRestarting;
    }

    /**
     * Synchronized because wait needs the monitor; waiting releases it so pause, resume and cancel
     * calls can run. onPause fires once per pause, the loop ends when the pause is lifted or the
     * download is canceled, and onResume follows only when it was not canceled. An interrupt while
     * waiting becomes a cancel.
     */
    private synchronized void waitIfPaused()
    {
        if (isPaused()) {
            notifyPaused();
            while (isPaused() && !isCanceled()) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    setCanceled(true);
                    LOGGER.log(Level.FINER, "Download of {0} has been interrupted", this.getDownloadLink().getAddress());
                }
            }

            checkInterrupted();

            if (!isCanceled()) {
                notifyResumed();
            }

        } else {
            checkInterrupted();
        }
    }

    /**
     * Adds an open-ended Range from the partial file's length: 400 bytes on disk gives
     * "bytes=400-". It returns false and sends no Range when there is no path, the file is missing
     * or is a folder, or it is shorter than the bytes already counted. An empty file still gets
     * "bytes=0-".
     */
    private boolean addResumeRange(Map<String, String> connProperties)
    {
        if (getPartlyDownloadedFilePath() == null) {
            return false;
        }

        File fileTester = new File(getPartlyDownloadedFilePath());
        if (fileTester.exists() && !fileTester.isDirectory()) {
            long actualContentLength = fileTester.length();
            if (getDownloadedBytes() > 0 && (actualContentLength < getDownloadedBytes())) {
                return false;
            }

            downloadedBytes = actualContentLength;//important
            connProperties.put("Range", "bytes=" + actualContentLength + "-");
            return true;
        } else
        {
            return false;
        }
    }

    private boolean isChunked(HttpURLConnection httpURLConnection)
    {
        // a chunked response is streamed without a known length
        String chunk = httpURLConnection.getHeaderField("Transfer-Encoding");
        if (chunk == null)
        {
            return false;
        }
        
        // The test ignores case and accepts any value that contains "chunked".
        return chunk.toLowerCase().contains("chunked");
    }   

    /**
     * Clears the state of the last run so the download starts again from the beginning; the link
     * and the save folder stay.
     */
    public void reset()
    {
        // Only the timeouts, retry limit, partial path, mode and result are cleared; the flags,
        // expected size and type, byte count and listeners stay.
        connectTimeOut = -1;
        readTimeOut = -1;
        maxNumOfRetriesForFailedDownloads = -1;
        partlyDownloadedFilePath = null;
        downloadMode = null;
        downloadResult = null;
    }

    /**
     * Refused while running because the counters and path are still changing.
     */
    public FileDownloadState saveState()
    {
        if (isRunning()) {
            throw new DownloaderRuntimeException("You cannot get a file download state while the dowload is running as it will become invalid later. Either call cancel() first or wait for download to complete.");
        }

        // Only the fields copied below go into the state; the custom file name, file-exists
        // action, tolerance, buffer size, listeners, callbacks and handler are not copied.
        FileDownloader.FileDownloadState state = new FileDownloader.FileDownloadState();

        DownloadResult dresult = getDownloadResult();
        // completed is true only when a last result exists and was successful.
        state.setCompleted(dresult == null ? false : dresult.isSuccessful());
        state.setDownloadMode(DownloadMode.modeToString(this.downloadMode));
        state.setWebLink(getDownloadLink());
        state.setIgnoreHotlinkProtection(isIgnoreHotlinkProtection());
        state.setConnectTimeOut(connectTimeOut);
        state.setReadTimeOut(readTimeOut);
        state.setMaxNumOfRetriesForFailedDownloads(maxNumOfRetriesForFailedDownloads);
        state.setCreateNumberedFileOnFileExists(createNumberedFileOnFileExists);
        state.setOverwriteExistingFileMode(overwriteExistingFileMode);
        state.setEnableFileRedownloadFromBeginning(enableFileRedownloadFromBeginning);
        state.setEnableReplaceSpaceWithP20InUrlOnFail(enableReplaceSpaceWithP20InUrlOnFail);
        state.setHandleContentLengthChanges(handleContentLengthChanges);
        state.setExpectedContentType(expectedContentType);
        state.setExpectedFileSize(expectedFileSize);
        state.setDownloadedBytes(getDownloadedBytes());
        state.setPartlyDownloadedFilePath(getPartlyDownloadedFilePath());
        state.setSaveDirectory(saveDirectory);
        state.setDownloadResult(dresult);

        return state;
    }

    /**
     * reset clears the fields it covers first, then everything saveState wrote is copied back. The
     * stored mode must be null or a DownloadMode name, since valueOf throws on anything else.
     * resumeAllowed is set so resume can start the restored download.
     */
    public void restoreState(FileDownloadState fileDownloadState)
    {
        if (isRunning()) {
            throw new DownloaderRuntimeException("You cannot set the file download state while the dowload is running. . Either call cancel() first or wait for download to complete.");
        }

        reset();
        setConnectTimeOut(fileDownloadState.getConnectTimeOut());
        setReadTimeOut(fileDownloadState.getReadTimeOut());
        ignoreHotlinkProtection = fileDownloadState.isIgnoreHotlinkProtection();
        downloadLink = fileDownloadState.getWebLink();
        downloadResult = fileDownloadState.getDownloadResult();
        downloadMode = DownloadMode.modeFromString(fileDownloadState.getDownloadMode());
        expectedFileSize = fileDownloadState.getExpectedFileSize();
        downloadedBytes = fileDownloadState.getDownloadedBytes();
        partlyDownloadedFilePath = fileDownloadState.getPartlyDownloadedFilePath();
        expectedContentType = fileDownloadState.getExpectedContentType();
        maxNumOfRetriesForFailedDownloads = fileDownloadState.getMaxNumOfRetriesForFailedDownloads();
        createNumberedFileOnFileExists = fileDownloadState.isCreateNumberedFileOnFileExists();
        overwriteExistingFileMode = fileDownloadState.isOverwriteExistingFileMode();
        enableFileRedownloadFromBeginning = fileDownloadState.isEnableFileRedownloadFromBeginning();
        enableReplaceSpaceWithP20InUrlOnFail = fileDownloadState.isEnableReplaceSpaceWithP20InUrlOnFail();
        handleContentLengthChanges = fileDownloadState.isHandleContentLengthChanges();
        saveDirectory = fileDownloadState.getSaveDirectory();
        setResumeAllowed(true);
    }

    /**
     * Runs in the calling thread; call delegates here.
     */
    public DownloadResult callDownload()
    {
        LOGGER.finer("In call() for[ " +getDownloadAddress());
        return downloadInCurrentThread();
    }

    public WebLink getDownloadLink()
    {
        return downloadLink;
    }

    public DownloadResult getDownloadResult()
    {
        return downloadResult;
    }

    public int getConnectTimeOut()
    {
        return connectTimeOut;
    }

    /**
     * -1 or below means the AppConfig default; 0 and positive values go to the connection as
     * given.
     */
    private int getEffectiveConnectTimeOut()
    {
        if (connectTimeOut <= -1) {
            return AppConfig.DEFAULT_CONNECT_TIMEOUT;
        }

        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut)
    {
        this.connectTimeOut = connectTimeOut;
    }

    public int getReadTimeOut()
    {
        return readTimeOut;
    }

    private int getEffectiveReadTimeOut()
    {
        if (readTimeOut <= -1) {
            return AppConfig.DEFAULT_READ_TIMEOUT;
        }

        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut)
    {
        this.readTimeOut = readTimeOut;
    }

    public String getCustomFileName()
    {
        return customFileName;
    }

    public void setCustomFileName(String customFileName)
    {
        this.customFileName = customFileName;
        this.partlyDownloadedFilePath = null; //ensures that the old value is not used to resolve an invalid file name                   
    }

    public boolean isOverwriteExistingFileMode()
    {
        return overwriteExistingFileMode;
    }

    public void setOverwriteExistingFileMode(boolean overwriteExistingFileMode)
    {
        this.overwriteExistingFileMode = overwriteExistingFileMode;
    }

    public long getDownloadedBytes()
    {
        return downloadedBytes;
    }

    public boolean isEnableFileRedownloadFromBeginning()
    {
        return enableFileRedownloadFromBeginning;
    }

    public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning)
    {
        this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
    }

    public boolean isCreateNumberedFileOnFileExists()
    {
        return createNumberedFileOnFileExists;
    }

    public void setCreateNumberedFileOnFileExists(boolean createNumberedFileOnFileExists)
    {
        this.createNumberedFileOnFileExists = createNumberedFileOnFileExists;
    }

    /**
     * Derived from the two file modes; ASK_WHAT_TO_DO when neither is on and no other action was
     * set.
     */
    public FileExistsAction getFileExistsAction()
    {
        // Overwrite wins over numbering, and since numbering defaults to true, a new downloader
        // reports CREATE_NUMBERED_FILENAME.
        if (isOverwriteExistingFileMode()) {
            return FileExistsAction.OVERWRITE_EXISTING_FILE;
        } else if (isCreateNumberedFileOnFileExists()) {
            return FileExistsAction.CREATE_NUMBERED_FILENAME;
        }
        return fileExistsAction == null ? FileExistsAction.ASK_WHAT_TO_DO : fileExistsAction;
    }

    /**
     * Sets the two file modes to match: ASK_WHAT_TO_DO, APPEND_TO_EXISTING_FILE and FAIL turn both
     * off.
     */
    public void setFileExistsAction(FileExistsAction fileExistsAction)
    {
        // Choosing OVERWRITE_EXISTING_FILE or CREATE_NUMBERED_FILENAME also turns the other mode
        // off.
        this.fileExistsAction = fileExistsAction;
        this.overwriteExistingFileMode = fileExistsAction == FileExistsAction.OVERWRITE_EXISTING_FILE;
        this.createNumberedFileOnFileExists = fileExistsAction == FileExistsAction.CREATE_NUMBERED_FILENAME;
    }

    //file is guaranteed to exist
    private File createNumberedFile(File inputFile)
    {
        // "movie.mp4" becomes "movie_<millis>.mp4" and "README" becomes "README_<millis>". Only
        // the last dot counts, so "a.tar.gz" gives "a.tar_<millis>.gz". A taken name retries with
        // a new time, repeating until the clock moves on.
        String fname = inputFile.getName();
        int index = fname.lastIndexOf(".");
        String newName;
        long time = System.currentTimeMillis();
        String sep = "_";
        if (index == -1) {
            newName = fname + sep + time;  // filename_167789898
        } else {
            newName = fname.substring(0, index) + sep + time + fname.substring(index);
        }

        File newFile = new File(inputFile.getParentFile(), newName);
        if (newFile.exists()) {
            return createNumberedFile(inputFile);
        }

        return newFile;
    }

    public boolean isHandleContentLengthChanges()
    {
        return handleContentLengthChanges;
    }

    public void setHandleContentLengthChanges(boolean handleContentLengthChanges)
    {
        this.handleContentLengthChanges = handleContentLengthChanges;
    }

    public long getContentLengthTolerance()
    {
        return contentLengthTolerance;
    }

    public void setContentLengthTolerance(long contentLengthTolerance)
    {
        this.contentLengthTolerance = contentLengthTolerance;
    }

    private void deletePartlyDownloadedFile()
    {
        // The expected size and type are cleared with the file, so the next response isn't
        // compared with the dropped one; the path itself is kept.
        downloadedBytes = 0;
        expectedFileSize = -1;
        expectedContentType = null;
        cachedExpectedFileSize = -1;

        String filePath = getPartlyDownloadedFilePath();
        if (filePath != null) {
            File prevFile = new File(filePath);
            if (prevFile.exists()) {
                prevFile.delete();
            }
        }
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    /**
     * Polls the running flag. The gap between checks comes from throttle, which sleeps only when
     * throttling is enabled.
     */
    private void waitWhileRunning()
    {
        while (this.isRunning()) {
            throttle(500);
        }
    }

    public DownloadCallbacks getCallbacks()
    {
        return callbacks;
    }

    public void setCallbacks(DownloadCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public RetryHandler getResponseCodeHandler()
    {
        return responseCodeHandler;
    }

    public void setResponseCodeHandler(RetryHandler responseCodeHandler)
    {
        this.responseCodeHandler = responseCodeHandler;
    }

    public boolean isIgnoreHotlinkProtection()
    {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection)
    {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    /**
     * Returns the length of a 200 seen in this session when there is one, else the expected size,
     * which may come from a restored state; -1 means neither is known. The fallback value is kept
     * for later calls.
     */
    public long getCachedExpectedFileSize()
    {
        if (cachedExpectedFileSize == -1) {
            cachedExpectedFileSize = expectedFileSize;
        }
        return cachedExpectedFileSize;
    }

    public String getPartlyDownloadedFilePath()
    {
        return partlyDownloadedFilePath;
    }

    public boolean isResumeAllowed()
    {
        return resumeAllowed;
    }

    private void setResumeAllowed(boolean resumeAllowed)
    {
        this.resumeAllowed = resumeAllowed;
    }

    /**
     * Call order in downloadHttp: onStart once, onRetry before each later attempt, onFileName and
     * onProgress before the body, onBytesRead for each chunk, onPause and onResume around a pause,
     * and at the end onError for a failure followed by onResult.
     */
    public static interface ProgressListener
    {
        public void onStart();
        public void onRetry();
        public void onProgress(long currentTotalSize, long remLength);
        public void onBytesRead(long bytesRead);
        public void onPause();
        public void onResume();
        public void onResult(DownloadResult result);
        public void onFileName(String fileName);

        /**
         * Sent before onResult when a download failed, with the fail code of its result.
         */
        public default void onError(int failCode, String fileName, String saveDirectory)
        {
        }

        /**
         * A status sent through notifyStatus, e.g. "RESOLVING_HTTP_ERROR".
         */
        public default void onEvent(String eventName, Object data)
        {
        }
    }

    /**
     * A ProgressListener under other names; it goes wherever a ProgressListener does.
     */
    public static interface DownloadListener extends ProgressListener
    {
        /**
         * Each renamed method receives what the matching ProgressListener method would. The
         * defaults below do the forwarding, so an implementer supplies these four and the rest of
         * ProgressListener.
         */
        public void onFileNameResolved(String fileName);

        public void onSizeDetermined(long expectedSize, long remainingBytes);

        public void onBytesTransferred(long bytes);

        public void onFinish(DownloadResult result);

        @Override
        public default void onFileName(String fileName)
        {
            onFileNameResolved(fileName);
        }

        @Override
        public default void onProgress(long currentTotalSize, long remLength)
        {
            onSizeDetermined(currentTotalSize, remLength);
        }

        @Override
        public default void onBytesRead(long bytesRead)
        {
            onBytesTransferred(bytesRead);
        }

        @Override
        public default void onResult(DownloadResult result)
        {
            onFinish(result);
        }
    }

    /**
     * Passes a status to the progress listener's onEvent, e.g. while a failed link is being
     * refreshed.
     */
    public void notifyStatus(String eventName, Object data)
    {
        if (progressListener != null) {
            progressListener.onEvent(eventName, data);
        }
    }

    /**
     * Returns null for a null or unmatched type. With a charset present, TextUtils.removeCharset
     * gets the matched text together with the charset value.
     */
    private String stripCharset(String contentType)
    {
        if (contentType == null) {
            return null;
        }

        String val = null;
        Matcher matcher = CONTENT_TYPE_PATTERN.matcher(contentType);
        if (matcher.find()) {
            val = matcher.group();
            String charset = matcher.group("charsetval");
            if (charset != null) {
                try {
                    val = TextUtils.removeCharset(val, charset);
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return val;
    }

    private String mimeTypeToExtension(String mimeType)
    {
        return MimeTypeUtils.getExtension(mimeType);   

    }

    private String urlToExtension(String fileUrl)
    {
        return HttpUtils.getFileExtension(fileUrl);
    }

    private boolean isBinExtension(String extension)
    {
        // The comparison ignores case, so ".BIN" counts too.
        if (extension.toLowerCase().equals(".bin")) {
            return true;
        }
        return false;
    }

    private void closeOutputAsync(final OutputStream out)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    /**
     * Accepts null. The close runs on a new thread, and a failure there is only logged.
     */
    private void closeInputAsync(final InputStream in)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try {

                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    public boolean isEnableReplaceSpaceWithP20InUrlOnFail()
    {
        return enableReplaceSpaceWithP20InUrlOnFail;
    }

    public void setEnableReplaceSpaceWithP20InUrlOnFail(boolean enableReplaceSpaceWithP20InUrlOnFail)
    {
        this.enableReplaceSpaceWithP20InUrlOnFail = enableReplaceSpaceWithP20InUrlOnFail;
    }

    /**
     * Consulted by downloadHttp: provideCredentials on a 401, onFileExists on a name clash,
     * allowRedownload and allowContentLengthChange when a resume is not possible and the size is
     * outside the tolerance, and acceptDownload once a file is complete. With no callbacks set,
     * each of these cases takes the refusing path and acceptDownload is skipped.
     */
    public static interface DownloadCallbacks
    {
        /**
         * Asks for the username and password to use for this download
         * request, e.g. to access password protected content.
         *
         * @param failedDownloader the underlying downloader
         * @param failedAddress the url of download that failed to authenticate
         * with the given credientials (if any)
         * @return a new credentials object for the download. If null is
         * returned the download is not retried with credentials.
         */
        public DownloadTarget provideCredentials(FileDownloader failedDownloader, String failedAddress);

        /**
         * Request to proceed to overwrite an existing file when the underlying
         * FileDownloader is not in overwrite mode and a file has been
         * encountered whose name and location is the same as the implied
         * location it is going to download to.
         *
         * @param failedDownloader the underlying downloader
         * @param existingFile the file that would have been overwritten
         * @return {@code true} to overwrite file; {@code false} to abort file
         * downloading
         */
        public boolean onFileExists(FileDownloader failedDownloader, File existingFile);

        /**
         * Asks whether the download may be restarted from the beginning when
         * it cannot be resumed. Only called if the expected file size is
         * unknown or greater than the content-length tolerance.
         *
         * @param failedDownloader the underlying downloader
         * @param destinationUrl the url of the destination file being downloaded
         * @return {@code true} if file can be redownloaded from beginning;
         * {@code false} otherwise
         */
        public boolean allowRedownload(FileDownloader failedDownloader, String destinationUrl);

        /**
         * Determines whether a changed content length is to be accepted in
         * place of the expected file size. Only called if the size in question
         * is unknown or greater than the content-length tolerance, which can
         * be set with {@code setContentLengthTolerance(threshold); }.
         *
         * @param failedDownloader the FileDownloader that found a size other
         * than expected
         * @param destinationUrl the url of the destination file being downloaded
         * @param expectedSize the previous (or expected) file size at the url
         * @param currentSize the new or current size gotten from the server at
         * the url
         * @return {@code true} if the new size is to be accepted;
         * {@code false} otherwise
         */
        public boolean allowContentLengthChange(FileDownloader failedDownloader, String destinationUrl, long expectedSize, long currentSize);

        /**
         * Asked when the whole file has been downloaded. A rejected file is deleted and the
         * download is attempted again.
         *
         * @param downloader the underlying downloader
         * @param filePath the downloaded file
         * @param outStatusTag receives the reason for a rejection
         * @return {@code true} to keep the download
         */
        public default boolean acceptDownload(FileDownloader downloader, String filePath, StringBuilder outStatusTag)
        {
            return true;
        }
    }

    /**
     * A JAXB root with a public no-arg constructor and a getter and setter for each field, so it
     * can be written as XML or through Java serialization. It mirrors the downloader fields that
     * saveState copies, with the mode kept as the enum name.
     */
    @XmlRootElement
    public static class FileDownloadState implements Serializable
    {
        private WebLink webLink;
        private String saveDirectory;
        private String partlyDownloadedFilePath;
        private String expectedContentType;
        private String downloadMode;
        private int connectTimeOut;
        private int readTimeOut;
        private int maxNumOfRetriesForFailedDownloads;
        private long expectedFileSize;
        private long downloadedBytes;
        /**
         * Set by saveState from the result; restoreState does not read it.
         */
        private boolean completed;
        private DownloadResult downloadResult;
        private boolean createNumberedFileOnFileExists;
        private boolean overwriteExistingFileMode;
        private boolean enableFileRedownloadFromBeginning;
        private boolean handleContentLengthChanges;
        private boolean ignoreHotlinkProtection;
        private boolean enableReplaceSpaceWithP20InUrlOnFail;

        public FileDownloadState()
        {
        }

        public String getSaveDirectory()
        {
            return saveDirectory;
        }

        public void setSaveDirectory(String saveDirectory)
        {
            this.saveDirectory = saveDirectory;
        }

        public String getPartlyDownloadedFilePath()
        {
            return partlyDownloadedFilePath;
        }

        public void setPartlyDownloadedFilePath(String downloadedFilePath)
        {
            this.partlyDownloadedFilePath = downloadedFilePath;
        }

        public long getDownloadedBytes()
        {
            return downloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes)
        {
            this.downloadedBytes = downloadedBytes;
        }

        public boolean isCompleted()
        {
            return completed;
        }

        public void setCompleted(boolean completed)
        {
            this.completed = completed;
        }

        public int getConnectTimeOut()
        {
            return connectTimeOut;
        }

        public void setConnectTimeOut(int connectTimeOut)
        {
            this.connectTimeOut = connectTimeOut;
        }

        public int getReadTimeOut()
        {
            return readTimeOut;
        }

        public void setReadTimeOut(int readTimeOut)
        {
            this.readTimeOut = readTimeOut;
        }

        public DownloadResult getDownloadResult()
        {
            return downloadResult;
        }

        public void setDownloadResult(DownloadResult downloadResult)
        {
            this.downloadResult = downloadResult;
        }

        public int getMaxNumOfRetriesForFailedDownloads()
        {
            return maxNumOfRetriesForFailedDownloads;
        }

        public void setMaxNumOfRetriesForFailedDownloads(int maxNumRetries)
        {
            this.maxNumOfRetriesForFailedDownloads = maxNumRetries;
        }

        public boolean isOverwriteExistingFileMode()
        {
            return overwriteExistingFileMode;
        }

        public void setOverwriteExistingFileMode(boolean exclusiveFileMode)
        {
            this.overwriteExistingFileMode = exclusiveFileMode;
        }

        public boolean isEnableFileRedownloadFromBeginning()
        {
            return enableFileRedownloadFromBeginning;
        }

        public void setEnableFileRedownloadFromBeginning(boolean enableFileDownloadPrematurely)
        {
            this.enableFileRedownloadFromBeginning = enableFileDownloadPrematurely;
        }

        public long getExpectedFileSize()
        {
            return expectedFileSize;
        }

        public void setExpectedFileSize(long expectedFileSize)
        {
            this.expectedFileSize = expectedFileSize;
        }

        public boolean isCreateNumberedFileOnFileExists()
        {
            return createNumberedFileOnFileExists;
        }

        public void setCreateNumberedFileOnFileExists(boolean createNumberedFileOnFileExists)
        {
            this.createNumberedFileOnFileExists = createNumberedFileOnFileExists;
        }

        public boolean isHandleContentLengthChanges()
        {
            return handleContentLengthChanges;
        }

        public void setHandleContentLengthChanges(boolean handleContentLengthChanges)
        {
            this.handleContentLengthChanges = handleContentLengthChanges;
        }

        public boolean isIgnoreHotlinkProtection()
        {
            return ignoreHotlinkProtection;
        }

        public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection)
        {
            this.ignoreHotlinkProtection = ignoreHotlinkProtection;
        }

        public WebLink getWebLink()
        {
            return webLink;
        }

        public void setWebLink(WebLink webLink)
        {
            this.webLink = webLink;
        }

        public String getExpectedContentType()
        {
            return expectedContentType;
        }

        public void setExpectedContentType(String contentType)
        {
            this.expectedContentType = contentType;
        }

        public String getDownloadMode()
        {
            return downloadMode;
        }

        public void setDownloadMode(String downloadMode)
        {
            this.downloadMode = downloadMode;
        }

        public boolean isEnableReplaceSpaceWithP20InUrlOnFail()
        {
            return enableReplaceSpaceWithP20InUrlOnFail;
        }

        public void setEnableReplaceSpaceWithP20InUrlOnFail(boolean enableReplaceSpaceWithP20InUrlOnFail)
        {
            this.enableReplaceSpaceWithP20InUrlOnFail = enableReplaceSpaceWithP20InUrlOnFail;
        }
    }

    /**
     * modeToString and modeFromString round-trip a mode through its name and pass null through; an
     * unknown name throws from valueOf.
     */
    private static enum DownloadMode
    {

        IN_CURRENT_THREAD,
        IN_ANOTHER_THREAD,
        NOT_SET;

        private static String modeToString(DownloadMode mode)
        {
            if (mode == null) {
                return null;
            }
            return mode.name();
        }

        private static DownloadMode modeFromString(String modeStr)
        {
            if (modeStr == null) {
                return null;
            }
            return DownloadMode.valueOf(modeStr);
        }
    }

    /**
     * shouldRetry is called with 0 after a failed connect, where its answer is ignored, and with
     * the HTTP code of a non-2xx response, where true makes another attempt.
     */
    public static interface RetryHandler
    {
        public boolean shouldRetry(int responseCode, WebLink link, FileDownloader downloader);

        /**
         * Asked when a resumed download gets another file (size or type) than the one begun.
         *
         * @return {@code true} when the link was replaced and the download is to start over
         */
        public default boolean handleResumeDisparity(WebLink link, FileDownloader downloader, int responseCode,
                String contentType, String newContentType, long oldFileLength, long newFileLength)
        {
            return false;
        }
    }

    /**
     * Returns the DownloadResult typed as Object, since the class implements the raw Callable.
     */
    @Override
    public Object call()
    {
        return callDownload();
    }
}
