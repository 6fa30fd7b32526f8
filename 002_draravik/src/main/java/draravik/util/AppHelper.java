package draravik.util;

import java.io.File;

import org.talnovik.wfdownloader.linksfetcher.core.LinksFetcher;

import draravik.DraraVik;
import draravik.config.AppConfig;

/**
 * This class contains utility methods specific to App and must be used with care, as it contains app objects directly.
 */
public class AppHelper {

	private AppHelper() {
	}
	
	public static LinksFetcher createFetcher() {
		return new LinksFetcher(DraraVik.getLfd());
	}
	
	public static void applySaveDirectory(File dir) {
		org.talnovik.wfdownloader.linksfetcher.core.LinksFetcherDelegate lfd = DraraVik.getLfd();
		if (lfd instanceof AppConfig) {
			AppConfig.applySaveDirectory((AppConfig) lfd, dir);
		} else {
			throw new IllegalStateException("Application lfd doesn't have supported instance.");
		}
	}
	
}
