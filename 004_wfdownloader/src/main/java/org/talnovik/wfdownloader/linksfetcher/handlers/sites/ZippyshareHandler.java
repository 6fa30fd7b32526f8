package org.talnovik.wfdownloader.linksfetcher.handlers.sites;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.HandlerException;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.ScriptEvaluator;

/**
 * A zippyshare file page computes the href of its download button (#dlbutton) in a script. The
 * script is run against a minimal document whose elements keep the properties set on them, and
 * the href it gives the button, resolved against the page address, is the download link.
 */
public class ZippyshareHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(ZippyshareHandler.class.getName());

    private static final String BUTTON_ID = "dlbutton";
    private static final String DOCUMENT_STUB = "var __elements = {};"
            + "var document = { getElementById: function(id) {"
            + " return __elements[id] || (__elements[id] = {}); } };"
            + "var window = this;";

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
        List<WebLink> links = new ArrayList<>();
        for (Element script : sourceElement.getElementsByTag("script")) {
            String code = script.data();
            if (!code.contains(BUTTON_ID) || !code.contains(".href")) {
                continue;
            }
            Object href;
            try {
                href = ScriptEvaluator.evalPageScript(DOCUMENT_STUB, code,
                        "document.getElementById('" + BUTTON_ID + "').href");
            } catch (ScriptException e) {
                throw new HandlerException(e);
            }
            if (href instanceof String && !((String) href).isEmpty()) {
                String url = HttpUtils.resolveUrl(link.getAddress(), (String) href);
                LOGGER.log(Level.INFO, "found zippyshare download url: {0}", url);
                links.add(new WebLink(url));
                break;
            }
        }
        if (links.isEmpty()) {
            LOGGER.log(Level.WARNING, "didnt find the zippyshare download button url for {0}", link);
        }
        return links;
    }
}
