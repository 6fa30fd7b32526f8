/*
 * Connects the application's shared site-command dictionary from DraraVik.getLfd() to its users.
 * One method wraps the dictionary in a new ScriptQueryEngine; the other writes it to a folder in
 * compressed form.
 */
package draravik.parse;

import java.io.File;

import org.talnovik.wfdownloader.linksfetcher.fetch.ScriptQueryEngine;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteCommandMap;

import draravik.DraraVik;
import draravik.config.LFDictionary;

public class LinksFetcherHelper {

  private LinksFetcherHelper() {
  }

  public static ScriptQueryEngine createLinksFetcher() {
    return new ScriptQueryEngine(DraraVik.getLfd());
  }

  /**
   * Only an LFDictionary can be saved. Any other implementation, and null, throws
   * IllegalStateException.
   */
  public static void setSaveFolder(File saveFolder) {
    SiteCommandMap lfd = DraraVik.getLfd();
    if (lfd instanceof LFDictionary) {
      LFDictionary.saveCompressedToFile((LFDictionary) lfd, saveFolder);
    } else {
      throw new IllegalStateException("Application lfd doesn't have supported instance.");
    }
  }

}
