package org.talnovik.wfdownloader.utils;

import java.io.File;

/**
 * Decides whether an image file is wanted.
 */
public interface ImageFilter {

    boolean matches(File img);
}
