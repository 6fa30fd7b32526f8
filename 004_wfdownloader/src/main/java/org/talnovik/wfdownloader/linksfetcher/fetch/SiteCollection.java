/*
 * Holds an ordered list of prefix/path entries that can be read back as a map keyed by normalized
 * prefix or refilled from a map. It can also be written to or read from a file, as XML through
 * CacheWriter or as JSON through JsonUtils. The save methods create the file if it is missing,
 * then overwrite its content. The load methods return a new collection. Entries keep their
 * insertion order and may repeat a prefix.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.JsonUtils;

/**
 * Simple wrapper for a {@link List} of prefix/path entries.
 * It can be saved to and loaded from a file as XML or JSON.
 */
@XmlRootElement
public class SiteCollection implements Serializable {
    private static final Logger logger = Logger.getLogger(SiteCollection.class.getName());


    private List<Entry> entries = new ArrayList<Entry>();

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> siteConfigs) {
        this.entries = siteConfigs;
    }

    /**
     * Trims the key and adds a trailing slash when the key is non-empty and lacks one. For
     * example, " img" becomes "img/", while a blank key stays empty. A null prefix throws
     * NullPointerException at trim.
     */
    private String normalizeKey(String k) {
        k = k.trim();
        if (k.length() > 0) {
            if (!k.endsWith("/")) {
                k = k + "/";
            }
        }
        return k;
    }

    /**
     * When two prefixes normalize to the same key, the later entry's path wins. For example,
     * entries "a" and "a/" leave only one map key, "a/", holding the second path. The entries
     * themselves stay unchanged.
     */
    public Map<String, String> asMap() {
        Map<String, String> m = new HashMap<>();
        for (Entry e : entries) {
            m.put(normalizeKey(e.getPrefix()), e.getPath());
        }
        return m;
    }

    /**
     * Keys are stored as given, without normalization, and are only normalized by asMap. With
     * clear false, the new entries are appended after the existing ones, so duplicate prefixes can
     * build up. A null entries list, such as one set through setEntries, is replaced first.
     */
    public void loadFromMap(Map<String, String> m, boolean clear) {
        if (this.entries == null) {
            this.entries = new ArrayList<>();
        }
        if (clear) {
            this.entries.clear();
        }
        for (Map.Entry<String, String> e : m.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            this.entries.add(new Entry(key, value));
        }
    }

    public static void saveXml(SiteCollection collection, File filePath) throws IOException, JAXBException {
        if (!filePath.exists()) {
            filePath.createNewFile();
        }

        // FileOutputStream truncates an existing file, so the XML replaces any earlier content.
        try (OutputStream out = new FileOutputStream(filePath)) {
            CacheWriter.marshal(collection, out);
        }
    }

    public static void saveJson(SiteCollection collection, File filePath) throws IOException {
        if (!filePath.exists()) {
            filePath.createNewFile();
        }

        try (FileWriter out = new FileWriter(filePath)) {
            out.write(JsonUtils.toJson(collection));
        }
    }

    public static SiteCollection loadXml(File filePath) throws IOException, JAXBException, XMLStreamException {
        return CacheWriter.unmarshal(filePath, SiteCollection.class);
    }

    /**
     * Reads the whole file with the platform default charset and builds a fresh collection from
     * the JSON.
     */
    public static SiteCollection loadJson(File filePath) throws IOException {
        try (FileReader out = new FileReader(filePath)) {
            return JsonUtils.fromJson(out, SiteCollection.class);
        }
    }

    public static class Entry {
        /**
         * The prefix of this entry.
         */
        private String prefix;

        /**
         * The path associated with the prefix.
         */
        private String path;

        public Entry() {

        }

        public Entry(String k, String v) {
            this.prefix = k;
            this.path = v;
        }


        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }
}
