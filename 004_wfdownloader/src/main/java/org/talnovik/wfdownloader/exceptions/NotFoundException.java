package org.talnovik.wfdownloader.exceptions;

/**
 * Something a link-fetch script points at (an element, a form) is not on the page.
 */
public class NotFoundException extends DownloaderRuntimeException {

    public NotFoundException(String msg) {
        super(msg);
    }
}
