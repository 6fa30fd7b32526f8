package org.talnovik.wfdownloader.utils;

import java.util.Comparator;

import org.padler.natorder.NaturalOrderComparator;

/**
 * Orders Strings in a 'natural order'. Where 1.txt is before 2.txt and 9.txt
 * is before 10.txt.
 * 
 * <p>NOTE: The current implementation is just a simple delegate to 
 * 
 * org.padler.natorder.NaturalOrderComparator
 */
public class NaturalStringComparator implements Comparator<String>{

    
    private final NaturalOrderComparator delegate;

    public NaturalStringComparator() {
        delegate = new NaturalOrderComparator();
    }

    @Override
    public int compare(String o1, String o2) {
        return delegate.compare(o1, o2);
    }

}
