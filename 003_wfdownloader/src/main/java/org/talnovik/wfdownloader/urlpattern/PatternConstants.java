/*
 * Holds the precompiled regular expressions UrlPattern uses to find numeric ranges, wildcard
 * variables, digits and placeholders in a URL pattern; the class cannot be instantiated.
 */
package org.talnovik.wfdownloader.urlpattern;

import java.util.regex.Pattern;

/**
 * Constants taking care of text matching
 *
 */
class PatternConstants
{

    public static final String VARIABLE_PATTERN_REGEX = "\\[\\s*\\*x+\\s*(\\|\\s*\\*x+\\s*=\\s*\\d+\\s*\\-\\s*\\d+\\s*)?\\]";

    /**
     * Matches a plain range such as '[1 - 20]', with spaces allowed around each part.
     */
    public static final String RANGE_PATTERN_REGEX = "\\[\\s*\\d+\\s*-\\s*\\d+\\s*\\]";

    public static final String WILDCARD_REGEX = "\\*x+";

    public static final String DIGITS_REGEX = "\\d+";

    /**
     * Matches a placeholder such as '[:=0]', whose number selects a variable by index.
     */
    public static final String ASSIGNMENT_REGEX = "\\[\\s*\\:=\\s*\\d+\\s*\\]";

    public static final Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_PATTERN_REGEX);

    public static final Pattern RANGE_PATTERN = Pattern.compile(RANGE_PATTERN_REGEX);

    public static final Pattern WILDCARD_PATTERN = Pattern.compile(WILDCARD_REGEX);

    public static final Pattern DIGITS_PATTERN = Pattern.compile(DIGITS_REGEX);

    public static final Pattern ASSIGNMENT_PATTERN = Pattern.compile(ASSIGNMENT_REGEX);



    private PatternConstants()
    {}
}
