/*
 * Starts the JavaFX application and holds app-wide state in static fields: the window, a config
 * saved under the relative wf folder, a lazily loaded links-fetcher dictionary, and JVM proxy
 * settings. start runs in a fixed order: logging, utility setup, cookies, proxy selector and
 * authenticator, debug checks, then building and showing the stage. getConfig and getLfd load on
 * first use and cache the result. applyProxyConfig rewrites proxy system properties that the
 * installed authenticator later reads back. exit hides the window, clears caches, saves the config
 * and ends the process.
 */
package draravik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.talnovik.wfdownloader.linksfetcher.dictionary.DefaultLinksFetcherDictionary;
import org.talnovik.wfdownloader.linksfetcher.dictionary.LinksFetcherDictionary;
import org.talnovik.wfdownloader.utils.ObjectFileIO;
import org.talnovik.wfdownloader.utils.WFUtils;

import draravik.config.LFDictionary;
import draravik.config.ProxyInfo;
import draravik.config.SwitchableProxySelector;
import draravik.config.WFAppConfig;
import draravik.config.WFProxyConfig;
import draravik.ui.HelpView;
import draravik.ui.WFMainUI;

public class DraraVik extends Application {
    private static final Logger LOGGER = Logger.getLogger(DraraVik.class.getName());
    /**
     * Read only by runDebugChecks during start, so setDebugMode must be called before start runs
     * to take effect.
     */
    private static boolean debugMode = false;

    /**
     * Lowest dictionary version loadLfd accepts; older files are deleted, and this value goes into
     * the config whenever no file is accepted.
     */
    public static final int LFD_VERSION = 12;

    public static final int VERSION_MINOR = 70;
    /**
     * Evaluates to "Beta-0.70".
     */
    public static final String VERSION_STRING = "Beta-0." + VERSION_MINOR;
    public static final String APP_NAME = "WFDownloader App";
    public static final String UI_RESOURCE_PATH = "/draravik/ui";
    public static final String HELP_RESOURCE_PATH = "/draravik/help";
    public static final String HELP_IMAGES_PATH = HELP_RESOURCE_PATH + "/images";
    private static final String HELP_FILE_NAME = "draravik_help.html";
    private static final String CONFIG_PATH = "wf/appConfig";

    /**
     * Both paths are relative to the process working directory, like the config path and the wf
     * folder that reset deletes.
     */
    public static String BATCHES_FILE_PATH = "wf/batchesFolder/_wffile.wfdb";
    public static String LFD_PATH = "wf/app.lfd";
    public static final String HOST = "http://app-vendor.example";
    public static final String UPDATE_CHECK_URL = HOST + "/update/check";
    public static final String CONTACT_URL = HOST + "/contact";

    /**
     * Null until getConfig reads or creates it; resetConfig clears it to force a fresh load.
     */
    private static WFAppConfig config;

    private static LinksFetcherDictionary lfd;

    /**
     * Main application window.
     */
    private static Window window;
    /**
     * Built on the first getHelpStage call; stays null if building fails, so the next call tries
     * again.
     */
    private static Stage helpStage;
    /**
     * Assigned in configureProxy during start; applyProxyConfig dereferences it, so that method
     * may only be called after start.
     */
    private static SwitchableProxySelector proxySelector;
    private static Authenticator authenticator;
    private static WFMainUI mainUI;

    /**
     * Entry point. Called by JavaFX on the fx-application thread. Do not block this thread!
     *
     * @param primaryStage The primary stage for this application.
     */
    @Override
    public void start(Stage primaryStage) {
        // Logging comes first so later steps log through the bundled configuration, and the
        // cookie, proxy and authenticator defaults are in place before the UI is built.
        configureLogging();
        WFUtils.init();
        WFUtils.loadProperties(getClass().getResourceAsStream("/draravik/props/draravik.properties"));

        // A null store makes CookieManager use its default in-memory store; ACCEPT_ALL keeps
        // cookies from every server for all URL connections in this JVM.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        configureProxy();
        runDebugChecks();
        initStage(primaryStage);
        configureStage(primaryStage);
        showStage(primaryStage);
    }

    private void initStage(Stage primaryStage) {
        window = primaryStage;
        mainUI = new WFMainUI();
        Scene scene = new Scene(mainUI);

        setAppIcon(primaryStage);

        primaryStage.setTitle(APP_NAME);
        primaryStage.setScene(scene);
        // Consuming the event keeps the window open when the user declines; otherwise exit ends
        // the process.
        primaryStage.setOnCloseRequest((e) -> {
            if (mainUI.confirmExit())
                DraraVik.exit();
            else
                e.consume();
        });
    }

    private void configureStage(Stage primaryStage) {
    }

    private void showStage(Stage primaryStage) {
        primaryStage.show();
    }

    /**
     * Requires start to have set the window. Caches are cleared and the config saved before
     * System.exit, since nothing after it runs.
     */
    public static void exit() {
        getWindow().hide();
        clearCaches();
        saveCurrentConfig();
        System.exit(0);
    }

    /**
     * Restore the app to factory settings.
     *
     * @return true if successfully reset.
     */
    public static boolean reset() {
        // Deleting the whole wf folder takes the saved config, dictionary file and batches file
        // with it; the document cache is emptied but its folder kept. Both steps are tried
        // independently, and resetConfig runs either way, writing a fresh default config into a
        // recreated wf folder; the result only tells whether both file steps succeeded.
        clearCaches();
        File folderToRemove = new File("wf");
        Exception ex = null;
        Exception ex2 = null;
        if (folderToRemove.exists() && folderToRemove.isDirectory()) {
            try {
                FileUtils.deleteDirectory(folderToRemove);
            } catch (Exception ex1) {
                ex = ex1;
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        File toClean = new File("wfDownloader/docCacheDir");
        if (toClean.exists() && toClean.isDirectory()) {
            try {
                FileUtils.cleanDirectory(toClean);
            } catch (Exception ex1) {
                ex2 = ex1;
                LOGGER.log(Level.SEVERE, null, ex2);
            }
        }

        resetConfig();
        return ex == null && ex2 == null;
    }

    /**
     * Main entry point to Java program.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Get the config file. Create one with default parameters if not yet saved.
     */
    public static WFAppConfig getConfig() {
        // A read failure is logged and treated like a missing file: a default config is created
        // and written at once, so the next start finds a file.
        if (config == null) {
            File configFile = new File(getConfigPath());

            if (configFile.exists())
                try {
                    config = ObjectFileIO.read(configFile, WFAppConfig.class);
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, null, e);
                }

            if (config == null) {
                // Create default config.
                config = WFAppConfig.createDefault();
                writeConfig(config);
            }
        }
        return config;
    }

    public static WFAppConfig resetConfig() {
        setConfig((WFAppConfig) null);
        return getConfig();
    }

    public static void setConfig(WFAppConfig config) {
        DraraVik.config = config;
    }

    /**
     * Resetting removes all handlers and custom levels, so only what the bundled
     * logging.properties declares applies.
     */
    private void configureLogging() {
        LogManager logManager = LogManager.getLogManager();
        // Reset logger to clear out any existing handlers.
        logManager.reset();

        try (InputStream in = DraraVik.class.getResourceAsStream("/draravik/logging/logging.properties")) {
            logManager.readConfiguration(in);
        } catch (IOException | SecurityException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }

    public static void runGarbageCollection() {
        System.gc();
        System.out.println("System.gc() called");
        printMemoryUsage();
    }

    public static void printMemoryUsage() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();

        // Used is the allocated heap that is not free: total 256 MB with 64 MB free gives 192 MB.
        // The divisor is a double so results keep fractions, e.g. 192.0MB.
        long used = totalMemory - freeMemory;
        final double MB_DIVISOR = 1024 * 1024;

        System.out.println("Used-Memory: " + used / MB_DIVISOR + "MB");
        System.out.println("Free-Memory: " + freeMemory / MB_DIVISOR + "MB");
        System.out.println("Total-Memory: " + totalMemory / MB_DIVISOR + "MB");
        System.out.println("Max-Memory: " + maxMemory / MB_DIVISOR + "MB");
    }

    public static Stage getHelpStage() {
        if (helpStage == null) {
            try {
                helpStage = createHelpStage();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
        return helpStage;
    }

    private static Stage createHelpStage() throws IOException {
        final HelpView helpView = new HelpView();
        // Loads draravik_help.html from /draravik/help, with its images looked up under
        // /draravik/help/images.
        helpView.loadHelpPage(HELP_RESOURCE_PATH + "/" + HELP_FILE_NAME, HELP_IMAGES_PATH);
        Scene scene = new Scene(helpView);
        Stage helpStage = new Stage();
        setAppIcon(helpStage);
        helpStage.setScene(scene);
        helpStage.setTitle(APP_NAME + " Quick Help");
        return helpStage;
    }

    public static String getConfigPath() {
        return CONFIG_PATH;
    }

    private static void setAppIcon(Stage stage) {
        // A new Image is loaded on each call, once per stage that gets the icon.
        Image appIcon = new Image("/app_icons/wfdloader_icon" + "-" + "128x128.png");
        stage.getIcons().add(appIcon);
    }

    public static void clearCaches() {
        // Clear caches.
        try {
            WFUtils.clearPageCache();
            WFUtils.clearLinkCache();
            WFUtils.clearFileCache();

            System.out.println("cleared app cache");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    public static void saveCurrentConfig() {
        // getConfig may first create and write a default, in which case the same config is written
        // twice.
        writeConfig(getConfig());
    }

    public static void writeConfig(WFAppConfig config) {
        File f = new File(getConfigPath());
        try {
            // Creates the config's parent folder (wf) if missing. Failures here and in the write
            // are only logged, so a caller cannot tell that saving failed.
            final File parentFile = f.getParentFile();
            if (!parentFile.exists() || !parentFile.isDirectory())
                parentFile.mkdirs();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        try {
            ObjectFileIO.write(config, f);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Configure JVM proxy settings.
     */
    public static void applyProxyConfig(WFProxyConfig config) {
        // Enable or disable proxy based on config.
        proxySelector.setDirectMode("NO_PROXY".equals(config.getProxyPolicy()));

        // Clear all proxies. We'll add in any proxies that exist in the config following this step.
        System.clearProperty("http.proxyHost");
        // All proxy properties are cleared first so entries removed from the config do not linger
        // from an earlier call; the NO_PROXY check above only toggles the selector's direct mode.
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("https.proxyUser");
        System.clearProperty("https.proxyPassword");
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");

        // Properties are set only under the CUSTOM_PROXY policy; any other policy leaves them all
        // cleared.
        if ("CUSTOM_PROXY".equals(config.getProxyPolicy())) {
            config.isUseSameProxySettingsForAllProtocols();
            boolean requiresAuth = config.isRequiresAuthentication();
            String username = config.getUsername();
            String password = config.getPassword();

            // Missing credentials become empty strings because System.setProperty rejects null
            // values.
            if (username == null)
                username = "";
            if (password == null)
                password = "";

            List<ProxyInfo> proxies = config.getCustomProxiesList();
            if (proxies != null && !proxies.isEmpty()) {
                // Each protocol has a single set of properties, so when two entries share a type
                // the later wins: HTTP entries for hosts a then b leave http.proxyHost as b. SOCKS
                // entries get no credentials, and unknown types are logged and skipped.
                for (ProxyInfo p : proxies) {
                    String type = p.getType();
                    String address = p.getAddress();
                    int port = p.getPort();

                    if ("HTTP".equals(type)) {
                        System.setProperty("http.proxyHost", address);
                        System.setProperty("http.proxyPort", String.valueOf(port));
                        if (requiresAuth) {
                            System.setProperty("http.proxyUser", username);
                            System.setProperty("http.proxyPassword", password);
                        }
                    } else if ("HTTPS".equals(type)) {
                        System.setProperty("https.proxyHost", address);
                        System.setProperty("https.proxyPort", String.valueOf(port));
                        if (requiresAuth) {
                            System.setProperty("https.proxyUser", username);
                            System.setProperty("https.proxyPassword", password);
                        }
                    } else if ("SOCKS".equals(type)) {
                        System.setProperty("socksProxyHost", address);
                        System.setProperty("socksProxyPort", String.valueOf(port));
                    } else {
                        LOGGER.log(Level.WARNING, "unexpected proxy type {0}. Ignoring this proxy.", type);
                    }
                }
            }
        }
    }

    private void configureProxy() {
        // Enabled before the current default selector is fetched and wrapped; the switchable
        // wrapper then becomes the JVM-wide default for URL connections.
        System.setProperty("java.net.useSystemProxies", "true");
        ProxySelector defaultProxySelector = ProxySelector.getDefault();
        proxySelector = new SwitchableProxySelector(defaultProxySelector);
        ProxySelector.setDefault(proxySelector);
        authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Answers only proxy challenges, and only while the saved proxy config requires
                // authentication; server logins get null.
                if (getRequestorType() == Authenticator.RequestorType.PROXY && getConfig().getProxyConfig().isRequiresAuthentication()) {
                    // The lowercased protocol picks the property prefix written by
                    // applyProxyConfig, e.g. HTTPS reads https.proxyHost and https.proxyUser.
                    String protocol = getRequestingProtocol().toLowerCase();
                    String host = System.getProperty(protocol + ".proxyHost", "");
                    String port = System.getProperty(protocol + ".proxyPort", "80");
                    String user = System.getProperty(protocol + ".proxyUser", "");
                    String password = System.getProperty(protocol + ".proxyPassword", "");

                    // Credentials go out only when a user and host are set and the configured port
                    // equals the challenged one, e.g. a port property of 8080 answers a challenge
                    // on 8080 only; a missing port property counts as 80.
                    if (!user.isEmpty() && !host.isEmpty() && Integer.parseInt(port) == getRequestingPort()) {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                }

                // Returning null supplies no credentials for this challenge.
                return null;
            }
        };
        Authenticator.setDefault(authenticator);
    }

    /**
     * Yields a dictionary only when the file exists, loads, and has at least LFD_VERSION; anything
     * else yields null, which getLfd replaces with the default dictionary.
     */
    private static LinksFetcherDictionary loadLfd() {
        final File lfdFile = new File(LFD_PATH);
        LinksFetcherDictionary toReturn = null;
        boolean success = false;
        if (lfdFile.exists()) {
            LFDictionary temp = null;
            try {
                temp = LFDictionary.loadCompressedFromFile(lfdFile);
                // An older file, e.g. version 11 against LFD_VERSION 12, is deleted so later loads
                // do not try it again.
                if (temp.getVersion() < LFD_VERSION) {
                    LOGGER.fine("rejecting current file lfd because the app's version is newer. " +
                            "This usually means a newer version of WFDownloader App has been installed.");
                    lfdFile.delete();
                } else {
                    toReturn = temp;
                    success = true;
                    LOGGER.fine("loaded updated lfd successfully.");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
                // An unreadable file is deleted too, so the same failure does not repeat on every
                // start.
                if (lfdFile.exists()) {
                    try {
                        lfdFile.delete();
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // When no file was accepted, the config records LFD_VERSION as the app's dictionary
        // version.
        if (!success)
            getConfig().setAppLfdVersion(LFD_VERSION);

        return toReturn;
    }

    private void runDebugChecks() {
        if (isDebugMode()) {
            System.out.println("This app is running in debug mode");
            LOGGER.warning("This app is running in debug mode");
            writeTestLfd();
        }
    }

    public static Window getWindow() {
        return window;
    }

    public static WFMainUI getMainUI() {
        return mainUI;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Synchronized so concurrent first calls load once; the result, from file or default, is
     * cached until setLfd replaces it.
     */
    public static synchronized LinksFetcherDictionary getLfd() {
        if (lfd == null) {
            lfd = loadLfd();
            if (lfd == null) {
                // No usable lfd could be loaded; fall back to the default one.
                lfd = new DefaultLinksFetcherDictionary();
                LOGGER.fine("No updated lfd found. Using default which may be outdated.");
            }
        }
        return lfd;
    }

    public static void setLfd(LinksFetcherDictionary lfd) {
        // Setting null makes the next getLfd load from disk again.
        DraraVik.lfd = lfd;
    }

    public static void setDebugMode(boolean debugMode) {
        DraraVik.debugMode = debugMode;
    }

    /**
     * Write a test lfd file into the wf folder, then read it back and write it again under another name.
     */
    private void writeTestLfd() {
        // Runs only in debug mode; the dictionary carries LFD_VERSION, the lowest version loadLfd
        // accepts.
        LFDictionary lfDict = new LFDictionary();
        lfDict.setVersion(LFD_VERSION);
        LFDictionary.saveCompressedToFile(lfDict, new File("wf/noting.lfd"));

        LFDictionary loaded = LFDictionary.loadCompressedFromFile(new File("wf/noting.lfd"));
        LFDictionary.saveCompressedToFile(loaded, new File("wf/noting2.lfd"));
    }
}
