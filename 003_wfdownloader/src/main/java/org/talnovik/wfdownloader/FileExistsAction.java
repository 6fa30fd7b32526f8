package org.talnovik.wfdownloader;

/**
 * What a FileDownloader does when the file it is about to write already exists.
 */
public enum FileExistsAction {
    /**
     * Ask the downloader's callbacks; without callbacks the download fails.
     */
    ASK_WHAT_TO_DO,
    CREATE_NUMBERED_FILENAME,
    OVERWRITE_EXISTING_FILE,
    /**
     * Take the existing file as the partly downloaded one and resume into it.
     */
    APPEND_TO_EXISTING_FILE,
    /**
     * Skip the download: it fails without asking.
     */
    FAIL
}
