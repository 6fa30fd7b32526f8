/*
 * Extends SiteCommandMap with a version number and saves or loads it as JSON. Writing turns the
 * dictionary into an LFDSave with toSave, serializes it with JsonUtils, optionally encrypts the
 * text through CipherHolder and writes it as UTF-8. Reading reverses these steps and rebuilds the
 * dictionary with LFDSave.toLFDictionary. The plain file methods write unencrypted JSON, while the
 * compressed ones wrap the stream in gzip and always encrypt. A file must therefore be read back
 * with the pair that wrote it.
 */
package draravik.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteCommandMap;
import org.talnovik.wfdownloader.utils.JsonUtils;
import draravik.parse.CipherHolder;

public class LFDictionary extends SiteCommandMap {

    private int version;

    public LFDictionary() {

    }

    public LFDictionary(Map<String, String> lfsCommandsMap, Map<String, String> customLFSCommandsMap) {
        super(lfsCommandsMap, customLFSCommandsMap);
    }

    /**
     * Both maps are copied into new HashMaps, so later changes to this dictionary do not reach the
     * save object. A null map stays null in the save.
     */
    public LFDSave toSave() {
        LFDSave lfds = new LFDSave();
        lfds.setVersion(getVersion());
        lfds.setEnableSiteMatchingViaRegex(isSiteMatchingViaRegex());
        if(lfsCommandsMap != null) {
            lfds.setLfsCommandsMap(new HashMap<>( lfsCommandsMap));
        }
        if(customLFSCommandsMap != null) {
            lfds.setCustomLFSCommandsMap(new HashMap<>( customLFSCommandsMap));
        }
        return lfds;
    }

    public static void writeJson(LFDictionary lfd, OutputStream os) {
        writeJsonMaybeEncrypted(lfd, os, false);
    }

    @SneakyThrows
    private static void writeJsonMaybeEncrypted(LFDictionary lfd, OutputStream os, boolean encrypt) {
        LFDSave lfds = lfd.toSave();
        String normalized = JsonUtils.toJson(lfds);
        // Encryption covers the whole JSON text at once, so the written bytes are cipher output
        // rather than JSON.
        if(encrypt) {
            normalized = CipherHolder.getInstance().encrypt(normalized);
        }
        IOUtils.write(normalized, os, "UTF-8");
    }

    public static LFDictionary readJson(InputStream is) {
        return readJsonMaybeDecrypted(is, false);
    }

    /**
     * The whole stream is read into one string first, because decryption and JSON parsing both
     * need the complete text.
     */
    @SneakyThrows
    private static LFDictionary readJsonMaybeDecrypted(InputStream is, boolean decrypt) {
        String jsonSrc = IOUtils.toString(is, "UTF-8");
        if(decrypt) {
            jsonSrc = CipherHolder.getInstance().decrypt(jsonSrc);
        }
        LFDSave lfds = JsonUtils.fromJson(jsonSrc, LFDSave.class);
        return LFDSave.toLFDictionary(lfds);
    }

    @SneakyThrows
    public static void saveToFile(LFDictionary lfd, File f) {
        // try-with-resources closes the file even if writing throws.
        try(FileOutputStream fos = new FileOutputStream(f)) {
            writeJson(lfd, fos);
        }
    }

    @SneakyThrows
    public static LFDictionary loadFromFile(File f) {
        try(FileInputStream fis = new FileInputStream(f)) {
            return readJson(fis);
        }
    }

    /**
     * Writes the dictionary as encrypted, gzipped JSON.
     */
    @SneakyThrows
    public static void saveCompressedToFile(LFDictionary lfd, File f) {
        // The inner try closes the gzip stream first, which writes its trailer before the file
        // stream closes. Reordering them would leave a truncated gzip file.
        try(FileOutputStream fos = new FileOutputStream(f)) {
            try(GZIPOutputStream gos = new GZIPOutputStream(fos);) {
                writeJsonMaybeEncrypted(lfd, gos, true);
            }
        }
    }

    @SneakyThrows
    public static LFDictionary loadCompressedFromFile(File f) {
        // The gzip stream is opened inside the file stream so that both are closed, innermost
        // first, once reading returns or fails.
        try(FileInputStream fis = new FileInputStream(f)) {
            try(GZIPInputStream gis = new GZIPInputStream(fis);) {
                return readJsonMaybeDecrypted(gis, true);
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
