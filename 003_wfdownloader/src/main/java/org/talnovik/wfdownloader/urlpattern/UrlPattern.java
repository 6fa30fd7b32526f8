package org.talnovik.wfdownloader.urlpattern;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Parses a url that contains wildcard sequences and/or number ranges and produces one url after the other.
 * <br/>This class knows only 2 kinds of variables <br/> 1. wildcards "*xxxx" where x denotes how wide the result shall be padded with zeroes <br/> 2. ranges "[0-1]" shall produce values 0 and 1
 */
public class UrlPattern
{

    /**
     * The pattern exactly as given to init.
     */
    private String source;
    /**
     * Source with every "[a-b]" range rewritten as "[*x..|*x..=a-b]".
     */
    private String intermediate;
    /**
     * Intermediate with each variable token cut down to its wildcard, e.g. "a[*x|*x=0-1]b" becomes
     * "a*xb".
     */
    private String compiled;
    private List<RangeToken> variables;
    /**
     * Only used to tell whether compile found a token; generate finds the real position again by
     * searching for '*'.
     */
    private Map<RangeToken, Integer> variableOffsets;

    /**
     * Limit that tells the expansion-methods how many results at most shall be produced. Default is 50000
     */
    private int maxResults = 50000;



    public UrlPattern()
    {
        // An empty pattern has no variables, so expand returns a one-element list holding "".
        this("");
    }



    public UrlPattern(String pattern)
    {
        variables = new ArrayList<RangeToken>();
        variableOffsets = new HashMap<RangeToken, Integer>();
        init(pattern);
    }



    private void init(String pattern)
    {
        // Clearing lets expandPattern reuse this object without keeping the previous pattern's
        // tokens. The order matters: findVariables scans intermediate, and compile needs the
        // variables.
        variables.clear();
        variableOffsets.clear();
        source = pattern;
        intermediate = expandRanges(source);
        findVariables();
        compile();
    }



    /**
     * Compiles the final result to later iterate and fill the variables
     */
    private void compile()
    {
        StringBuilder sb = new StringBuilder(intermediate);
        for (RangeToken r : variables)
        {
            // Cut out the parent reference and replace it with a new placeholder
            String parent = r.getParent();
            // indexOf finds the first occurrence; a duplicate token is found on its own turn
            // because the earlier copy has already been replaced.
            int i = sb.indexOf(parent);
            if (i == -1)
            {
                // This token gets no offset, and generate produces nothing at its level.
                continue;
            }

            sb.replace(i, i + parent.length(), r.getVariableText());
            variableOffsets.put(r, i);
        }
        compiled = sb.toString();
    }



    /**
     * Returns the original url-pattern
     *
     * @return
     */
    public String getSource()
    {
        return source;
    }



    public String getCompiled()
    {
        return compiled;
    }



    /**
     * For debugging purposes... lists input pattern, mapping-pattern and all variables
     */
    public void dump()
    {
        System.out.println("source-string: " + source);
        System.out.println("intermediate-string: " + intermediate);
        System.out.println("compiled-string: " + compiled);
        System.out.println("variables " + variables);
    }



    /**
     * Returns all urls that are produced from the pattern, one url comes after the other. The order follows the number-ranges
     * The call will return after (maxLinks +1) links where maxLinks is the value specified at setMaxResults. Default is 50000
     *
     * @return List of urls
     */
    public synchronized List<String> expand()
    {
        List<String> result = new ArrayList<String>();
        if (variables == null || variables.isEmpty())
        {
            result.add(source);
            return result;
        }
        // We have at least one variable and can expand!
        NumberRange[] ranges = new NumberRange[variables.size()];
        for (int i = 0; i < variables.size(); i++)
        {
            // Fresh ranges on each call, so every expansion starts at the range starts.
            ranges[i] = new NumberRange(variables.get(i));
        }

        // The first variable varies slowest: "a[0-1]b[1-2]" gives a0b1, a0b2, a1b1, a1b2.
        generate(ranges, 0, ranges.length, compiled, result);

        return result;
    }



    /**
     * Re-initializes this object with the given pattern and expands it
     *
     * @param pattern
     * @return
     */
    public synchronized List<String> expandPattern(String pattern)
    {
        init(pattern);
        return expand();
    }



    /**
     * This is the actual expansion logic.
     *
     * @param ranges     all NumberRanges that have been found in the pattern
     * @param rangeIndex index inside the ranges-array
     * @param maxIter    number indicating how often this method shall recurse, normal value is number-of-variables
     * @param current
     */
    private void generate(NumberRange[] ranges, int rangeIndex, int maxIter, String current, List<String> result)
    {
        Integer i;
        StringBuilder sb = new StringBuilder();
        NumberRange range = ranges[rangeIndex];
        RangeToken nr = variables.get(rangeIndex);
        i = variableOffsets.get(nr);
        if (i == null)
        {
            return;
        }
        for (int pCount = range.start; pCount <= range.end; pCount++)
        {
            // Checked before each value with '>', so up to maxResults + 1 urls come back; with a
            // limit of 2, three.
            if (result.size() > getMaxResults())
            {
                return;
            }
            sb.setLength(0);
            sb.append(current);
            // Outer levels have already replaced their wildcards with digits, so the first '*'
            // belongs to this level.
            i = sb.indexOf("*");
            // Stored so fillPlaceholders can read each variable's current value.
            range.current = pCount;
            String zero = range.formatter.format(range.current);
            // Removes '*' plus width x's. A value wider than the padding is written in full: width
            // 1 and value 10 give "10".
            sb.replace(i, i + nr.getWidth() + 1, zero);
            if (rangeIndex < maxIter - 1)
            {
                generate(ranges, rangeIndex + 1, maxIter, sb.toString(), result);
            }
            else
            {
                result.add(fillPlaceholders(sb.toString(), ranges));
            }
        }

    }



    /**
     * @return the maxResults
     */
    public int getMaxResults()
    {
        return maxResults;
    }



    /**
     * Sets how many results the expansion methods produce at most. Defaults to 50000
     *
     * @param maxResults the maxResults to set
     */
    public void setMaxResults(int maxResults)
    {
        // No check is made: 0 still yields one url, and a negative limit yields an empty list when
        // the pattern has variables.
        this.maxResults = maxResults;
    }



    /**
     * Fills "[:=N]" placeholders with variable N's current value, unpadded; N counts variables
     * from 0 in order of appearance and must be below their number.
     */
    private String fillPlaceholders(String input, NumberRange[] points)
    {
        List<Placeholder> phList = new ArrayList<Placeholder>();
        Matcher m = PatternConstants.ASSIGNMENT_PATTERN.matcher(input);
        while (m.find())
        {
            String s = input.substring(m.start(), m.end());
            phList.add(new Placeholder(s, input));
        }

        if (!phList.isEmpty())
        {
            for (Placeholder ph : phList)
            {
                // String.replace fills every copy of the same placeholder at once.
                input = input.replace(ph.getText(), String.valueOf(points[ph.getVarIndex()].current));
            }
        }
        return input;
    }



    /**
     * Searches for all existing variables and add them to a list. This should only be used after the expandRanges()-method has been called
     */
    private void findVariables()
    {
        String s;
        RangeToken r;
        Matcher m = PatternConstants.VARIABLE_PATTERN.matcher(intermediate);
        while (m.find())
        {
            s = intermediate.substring(m.start(), m.end());
            r = new RangeToken(s);
            // Only tokens that yielded a wildcard are kept.
            if (r.isValid())
            {
                variables.add(r);
            }
        }
    }



    /**
     * Locates number-ranges and rewrites each of them as a wildcard variable with that range
     *
     * @param content
     * @return
     */
    private String expandRanges(String content)
    {
        Matcher m = PatternConstants.RANGE_PATTERN.matcher(content);
        String range;
        while (m.find())
        {
            range = m.group();
            Matcher num = PatternConstants.DIGITS_PATTERN.matcher(range);
            // RANGE_PATTERN guarantees two digit runs, so both find calls succeed.
            num.find();
            String number1 = num.group();
            num.find();
            String number2 = num.group();
            // Padding follows the first number's digits: "[01-12]" yields 01..12, "[1-12]" yields
            // 1..12.
            int length = number1.length();
            String zero = "*";
            for (int i = 0; i < length; i++)
            {
                zero = zero + "x";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[").append(zero).append("|").append(zero).append("=").append(number1).append("-").append(number2).append("]");
            // Replaces every identical range text at once.
            content = content.replace(range, sb.toString());

            // The matcher is rebuilt on the changed text; rewritten ranges start "[*", which
            // RANGE_PATTERN never matches, so the loop ends.
            m = PatternConstants.RANGE_PATTERN.matcher(content);
        }
        return content;
    }



    /**
     * A "[:=N]" placeholder; varIndex is N, or -1 if no digits were found.
     */
    private static class Placeholder
    {

        private String text;
        private int varIndex = -1;

        private int indexInParent = -1;



        private Placeholder(String s, String parent)
        {
            text = s;
            indexInParent = parent.indexOf(s);
            Matcher m = PatternConstants.DIGITS_PATTERN.matcher(s);
            if (m.find())
            {
                String number = s.substring(m.start(), m.end());
                varIndex = Integer.parseInt(number);
            }
        }



        private String getText()
        {
            return text;
        }



        private void setText(String fullRep)
        {
            this.text = fullRep;
        }



        private int getVarIndex()
        {
            return varIndex;
        }



        private int getIndexInParent()
        {
            return indexInParent;
        }



        @Override
        public String toString()
        {
            return "varPtr: " + varIndex + " indexInParent: " + indexInParent + " fullRep: " + text;
        }
    }



    /**
     * Wrapper around <code>RangeToken</code>, holding a DecimalFormat, a start and end (retrieved from the
     * RangeToken) and a current position
     *
     */
    private static class NumberRange
    {

        private int start, end, current, width;
        private DecimalFormat formatter;



        /**
         * Initializes this class's fields with respect to the range-token provided
         *
         * @param r Some metadata about number1 number2 and the width (padding of zeroes)
         */
        private NumberRange(RangeToken r)
        {
            this(r.getRangeStart(), r.getRangeEnd(), r.getWidth());
        }



        private NumberRange(int range1, int range2, int width)
        {
            // Swapped below so a descending range like "[5-2]" still yields 2, 3, 4, 5.
            start = Math.abs(range1);
            end = Math.abs(range2);
            if (start > end)
            {
                int i = end;
                end = start;
                start = i;
            }
            current = start;
            this.width = width;
            formatter = new DecimalFormat();
            StringBuilder sb = new StringBuilder();
            // Gives width zeros, at least one: width 3 formats 7 as "007", width 0 or 1 as "7".
            for (int i = 0; i < width - 1; i++)
            {
                sb.append("0");
            }
            sb.append("0");
            formatter.applyPattern(sb.toString());
        }

    }

}
