package draravik.parse;

import java.io.File;

import org.talnovik.wfdownloader.linksfetcher.core.LinksFetcher;
import org.talnovik.wfdownloader.linksfetcher.core.LinksFetcherDictionary;

import draravik.DraraVik;
import draravik.config.LFDictionary;

public class LinksFetcherHelper {

  private LinksFetcherHelper() {
  }

  public static LinksFetcher createLinksFetcher() {
    return new LinksFetcher(DraraVik.getLfd());
  }

  public static void setSaveFolder(File saveFolder) {
    LinksFetcherDictionary lfd = DraraVik.getLfd();
    if (lfd instanceof LFDictionary) {
      LFDictionary.saveCompressedToFile((LFDictionary) lfd, saveFolder);
    } else {
      throw new IllegalStateException("Application lfd doesn't have supported instance.");
    }
  }

}
