/*
 * Writes a heading message, then each link numbered from 1 in iteration order, either to standard
 * output or to a given logger.
 */
package org.talnovik.wfdownloader.utils;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

public class LinkPrinter {

    public static void printLinks(Collection<WebLink> links, String theMessage) {
        System.out.println(theMessage);
        int n = 0;
        for (WebLink link : links) {
            System.out.println((++n) + ".: " + link );
        }
    }
    
    public static void logLinks(Collection<WebLink> links, String theMessage, Logger logger, Level level) {
        logger.log(level,theMessage);
        int n = 0;
        for (WebLink link : links) {
            // The number fills {0} and the link fills {1}, so each logged line matches the printed
            // form, such as "1.: link".
            logger.log(level, "{0}.: {1}", new Object[] {++n, link});
        }
    }
}
