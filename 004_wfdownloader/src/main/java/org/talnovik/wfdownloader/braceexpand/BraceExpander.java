/*
 * Expands a pattern holding numeric ranges into every concrete string it stands for. Each parse
 * rewrites ranges such as "[1-12]" into placeholder form, collects the placeholders as
 * BraceVariable objects in order of appearance, and collapses each one to a bare "*x" marker in
 * the compiled string. expand then fills the markers left to right with zero-padded numbers
 * through recursion, and finally swaps each "[:=N]" reference for variable N's current value.
 */
package org.talnovik.wfdownloader.braceexpand;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class BraceExpander {

    private String source;
    /**
     * The source after normalizeRanges; compiled is this string with each bracket collapsed to its
     * marker.
     */
    private String intermediate;
    private String compiled;

    /**
     * Position i matches RangeSpec i and the N of a "[:=N]" reference.
     */
    private List<BraceVariable> variables;
    /**
     * Marker offsets in compiled; expandRecursive only checks that an entry exists.
     */
    private Map<BraceVariable, Integer> variablePositions;

    private int maxResults = 50000;

    public BraceExpander() {
        this("");
    }

    public BraceExpander(String source) {
        this.variables = new ArrayList<BraceVariable>();
        this.variablePositions = new HashMap<BraceVariable, Integer>();
        parse(source);
    }

    private void parse(String source) {
        this.variables.clear();
        this.variablePositions.clear();
        this.source = source;
        this.intermediate = normalizeRanges(this.source);
        collectVariables();
        buildCompiled();
    }

    /**
     * Marker width is the first number's digit count, so "img[01-10].jpg" becomes
     * "img[*xx|*xx=01-10].jpg" and later gives "img01.jpg" to "img10.jpg".
     */
    private String normalizeRanges(String intermediate) {

        Matcher rangeMatcher = BracePatterns.RANGE_PATTERN.matcher(intermediate);

        while (rangeMatcher.find()) {

            String range = rangeMatcher.group();

            Matcher digitsMatcher = BracePatterns.DIGITS_PATTERN.matcher(range);

            digitsMatcher.find();
            String firstSegment = digitsMatcher.group();

            digitsMatcher.find();
            String secondSegment = digitsMatcher.group();

            String replacement = "*";

            for (int i = 0; i < firstSegment.length(); i++) {
                replacement += "x";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("[").append(replacement).append("|");
            builder.append(replacement).append("=")
                    .append(firstSegment).append("-")
                    .append(secondSegment).append("]");

            // Rewrites every identical range at once. The matcher is rebuilt for the new string,
            // and rewritten text no longer matches, so the loop ends.
            intermediate = intermediate.replace(range, builder.toString());
            rangeMatcher = BracePatterns.RANGE_PATTERN.matcher(intermediate);
        }

        return intermediate;
    }

    private void collectVariables() {

        Matcher placeholderMatcher = BracePatterns.PLACEHOLDER_PATTERN.matcher(intermediate);

        while (placeholderMatcher.find()) {

            String match = intermediate.substring(
                    placeholderMatcher.start(), placeholderMatcher.end());
            BraceVariable var = new BraceVariable(match);

            if (var.isValid()) {
                variables.add(var);
            }

        }

    }

    /**
     * Replaces the first remaining occurrence, so identical brackets are consumed in order;
     * "img[*x|*x=1-12].jpg" compiles to "img*x.jpg" at position 3.
     */
    private void buildCompiled() {
        StringBuilder buffer = new StringBuilder(intermediate);

        int pivot = -1;

        for (BraceVariable var : variables) {
            String parent = var.getParent();
            pivot = buffer.indexOf(parent);
            if (pivot != -1) {
                buffer.replace(pivot, pivot + parent.length(), var.getPlaceholder());
                variablePositions.put(var, pivot);
            }
        }

        compiled = buffer.toString();
    }

    public String getSource() {
        return source;
    }

    public String getCompiled() {
        return compiled;
    }

    public void printDebug() {
        System.out.println("source-string: " + source);
        System.out.println("intermediate-string: " + intermediate);
        System.out.println("compiled-string: " + compiled);
        System.out.println("variables " + variables);
    }

    /**
     * With no variables the result is a single-element list holding the source.
     */
    public synchronized List<String> expand() {

        List<String> expanded = new ArrayList<String>();

        if (variables == null || variables.isEmpty()) {
            expanded.add(source);
            return expanded;
        }

        RangeSpec[] ranges = new RangeSpec[variables.size()];

        for (int i = 0; i < variables.size(); i++) {
            ranges[i] = new RangeSpec(variables.get(i));
        }

        expandRecursive(ranges, 0, ranges.length, compiled, expanded);

        return expanded;
    }

    /**
     * Synchronized with expand so another thread's parse cannot swap the variables in the middle
     * of an expansion on this instance.
     */
    public synchronized List<String> expandSource(String source) {
        parse(source);
        return expand();
    }

    /**
     * Recurses once per value, so depth equals the variable count and the last variable varies
     * fastest.
     */
    private void expandRecursive(RangeSpec[] ranges,
            int index, int high, String candidate, List<String> expandedList) {

        StringBuilder candidateBuilder = new StringBuilder();
        RangeSpec range = ranges[index];
        BraceVariable var = variables.get(index);
        Integer pivot = variablePositions.get(var);

        // A variable whose bracket was not placed in compiled yields nothing on this branch.
        if (pivot == null) {
            return;
        }

        for (int i = range.from; i <= range.to; i++) {

            // Tested before each value with >, so the list can end with maxResults + 1 entries.
            if (expandedList.size() > getMaxResults()) {
                break;
            }

            candidateBuilder.setLength(0);

            candidateBuilder.append(candidate);

            // Earlier markers are already digits, so the first "*" belongs to this variable,
            // provided no literal "*" comes before it.
            pivot = candidateBuilder.indexOf("*");

            range.current = i;

            String replacement = range.formatter.format(range.current);

            // Cuts the star and the width x's: "img*xx.jpg" with width 2 and i = 7 gives
            // "img07.jpg".
            String currentCandidate = candidateBuilder.replace(
                    pivot, pivot + var.getWidth() + 1, replacement).toString();

            if (index < high - 1) {
                expandRecursive(ranges, index + 1, high,
                        currentCandidate, expandedList);
            } else {
                expandedList.add(resolveVariables(currentCandidate, ranges));
            }

        }

    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Values are unpadded: "a[1-3]/[:=0]" gives the candidate "a2/[:=0]" and then "a2/2". An N at
     * or past the variable count throws ArrayIndexOutOfBoundsException.
     */
    private String resolveVariables(String input, RangeSpec[] ranges) {

        List<VariableRef> varRefs = new ArrayList<VariableRef>();

        Matcher matcher = BracePatterns.ASSIGN_PATTERN.matcher(input);

        while (matcher.find()) {

            String match = input.substring(matcher.start(), matcher.end());
            VariableRef varRef = new VariableRef(match, input);

            varRefs.add(varRef);
        }

        if (!varRefs.isEmpty()) {
            for (VariableRef ref : varRefs) {
                input = input.replace(ref.getFullRep(),
                        String.valueOf(ranges[ref.getVarIndex()].current));
            }
        }

        return input;
    }

    /**
     * One "[:=N]" reference: its exact text, the zero-based index N and its offset in the
     * candidate.
     */
    private static class VariableRef {

        private String fullRep;
        private int varIndex = -1;
        private int indexInParent = -1;

        private VariableRef(String fullRep, String parent) {
            this.fullRep = fullRep;
            indexInParent = parent.indexOf(fullRep);
            Matcher digitsMatcher = BracePatterns.DIGITS_PATTERN.matcher(fullRep);
            if (digitsMatcher.find()) {
                String match = fullRep.substring(digitsMatcher.start(), digitsMatcher.end());
                varIndex = Integer.parseInt(match);
            }
        }

        private String getFullRep() {
            return fullRep;
        }

        private void setFullRep(String fullRep) {
            this.fullRep = fullRep;
        }

        private int getVarIndex() {
            return varIndex;
        }

        private int getIndexInParent() {
            return indexInParent;
        }

        @Override
        public String toString() {
            return "varPtr: " + varIndex + " indexInParent: " + indexInParent
                    + " fullRep: " + fullRep;
        }

    }

    /**
     * Holds the inclusive bounds, the value that resolveVariables reads as current, and a padding
     * formatter.
     */
    private static class RangeSpec {

        private RangeSpec(BraceVariable variable) {
            this(variable.getStart(), variable.getEnd(), variable.getWidth());
        }

        private RangeSpec(int start, int end, int width) {

            // "[10-3]" runs from 3 to 10; a variable without a range has -1 bounds, which gives
            // the single value 1.
            from = Math.abs(start);
            to = Math.abs(end);

            if (from > to) {
                int aux = to;
                to = from;
                from = aux;
            }

            current = from;
            this.width = width;

            // The pattern is width zeros, so width 3 formats 7 as "007"; wider values print in
            // full.
            formatter = new DecimalFormat();
            StringBuilder formatBuilder = new StringBuilder();

            for (int i = 0; i < (width - 1); i++) {
                formatBuilder.append("0");
            }

            formatBuilder.append("0");

            formatter.applyPattern(formatBuilder.toString());
        }

        private int from;
        private int to;
        private int current;
        private int width;
        private DecimalFormat formatter;
    }
}
