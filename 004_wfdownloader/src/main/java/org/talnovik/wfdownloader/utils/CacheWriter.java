/*
 * A grab bag of static helpers. It passes cache writes through to Cache.put, tests strings against
 * lists of suffixes, parts or values, and cleans path and file names. It also turns maps into
 * name-value pair lists and back, fans a pipeline's tasks out to a fixed thread pool and collects
 * its results, and reads and writes objects as XML through JAXB and a StAX reader.
 */
package org.talnovik.wfdownloader.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Static helpers shared by the library and the app: cache writes, XML state files, string
 * matching, file name cleaning and running work on a thread pool.
 */
public class CacheWriter {

    /**
     * Covers backslash, slash and colon as well, since a file name may hold no separators.
     */
    private static final String ILLEGAL_NAME_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";
    /**
     * Leaves out separators and the colon; sanitize handles the colon itself so that a drive
     * prefix can survive.
     */
    private static final String ILLEGAL_PATH_CHARS = "[*?\"<>|\\p{Cntrl}]";

    private CacheWriter() {
    }

    /**
     * The method is kept for the cache policy of the caller; every entry lives ttl seconds.
     */
    public static <K, V> void write(Cache<K, V> cache, K key, V value, long ttl, String method) {
        // The method argument is not used; every entry gets the same ttl.
        cache.put(key, value, ttl);
    }

    public static boolean endsWithAny(String text, String[] suffixes) {
        if (text == null) {
            return false;
        }
        for (String suffix : suffixes) {
            if (text.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny(boolean ignoreCase, String text, String[] parts) {
        if (text == null) {
            return false;
        }
        // Lowercasing uses the default locale, on the text and on each part alike.
        String t = ignoreCase ? text.toLowerCase() : text;
        for (String part : parts) {
            if (t.contains(ignoreCase ? part.toLowerCase() : part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when text equals one of the options.
     */
    public static boolean matchesAny(boolean ignoreCase, String text, String... options) {
        if (text == null) {
            return false;
        }
        for (String option : options) {
            // A null option never matches: equals and equalsIgnoreCase both return false for null.
            if (ignoreCase ? text.equalsIgnoreCase(option) : text.equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the characters a path may not hold; separators and a drive colon stay.
     */
    public static String sanitize(String path, String replacement) {
        if (path == null) {
            return null;
        }
        // Only a letter, a colon and a separator count as a drive. With "_", "C:\a:b*.txt" becomes
        // "C:" + "\a_b_.txt".
        String drive = path.matches("^[A-Za-z]:[\\\\/].*") ? path.substring(0, 2) : "";
        // replaceAll treats $ and \ in the replacement as special; the later replace of ":" takes
        // the replacement literally.
        return drive + path.substring(drive.length()).replaceAll(ILLEGAL_PATH_CHARS, replacement)
                .replace(":", replacement);
    }

    /**
     * Replaces the characters a file name may not hold, separators included.
     */
    public static String sanitizeFileName(String name, String replacement) {
        if (name == null) {
            return null;
        }
        // The replacement goes through replaceAll, so $ and \ in it are treated as special.
        return name.replaceAll(ILLEGAL_NAME_CHARS, replacement);
    }

    /**
     * A null map gives an empty list; the pairs follow the map's iteration order.
     */
    public static List<NameValuePair<String, String>> toNameValuePairs(Map<String, String> map) {
        List<NameValuePair<String, String>> pairs = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                pairs.add(new NameValuePair<>(e.getKey(), e.getValue()));
            }
        }
        return pairs;
    }

    /**
     * A null list gives an empty map. On a duplicate name, the later value wins but keeps the
     * position where that name first appeared.
     */
    public static Map<String, String> toMap(List<NameValuePair<String, String>> pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        if (pairs != null) {
            for (NameValuePair<String, String> pair : pairs) {
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }

    /**
     * Runs the pipeline's task for every input on threadCount threads, waits for all, and returns
     * the pipeline's results.
     */
    public static <O> List<O> processAll(Collection<?> inputs, Pipeline pipeline, int threadCount)
            throws InterruptedException {
        // All tasks are created on the calling thread, in input order, before any of them runs.
        List<Runnable> runnables = new ArrayList<>();
        for (Object input : inputs) {
            runnables.add(pipeline.createTask(input));
        }
        runAll(runnables, threadCount);
        // Results are read only after every task has finished, and are copied into a new list.
        return new ArrayList<O>(pipeline.getResults());
    }

    static void runAll(List<Runnable> runnables, int threadCount) throws InterruptedException {
        // A threadCount of zero or less is raised to one.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadCount));
        try {
            for (Runnable r : runnables) {
                pool.submit(r);
            }
            // shutdown accepts no new tasks but lets the queued ones run. The loop then polls each
            // second until all are done. A task that throws does not stop the others; its
            // exception stays in the Future that submit returns and is not rethrown here.
            pool.shutdown();
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                // wait until every task has run
            }
        } finally {
            // Reached after a normal finish or an interrupt. On an interrupt, shutdownNow
            // interrupts the tasks still running before the InterruptedException propagates.
            pool.shutdownNow();
        }
    }

    /**
     * Writes obj as XML. A class without @XmlRootElement is written under its simple name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void marshal(Object obj, OutputStream out) throws JAXBException {
        // A new JAXBContext is built on every call, for the object's runtime class.
        Class type = obj.getClass();
        Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        if (type.isAnnotationPresent(XmlRootElement.class)) {
            marshaller.marshal(obj, out);
        } else {
            // For example, an instance of a class Foo without the annotation is written under the
            // root element <Foo>.
            marshaller.marshal(new JAXBElement(new QName(type.getSimpleName()), type, obj), out);
        }
    }

    public static <T> T unmarshal(InputStream in, Class<T> type) throws JAXBException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD handling and external entities are switched off on the factory before the stream
        // reader is created.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        try {
            // Unmarshalling with a declared type needs no @XmlRootElement, which matches the
            // fallback used by marshal.
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(reader, type).getValue();
        } finally {
            // Only the reader is closed; the stream stays with the caller. The File overload below
            // closes its own stream.
            reader.close();
        }
    }

    public static <T> T unmarshal(File file, Class<T> type) throws IOException, JAXBException, XMLStreamException {
        try (InputStream in = new FileInputStream(file)) {
            return unmarshal(in, type);
        }
    }
}
