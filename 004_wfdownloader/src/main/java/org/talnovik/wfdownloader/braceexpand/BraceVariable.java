/*
 * Parses one placeholder bracket into its marker text, its marker width and optional numeric
 * bounds. BraceExpander uses the bracket text to find and collapse it, and the bounds to build its
 * range.
 */
package org.talnovik.wfdownloader.braceexpand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BraceVariable {

    private int start = -1, end = -1;
    private int width;
    private String placeholder;
    private String parent;

    BraceVariable(String input) {
        Pattern PLACEHOLDER = BracePatterns.PLACEHOLDER_PATTERN;
        Matcher placeholderMatcher = PLACEHOLDER.matcher(input);

        // Input without a placeholder leaves every field unset, so isValid returns false.
        if (placeholderMatcher.find()) {
            this.parent = input;
            Matcher starsMatcher = BracePatterns.STARS_PATTERN.matcher(this.parent);
            if (starsMatcher.find()) {
                this.placeholder = this.parent.substring(starsMatcher.start(), starsMatcher.end());
                // Width counts the x's: "*xxx" gives 3.
                this.width = this.placeholder.length() - 1;
            }

            // The marker holds no digits, so the first two digit runs are the bounds:
            // "[*xx|*xx=01-10]" gives 1 and 10.
            if (this.parent.contains("|") && this.parent.contains("-")) {
                Matcher digitsMatcher = BracePatterns.DIGITS_PATTERN.matcher(this.parent);
                start = parseNumber(digitsMatcher, this.parent);
                end = parseNumber(digitsMatcher, this.parent);
            }
        }
    }

    /**
     * Returns -1 when no further digit run exists; each call advances the shared matcher.
     */
    private int parseNumber(Matcher matcher, String parent) {
        int number = -1;
        if (matcher.find()) {
            number = Integer.parseInt(parent.substring(matcher.start(), matcher.end()));
        }
        return number;
    }

    public boolean isValid() {
        return placeholder != null;
    }

    public boolean hasRange() {
        return (getStart() > -1 && getEnd() > -1);
    }

    public int getWidth() {
        return width;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return placeholder + ": [" + getStart() + " - " + getEnd() + "]";
    }
}
