package org.talnovik.wfdownloader.linksfetcher.video.sites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import testsupport.LocalServer;

/**
 * player.vimeo.com is 127.0.0.1 in the tests (src/test/hosts); its player config is served over
 * https on port 443 with a certificate made for the test and trusted for its duration.
 */
class VimeoExtractorTest {

    private static SSLContext selfSignedContext(String host) throws Exception {
        Path store = Files.createTempDirectory("vimeo").resolve("host.p12");
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "san=dns:" + host,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @Test
    void videoPageAndPlayerConfigGiveTheFileLinks() throws Exception {
        String hd = "https://127.0.0.1/vimeo-prod/76979871/720.mp4?token=a";
        String sd = "https://127.0.0.1/vimeo-prod/76979871/360.mp4?token=b";
        String config = "{\"request\":{\"files\":{\"dash\":{\"cdns\":{}},\"progressive\":["
                + "{\"profile\":174,\"width\":1280,\"mime\":\"video/mp4\",\"quality\":\"720p\",\"url\":\"" + hd + "\"},"
                + "{\"profile\":164,\"width\":640,\"mime\":\"video/mp4\",\"quality\":\"360p\",\"url\":\"" + sd + "\"}]}},"
                + "\"video\":{\"id\":76979871,\"title\":\"Clip\"}}";

        SSLContext context = selfSignedContext("player.vimeo.com");
        HttpsServer player = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        player.setHttpsConfigurator(new HttpsConfigurator(context));
        StringBuilder referer = new StringBuilder();
        player.createContext("/video/76979871/config", exchange -> {
            referer.append(exchange.getRequestHeaders().getFirst("Referer"));
            LocalServer.send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8));
        });
        player.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            VimeoExtractor extractor = new VimeoExtractor();
            String page = "https://vimeo.com/76979871";
            assertTrue(extractor.canHandle(page));
            Set<String> links = new TreeSet<>(WebLink.toURLAddresses(extractor.extractLinks(page)));
            assertEquals(new TreeSet<>(Set.of(hd, sd)), links);
            assertEquals("http://www.vimeo.com", referer.toString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            player.stop(0);
        }
    }

    @Test
    void aSearchPageGivesTheLinksOfItsVideoChipsAndSkipsTheOtherChips() throws Exception {
        String hd = "https://127.0.0.1/vimeo-prod/76979871/720.mp4?token=a";
        String config = "{\"request\":{\"files\":{\"progressive\":["
                + "{\"quality\":\"720p\",\"url\":\"" + hd + "\"}]}}}";
        String search = "<html><body><a class='iris_chip-box' href='https://vimeo.com/someone'>someone</a>"
                + "<a class='iris_chip-box' href='https://vimeo.com/76979871'>Clip</a></body></html>";

        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        site.createContext("/search", exchange ->
                LocalServer.send(exchange, 200, "text/html", search.getBytes(StandardCharsets.UTF_8)));
        SSLContext context = selfSignedContext("player.vimeo.com");
        HttpsServer player = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        player.setHttpsConfigurator(new HttpsConfigurator(context));
        player.createContext("/video/76979871/config", exchange ->
                LocalServer.send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8)));
        site.start();
        player.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            Set<String> links = new TreeSet<>(WebLink.toURLAddresses(
                    new VimeoExtractor().extractLinks("http://vimeo.com/search?q=clip")));
            assertEquals(Set.of(hd), links);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            player.stop(0);
            site.stop(0);
        }
    }
}
