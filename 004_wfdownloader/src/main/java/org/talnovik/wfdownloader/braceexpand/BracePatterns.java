/*
 * Shared regexes for the brace syntax: "[*x]" or "[*x|*x=n-m]" placeholders, "[n-m]" ranges, "*x"
 * markers, digit runs and "[:=N]" references, compiled once into static Patterns.
 */
package org.talnovik.wfdownloader.braceexpand;

import java.util.regex.Pattern;

class BracePatterns {

    private BracePatterns() {
    }
    /*
     * (/\[\s*\*x+\s*(\|\s*\*x+\s*=\s*\d+\s*\-\s*\d+\s*)?\]/)
     */
    public final static String placeholderRegex = "\\[\\s*\\*x+\\s*(\\|\\s*\\*x+\\s*=\\s*\\d+\\s*\\-\\s*\\d+\\s*)?\\]";
    public final static String rangeRegex = "\\[\\s*\\d+\\s*-\\s*\\d+\\s*\\]";
    public final static String starsRegex = "\\*x+";
    public final static String digitsRegex = "\\d+";
    /**
     * Matches a back-reference such as "[:=0]", which is resolved after all markers are filled.
     */
    public final static String assignRegex = "\\[\\s*\\:=\\s*\\d+\\s*\\]";
    public final static Pattern PLACEHOLDER_PATTERN = Pattern.compile(placeholderRegex);
    public final static Pattern RANGE_PATTERN = Pattern.compile(rangeRegex);
    public final static Pattern STARS_PATTERN = Pattern.compile(starsRegex);
    public final static Pattern DIGITS_PATTERN = Pattern.compile(digitsRegex);
    public final static Pattern ASSIGN_PATTERN = Pattern.compile(assignRegex);

}
