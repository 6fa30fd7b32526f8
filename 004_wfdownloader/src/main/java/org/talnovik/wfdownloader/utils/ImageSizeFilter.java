/*
 * Decides whether an image's width and height pass a comparison against a fixed threshold, taking
 * the size from getWidth and getHeight of an a instance built over a file or stream and feeding it
 * to one shared test. Read failures are logged and give no match, or null in readDimensions.
 */
package org.talnovik.wfdownloader.utils;

import b.a.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageSizeFilter implements ImageFilter {
    
    private static final Logger LOGGER = Logger.getLogger(ImageSizeFilter.class.getName());
    
    private ComparisonOperator comparison;
    private int width, height;
    
    /**
     * A null operator is rejected at once, so matchesDimensions can compare without a null check.
     */
    public ImageSizeFilter(ComparisonOperator comparison, int width, int height) {
        if (comparison == null) {
            throw new NullPointerException("the comparison operator cannot be null");
        }
        this.comparison = comparison;
        this.width = width;
        this.height = height;
    }
    
    private boolean hasImageExtension(File file) {
        final String path = file.getAbsolutePath();
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") 
                || path.endsWith(".png") || path.endsWith(".bmp")
                || path.endsWith(".gif") || path.endsWith(".jpe")
                || path.endsWith(".tif") || path.endsWith(".tiff")) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean matches(File img) {
        // Any IOException while constructing a or reading the size is logged and returns false, so
        // an unreadable file counts as not matching.
        try {
            a reader = new a(img);
            return matchesDimensions(reader.getWidth(), reader.getHeight());
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
        
    }
    
    public boolean matchesStream(InputStream img) {
        try {
            a reader = new a(img);
            return matchesDimensions(reader.getWidth(), reader.getHeight());
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * A size passes when either width or height satisfies the operator, not both. With ABOVE and a
     * 100 by 100 threshold, a 50 by 200 image passes because 200 > 100; with EQUAL and the same
     * threshold, a 100 by 40 image passes on width alone. An operator outside these five returns
     * false.
     */
    private boolean matchesDimensions(int w, int h) {
        if (comparison.equals(ComparisonOperator.ABOVE)) {
            if (w > this.width || h > this.height) {
                return true;
            }
        } else if (comparison.equals(ComparisonOperator.ABOVE_OR_EQUAL)) {
            if (w >= this.width || h >= this.height) {
                return true;
            }
        } else if (comparison.equals(ComparisonOperator.BELOW)) {
            if (w < this.width || h < this.height) {
                return true;
            }
        } else if (comparison.equals(ComparisonOperator.BELOW_OR_EQUAL)) {
            if (w <= this.width || h <= this.height) {
                return true;
            }
        } else if (comparison.equals(ComparisonOperator.EQUAL)) {
            if (w == this.width || h == this.height) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Applies the same either-dimension test to sizes already known, without reading an image.
     */
    public boolean checkDimensions(int w, int h) {
        return matchesDimensions(w, h);
    }
    
    /**
     * Unlike matches, a read failure yields null rather than false, so callers must check for
     * null; the mime type comes from the same a instance as the size.
     */
    public ImageDimensions readDimensions(File img) {
        try {
            a reader = new a(img);
            return new ImageDimensions(reader.getWidth(), reader.getHeight(), reader.getMimeType());
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
        
    }
    
    public ImageDimensions readDimensions(InputStream img) {
        try {
            a reader = new a(img);
            return new ImageDimensions(reader.getWidth(), reader.getHeight(), reader.getMimeType());
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
