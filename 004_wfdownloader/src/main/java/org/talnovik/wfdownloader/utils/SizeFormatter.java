package org.talnovik.wfdownloader.utils;

/**
 * Formats a byte count as "value unit" with the unit Bytes, KB or MB, e.g. "12.50 KB". A negative
 * size gives the unknown text.
 */
public class SizeFormatter {

    private final int decimals;
    private final String unknownText;

    public SizeFormatter() {
        this(2, "Unknown");
    }

    public SizeFormatter(int decimals, String unknownText) {
        this.decimals = decimals;
        this.unknownText = unknownText;
    }

    public String format(long bytes) {
        if (bytes < 0) {
            return unknownText;
        } else if (bytes < 1024) {
            return bytes + " Bytes";
        } else if (bytes < 1024 * 1024) {
            return String.format("%." + decimals + "f KB", bytes / 1024.0);
        }
        return String.format("%." + decimals + "f MB", bytes / (1024.0 * 1024.0));
    }
}
