package org.talnovik.wfdownloader.utils;

import java.text.DecimalFormat;

/**
 * Byte counts as "value unit": "512 Bytes", "12.50 KB", "3.20 MB". Negative counts are unknown.
 */
public class SizeFormatter {

    private final DecimalFormat decimalFormat;

    private final String unknownText;

    public SizeFormatter() {
        this(2, "Unknown");
    }

    public SizeFormatter(int decimals, String unknownText) {
        StringBuilder pattern = new StringBuilder("#0");
        for (int i = 0; i < decimals; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        this.decimalFormat = new DecimalFormat(pattern.toString());
        this.unknownText = unknownText;
    }

    public String format(long bytes) {
        if (bytes < 0) {
            return unknownText;
        } else if (bytes < 1024) {
            return bytes + " Bytes";
        } else if (bytes < 1024 * 1024) {
            return decimalFormat.format(bytes / 1024.0) + " KB";
        }
        return decimalFormat.format(bytes / (1024.0 * 1024.0)) + " MB";
    }
}
