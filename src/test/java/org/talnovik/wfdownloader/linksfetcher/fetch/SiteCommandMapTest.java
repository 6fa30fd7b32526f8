/*
 * Saves a custom command to an XML file in a temporary folder and loads it into a fresh
 * dictionary. It checks that transform maps a page under the saved root to that command only after
 * loading.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteCommandMapTest {

    @Test
    void customCommandsSavedAsXmlLoadIntoAnotherDictionary(@TempDir File dir) throws Exception {
        SiteCommandMap saved = new SiteCommandMap();
        saved.addCustomCommand("http://127.0.0.1:1234/", "goto '.b' fetch all a_href;");
        File file = new File(dir, "custom.xml");
        saved.saveCustomLfsCommands(file);

        SiteCommandMap loaded = new SiteCommandMap();
        // A fresh dictionary has no command for this address.
        assertNull(loaded.transform("http://127.0.0.1:1234/page.html"));
        loaded.loadCustomLfsCommands(file);
        assertEquals("goto '.b' fetch all a_href;", loaded.transform("http://127.0.0.1:1234/page.html"));
    }
}
