package draravik;

import java.io.File;
import java.io.FileOutputStream;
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
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteCommandMap;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.DownloaderSettings;

import draravik.config.LFDictionary;
import draravik.config.ProxyInfo;
import draravik.config.WFAppConfig;
import draravik.config.WFProxyConfig;
import draravik.ui.HelpView;
import draravik.ui.WFMainUIController;

/**
 * the main class of draravik
 *
 */
public class DraraVik extends Application {

	private static final Logger LOGGER = Logger.getLogger(DraraVik.class.getName());
	private static boolean debugMode = false;
	
	/**
	 * A stored lfd file is used only when the config records an lfd version at least this value;
	 * older files are deleted in loadUpdatedLfd.
	 */
	public final static int lfdVersion = 6; // the lfd version that this version of the app uses

	public final static String version = "Beta-0.60";
	public final static String appName = "WFDownloader App";
	public final static String uiResourcePath = "/draravik/ui";
	public final static String helpResourcePath = "/draravik/help";
	public final static String helpImagesPath = helpResourcePath+"/images";
	private final static String helpPageName = "draravik_help.html";
	private final static String configFilePath = "wf/appConfig.xml";
	/**
	 * Relative paths resolve against the process working directory, as do the config file and the
	 * wf directory that reset() deletes.
	 */
	public static String batchesFilePath = "wf/batchesFolder/_wffile.wfdb";
	public static String lfdFilePath = "wf/app.lfd";
	
	public final static String homeUrl = "http://app-home.example";
	/**
	 * the URL used to check for updates; the system property draravik.updateCheckUrl replaces it
	 * (tries and tests point it at the update server stand-in on 127.0.0.1)
	 */
	public final static String updateCheckUrl = System.getProperty("draravik.updateCheckUrl", homeUrl+"/update/check");
	public final static String contactUrl = homeUrl+"/contact";
	public final static int timeoutSeconds = 60;
	
	private static WFAppConfig appConfig;
	private static SiteCommandMap lfdData;
	private static Window primaryWindow;
	private static Stage helpStage;
	private static ToggleProxySelector proxySelectorWrapper;
	private static Authenticator proxyAuthenticator;
	private static WFMainUIController mainUiController;
	

    @Override
    public void start(Stage stage) throws IOException {
			
			// Logging is configured first so that messages from the settings and proxy setup below
			// use the bundled logging configuration.
			configureLogging();
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
			DownloaderSettings.init();
			DownloaderSettings.loadProperties(this.getClass().getResourceAsStream("/draravik/props/draravik.properties"));
			
			// The proxy selector and authenticator are installed before any window exists, so
			// every connection the UI opens goes through them.
			configureProxy();

      // The debug flag is read once here, so setDebugMode(true) takes effect only if called before
      // launch.
      runDebugModeIfEnabled();

			//------------------create main window----------------
			setupMainWindow(stage);

			configureStage(stage);
			showStage(stage);
    }
		
		/**
		 * Loads the FXML that acts as the main user interface of the app and sets this
		 * as the content of the given stage
		 * @param stage 
		 */
		private void setupMainWindow(Stage stage) throws IOException {
			// the location against which relative paths in the FXML are resolved
			// The controller's dialogs take this window as their owner while the FXML loads.
			primaryWindow = stage;
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource(uiResourcePath));
			Pane root;
			try (InputStream fxmlStream = this.getClass().getResource("/draravik/ui/WFMainUI.fxml").openStream()) {
				root = loader.load(fxmlStream);
			}

			// The controller exists only after load(), and the close handler below depends on it.
			mainUiController = loader.getController();
			Scene scene = new Scene(root);

			setStageIcon(stage);

			stage.setTitle(appName);
			stage.setScene(scene);
			// The app exits only after the controller confirms. Otherwise the event is consumed
			// and the window stays open.
			stage.setOnCloseRequest((WindowEvent we) -> {
				if (mainUiController.confirmExit()) {
					DraraVik.exit();
				} else {
					we.consume();
				}
			});
		}
		
    private void configureStage(Stage stage) {
		}
		
    private void showStage(Stage stage) {
			stage.show();
		}	

		/**
		 * clears the app cache, saves the app configuration and 
		 * shuts down the application
		 */
		public static void exit() {
			getPrimaryWindow().hide();
      
      clearAppCache();
      
			saveAppConfig();
			
      System.exit(0);
		}
		
		/**
		 * Deletes the app's working directory, cleans the document cache directory
		 * and resets the app configuration.
		 * @return true if successful, false otherwise
		 */
		public static boolean reset() {
			clearAppCache();
			
			File dir = null;
			Exception exc1 = null;  // the first exception encountered during the reset operation
			Exception exc2 = null;
			
			// -----delete the wf sub-directory
			dir = new File("wf");
			if(dir.exists() && dir.isDirectory()){
				try {
					FileUtils.deleteDirectory(dir);
				}catch(Exception ex) {
					exc1 = ex;
					LOGGER.log(Level.SEVERE, null, ex);
				}
			}
			
			// ------- clean the document cache directory that the app uses
			dir = new File("wfDownloader/docCacheDir");
			if(dir.exists() && dir.isDirectory()){
				try {
					FileUtils.cleanDirectory(dir);
				}catch(Exception ex) {
					exc2 = ex;
					LOGGER.log(Level.SEVERE, null, ex);
				}
			}
			
			// reset app config
			resetAppConfig();
			
			// True only when neither directory operation threw. A missing directory counts as
			// success.
			return exc1 != null || exc2 != null ? false : true;
		}
	

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
			launch(args);
    }
		
		/**
		 * Loads the app configuration from file. If no config file exists, a
		 * default one is created
		 * @return The app configuration
		 */
		public static WFAppConfig getAppConfig() {
			if(appConfig == null) {
				File afl = new File(getConfigFilePath());
				if(afl.exists()) {
					try {
						appConfig = CacheWriter.unmarshal(afl, WFAppConfig.class);
					}catch(JAXBException|XMLStreamException|IOException ex) {
						LOGGER.log(Level.SEVERE, null, ex);
					}
				}
				
				if(appConfig == null) {
					appConfig = WFAppConfig.createDefault();
					writeAppConfig(appConfig);
				}
			}
			
			return appConfig;
		}
		
		/**
		 * This only drops the cached config. A default is produced only when the config file is
		 * missing or unreadable; an existing file is read back as it is.
		 */
		public static WFAppConfig resetAppConfig() {
			setAppConfig(null);
			return getAppConfig();
		}
		
		public static void setAppConfig(WFAppConfig newConfig) {
			appConfig = newConfig;
		}

		
		/**
		 * reset() removes all handlers and levels set so far, so only the bundled
		 * logging.properties applies. If reading it fails, the loggers stay in the reset state.
		 */
		private void configureLogging() {
			LogManager.getLogManager().reset();
			
			try (InputStream in = DraraVik.class.getResourceAsStream("/draravik/logging/logging.properties")) {
				LogManager.getLogManager().readConfiguration(in);
			} catch (IOException | SecurityException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
		}
		
		public static void collectGarbage() {
			System.gc();
			System.out.println("System.gc() called");
			printMemoryUsage();
		}
		
	  public static void printMemoryUsage() {
			// Get current size of heap in bytes
			long heapSize = Runtime.getRuntime().totalMemory(); 

      // Get maximum size of heap in bytes. The heap cannot grow beyond this size.
			long heapMaxSize = Runtime.getRuntime().maxMemory();

      // Get amount of free memory within the heap in bytes.
			long heapFreeSize = Runtime.getRuntime().freeMemory(); 

			// Used memory counts only the current heap, not the room it can still grow into up to
			// max.
			long usedMem = heapSize-heapFreeSize;
			// Bytes divided by 1048576.0 with floating division keeps fractions, e.g. 3145728
			// bytes prints 3.0MB.
			double div = 1024*1024*1.0d; // div to MB
			System.out.println("Used-Memory: "+(usedMem/div)+"MB");

			System.out.println("Free-Memory: "+(heapFreeSize/div)+"MB");
			System.out.println("Total-Memory: "+(heapSize/div)+"MB");
			System.out.println("Max-Memory: "+(heapMaxSize/div)+"MB");
		}

    /**
     * The help stage is built once and reused. This returns null if loading failed, and a later
     * call tries again.
     */
    public static Stage getHelpStage() {
      if (helpStage == null) {
        try {
          helpStage = createHelpStage();
        } catch (IOException ie) {
          LOGGER.log(Level.SEVERE, null, ie);
        }
      }

      return helpStage;
    }

    private static Stage createHelpStage() throws IOException {
      final String mPgLink = helpResourcePath + "/" + helpPageName;

      HelpView helpView = new HelpView();
      helpView.loadHelpPage(mPgLink, helpImagesPath);
      Scene scene = new Scene(helpView);

			Stage stage = new Stage();
			setStageIcon(stage);
			stage.setScene(scene);
      stage.setTitle(appName+" Quick Help");

      return stage;
    }
		
		public static String getConfigFilePath() {
			return configFilePath;
		}
		
		private static void setStageIcon(Stage stage) {
				// JavaFX resolves a path without a scheme as a classpath resource.
				javafx.scene.image.Image img = new javafx.scene.image.Image(
        "/app_icons/" + "wfdloader_icon"+"-"+"128x128.png");
				stage.getIcons().add(img);
		}



	/**
	 * A failure in any step is logged and skips the remaining steps. Callers such as exit() carry
	 * on regardless.
	 */
	public static void clearAppCache() {
		try {
			DownloaderSettings.clearCache();
			DownloaderSettings.clearTempFiles();
			DownloaderSettings.closeConnections();
			
			System.out.println("cleared app cache");
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
	}
		
		public static void saveAppConfig() {
			writeAppConfig(getAppConfig());
		}

		
		/**
		 * Failures are only logged, so a caller cannot tell whether the file was written. The file
		 * is truncated on open, so a marshalling error can leave it partial; getAppConfig then
		 * falls back to a default.
		 */
		public static void writeAppConfig(WFAppConfig aConfig) {
			File afl = new File(getConfigFilePath());
			try {
				File pDir = afl.getParentFile();
				if(!pDir.exists() || !pDir.isDirectory()) {
					pDir.mkdirs();
				}
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
			
			try {
				try (FileOutputStream out = new FileOutputStream(afl)) {
					CacheWriter.marshal(aConfig, out);
				}
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
		}




	/**
	 * Requires configureProxy to have run, since proxySelectorWrapper is set there. All proxy
	 * properties are cleared first, so any policy other than CUSTOM_PROXY leaves none set.
	 */
	public static void applyProxyConfig(WFProxyConfig config) {
		final String proxyPolicy = config.getProxyPolicy();

		// Only NO_PROXY switches the wrapper to direct; any other policy, including null, does
		// not.
		proxySelectorWrapper.setDirect("NO_PROXY".equals(proxyPolicy));

		// clear system properties associated with proxy
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.proxyUser");
		System.clearProperty("http.proxyPassword");

		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		System.clearProperty("https.proxyUser");
		System.clearProperty("https.proxyPassword");

		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");

		// With several entries of one type, the last one wins. Credentials are set for HTTP and
		// HTTPS only; SOCKS entries get host and port only.
		if ("CUSTOM_PROXY".equals(proxyPolicy)) {
			final boolean canUseSameProxyForAllProtocols = config.isUseSameProxySettingsForAllProtocols();

			final boolean requiresAuth = config.isRequiresAuthentication();
			String uname = config.getUsername();
			String pass = config.getPassword();
			// Null credentials become empty strings because System.setProperty rejects null
			// values.
			uname = uname == null ? "" : uname;
			pass = pass == null ? "" : pass;

			final List<ProxyInfo> proxiesList = config.getCustomProxiesList();

			// add proxy specific system properties
			if (proxiesList != null && !proxiesList.isEmpty()) {
				for (ProxyInfo proxy : proxiesList) {
					final String proxyType = proxy.getType();
					final String proxyAddress = proxy.getAddress();
					final int proxyPort = proxy.getPort();

					if ("HTTP".equals(proxyType)) {
						System.setProperty("http.proxyHost", proxyAddress);
						System.setProperty("http.proxyPort", String.valueOf(proxyPort));
						if (requiresAuth) {
							System.setProperty("http.proxyUser", uname);
							System.setProperty("http.proxyPassword", pass);
						}

					} else if ("HTTPS".equals(proxyType)) {
						System.setProperty("https.proxyHost", proxyAddress);
						System.setProperty("https.proxyPort", String.valueOf(proxyPort));
						if (requiresAuth) {
							System.setProperty("https.proxyUser", uname);
							System.setProperty("https.proxyPassword", pass);
						}

					} else if ("SOCKS".equals(proxyType)) {
						System.setProperty("socksProxyHost", proxyAddress);
						System.setProperty("socksProxyPort", String.valueOf(proxyPort));

					} else {
						LOGGER.log(Level.WARNING, "unexpected proxy type {0}. Ignoring this proxy.", proxyType);
					}
				}
			}
		}
	}


	/**
	 * <p>Lets java applications that use java.net URL,
	 * URLConnection, etc classes use the current os proxy settings.</p>
	 * <p>The default proxy selector is wrapped so that proxies can be switched
	 * off, and an authenticator that answers proxy authentication requests
	 * from the proxy system properties is installed.</p>
	*/
	private void configureProxy(){
		System.setProperty("java.net.useSystemProxies", "true");

		ProxySelector defaultProxySelector = ProxySelector.getDefault();
		proxySelectorWrapper = new ToggleProxySelector(defaultProxySelector);
		ProxySelector.setDefault(proxySelectorWrapper);
	
		proxyAuthenticator = new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if(getRequestorType() == Authenticator.RequestorType.PROXY 
						&& getAppConfig().getProxyConfig().isRequiresAuthentication() ){
				
					// The lowercased protocol picks the matching property set, e.g. "HTTPS" reads
					// https.proxyHost. SOCKS properties use other names, so SOCKS requests find no
					// host and get null.
					String protocol = getRequestingProtocol().toLowerCase(); // eg http
					String host = System.getProperty(protocol+".proxyHost", "");
					String port = System.getProperty(protocol+".proxyPort", "80");

					String username = System.getProperty(protocol+".proxyUser", "");
					String password = System.getProperty(protocol+".proxyPassword", "");

					// Credentials are returned only when a user and host are set and the requested
					// port equals the configured one; the port defaults to 80. Otherwise null lets
					// the connection proceed without credentials.
					if(!username.isEmpty() && !host.isEmpty()
							&& Integer.parseInt(port) == getRequestingPort()){
						return(new PasswordAuthentication(username, password.toCharArray()));
					}
				}

				return null;
			}
		};

		Authenticator.setDefault(proxyAuthenticator);
	}

	/**
	 * Returns the stored lfd only when the config's recorded version is at least lfdVersion. An
	 * older or unreadable file is deleted and null is returned. When no file is used, the config's
	 * version is set to lfdVersion in memory; it is written only when the config is saved.
	 */
	private static SiteCommandMap loadUpdatedLfd(){
		// first read the lfd file if it exists
		SiteCommandMap lfd = null;
		boolean updatedLfdFound = false; // wheter app has an updated link finder data file

		File lFile = new File(lfdFilePath);
		if(lFile.exists()){
			try{
				if(getAppConfig().getAppLfdVersion() >= lfdVersion || !lFile.exists()) {
					lfd = LFDictionary.loadCompressedFromFile(lFile);
					
					LOGGER.fine("loaded updated lfd successfully.");
					
					updatedLfdFound = true;
				}else{
					// the stored lfd is older than the one used by this
					// version of the application, so it is discarded

					LOGGER.fine("rejecting current file lfd because the app's version is newer. This usually"
							+ " means a newer version of "+ appName+" has been installed.");
					lFile.delete();
					updatedLfdFound = false;
				}
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE, null, ex);

				if(lFile.exists()){
					// the file is likely corrupted
					try{
						lFile.delete();
					}catch(Exception ex2){
						LOGGER.log(Level.SEVERE, null, ex2);
					}
				}

				updatedLfdFound = false;
			}
		}
		
		if(!updatedLfdFound) {
			// record the lfd version that this app uses
			getAppConfig().setAppLfdVersion(lfdVersion);
		}

		return lfd;
	}	
	
	private void runDebugModeIfEnabled(){
		if(isDebugMode()) {
			System.out.println("This app is running in debug mode");
			LOGGER.warning("This app is running in debug mode");
			
			writeTestLfdFiles();
		}
	}

	public static WFMainUIController getMainUI(){
		return mainUiController;
	}

	public static Window getPrimaryWindow(){
		return primaryWindow;
	}
	
	public static boolean isDebugMode(){
		return debugMode;
	}
	
	/**
	 * Synchronized so that concurrent first calls load only once. Falls back to
	 * the default SiteCommandMap when no stored lfd is accepted.
	 */
	public static synchronized SiteCommandMap getLfd() {
		if(lfdData == null) {
			lfdData = loadUpdatedLfd();
			if(lfdData == null) {
				lfdData = new SiteCommandMap();
				LOGGER.fine("No updated lfd found. Using default which"
							+ " may be outdated.");
			}
		}
		return lfdData;
	}

	public static void setLfd(SiteCommandMap newLfd){
		lfdData = newLfd;
	}

	public static void setDebugMode(boolean isDebug){
		debugMode = isDebug;
	}
	
	private void writeTestLfdFiles(){
		LFDictionary.saveCompressedToFile(new LFDictionary(), new File("wf/noting.lfd"));
		
		LFDictionary.saveCompressedToFile(LFDictionary.loadCompressedFromFile(new File("wf/noting.lfd"))
						, new File("wf/noting2.lfd"));
	}

}
