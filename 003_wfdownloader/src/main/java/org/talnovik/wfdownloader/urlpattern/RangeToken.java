package org.talnovik.wfdownloader.urlpattern;

import java.util.regex.Matcher;

/**
 * Represents a range-variable token, like [*x] or [*x|*xx=0-5] retrieved from a url
 *
 */
class RangeToken
{

    private int width;

    private int rangeStart = -1;
    private int rangeEnd = -1;

    private String variableText;
    private String parentText;



    RangeToken(String text)
    {

        // Text that is not a variable token leaves variableText null, so isValid is false.
        if (!PatternConstants.VARIABLE_PATTERN.matcher(text).find())
        {
            return;
        }
        parentText = text;
        Matcher wm = PatternConstants.WILDCARD_PATTERN.matcher(parentText);
        if (wm.find())
        {
            variableText = parentText.substring(wm.start(), wm.end());
            // Width counts the x's: "*xxx" gives 3.
            width = variableText.length() - 1;
        }
        // The wildcard holds no digits, so the first two digit runs are start and end:
        // "[*xx|*xx=1-5]" gives 1 and 5.
        if (parentText.contains("|") && parentText.contains("-"))
        {
            Matcher digits = PatternConstants.DIGITS_PATTERN.matcher(parentText);
            rangeStart = nextInt(digits, parentText);
            rangeEnd = nextInt(digits, parentText);
        }
    }



    /**
     * Returns the integer next to start behind the matcher associated with this string.
     *
     * @param m
     * @param s
     * @return the integer or -1 on failure
     */
    private int nextInt(Matcher m, String s)
    {
        int next = -1;
        if (m.find())
        {
            String ss = s.substring(m.start(), m.end());
            // Leading zeros are lost ("007" becomes 7); padding comes back from the width. Too
            // long a run throws NumberFormatException.
            next = Integer.parseInt(ss);
        }
        return next;
    }



    /**
     * Returns if this object has been parsed successfully
     *
     * @return
     */
    public boolean isValid()
    {
        return !(variableText == null);
    }



    public boolean hasRange()
    {
        // -1 marks a bound that was never parsed.
        return (getRangeStart() > -1 && getRangeEnd() > -1);
    }



    public int getWidth()
    {
        return width;
    }



    public int getRangeStart()
    {
        return rangeStart;
    }



    public int getRangeEnd()
    {
        return rangeEnd;
    }



    public String getVariableText()
    {
        return variableText;
    }



    /**
     * Returns the text in the pattern that this token contains (like [*xx|*xx=1-5] )
     *
     * @return
     */
    public String getParent()
    {
        return parentText;
    }



    @Override
    public String toString()
    {
        return variableText + ": [" + getRangeStart() + " - " + getRangeEnd() + "]";
    }
}
