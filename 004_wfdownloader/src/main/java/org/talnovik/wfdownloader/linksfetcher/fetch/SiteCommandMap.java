/*
 * Maps a page url to the command script that tells the link fetcher how to pull download links
 * from that site. Two maps hold scripts keyed by site patterns: a built-in set, filled with
 * defaults when the constructor gets none, and a custom set that transform checks first. Lookup
 * tries several exact string forms of the url. When all of them miss and regex matching is
 * enabled, it then treats every key as a regular expression and searches the url with it. Either
 * map can be replaced from a SiteCollection or an XML file, and written back out as XML or JSON.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.talnovik.wfdownloader.utils.HttpUtils;

/**
 * Implements LinkTransformer by turning a url into a command string rather than into another url.
 * transform returns null when no key in either map fits.
 */
public class SiteCommandMap implements LinkTransformer {
    /**
     * Built-in commands. Keys are regular-expression source for a site's base url and values are
     * command scripts. findCommand also uses the keys as exact-lookup strings, so a key gives an
     * exact hit only when its text, regex symbols included, equals the url text.
     */
    protected Map<String, String> lfsCommandsMap;
    /**
     * User-supplied commands, searched before lfsCommandsMap by transform. An entry here therefore
     * overrides a built-in one that would also fit the same url. It is filled by the constructor,
     * addCustomCommand, or the replace and load methods.
     */
    protected Map<String, String> customLFSCommandsMap;

    /**
     * Gates the regex fallback in findCommand for both maps. When false, only the exact-string
     * lookups run. It starts enabled.
     */
    private boolean siteMatchingViaRegex = true;

    /**
     * Passes two nulls, so the constructor below fills lfsCommandsMap with the defaults and leaves
     * the custom map empty.
     */
    public SiteCommandMap() {
        this(null, null);
    }

    /**
     * Copies the entries of both arguments into new HashMaps, so later changes to the caller's
     * maps don't reach this object. A null argument counts as empty. Defaults are loaded only when
     * the built-in map is still empty after copying. Any non-empty lfsCommandsMap argument
     * therefore replaces every default, and the custom argument plays no part in that choice.
     */
    public SiteCommandMap(Map<String, String> lfsCommandsMap, Map<String, String> customLfsCommandsMap) {
        this.lfsCommandsMap = new HashMap<String, String>();
        this.customLFSCommandsMap = new HashMap<String, String>();
        if (lfsCommandsMap != null)
            this.lfsCommandsMap.putAll(lfsCommandsMap);
        if (customLfsCommandsMap != null)
            this.customLFSCommandsMap.putAll(customLfsCommandsMap);
        // Example: an empty built-in map plus a custom map of 3 entries yields all the defaults
        // and those 3 custom entries. One built-in entry passed in yields that single entry and no
        // defaults.
        if (this.lfsCommandsMap.isEmpty())
            populateDefaultCommands();
    }

    /**
     * Discards every built-in command and takes the entries of sc.asMap() instead. The defaults
     * are not restored, even when sc holds no entries. The clear runs before sc is touched, so a
     * null sc throws NullPointerException with the map already emptied.
     */
    public void replaceLfsCommands(SiteCollection sc) {
        lfsCommandsMap.clear();
        lfsCommandsMap.putAll(sc.asMap());
    }

    /**
     * Same replace-all behaviour as replaceLfsCommands, applied to the custom map that transform
     * consults first.
     */
    public void replaceCustomLfsCommands(SiteCollection sc) {
        customLFSCommandsMap.clear();
        customLFSCommandsMap.putAll(sc.asMap());
    }

    /**
     * Parses the file before touching the map. A read or parse failure (IOException, JAXBException
     * or XMLStreamException) therefore leaves the current built-in commands as they were. On
     * success the map holds only the file's entries, with no defaults added back.
     */
    public void loadLfsCommands(File file) throws IOException, JAXBException, XMLStreamException {
        SiteCollection sc = SiteCollection.loadXml(file);
        lfsCommandsMap.clear();
        replaceLfsCommands(sc);
    }

    /**
     * Parses before clearing, as loadLfsCommands does, so a failed load keeps the existing custom
     * commands. A successful one keeps only the file's entries.
     */
    public void loadCustomLfsCommands(File file) throws IOException, JAXBException, XMLStreamException {
        SiteCollection sc = SiteCollection.loadXml(file);
        customLFSCommandsMap.clear();
        replaceCustomLfsCommands(sc);
    }

    /**
     * Snapshots lfsCommandsMap into a fresh SiteCollection and writes it through
     * SiteCollection.saveXml; the map itself is not changed. The XML this writes is the format
     * loadLfsCommands reads back through SiteCollection.loadXml.
     */
    public void saveLfsCommands(File file) throws IOException, JAXBException {
        SiteCollection sc = new SiteCollection();
        sc.loadFromMap(lfsCommandsMap, true);
        SiteCollection.saveXml(sc, file);
    }

    /**
     * Builds the same snapshot as saveLfsCommands, but writes it through SiteCollection.saveJson,
     * so the text form is JSON. No load method here reads that JSON back.
     */
    public void saveLfsCommandsAsText(File file) throws IOException {
        SiteCollection sc = new SiteCollection();
        sc.loadFromMap(lfsCommandsMap, true);
        SiteCollection.saveJson(sc, file);
    }

    /**
     * Writes the custom map as XML the same way saveLfsCommands writes the built-in one, leaving
     * the map unchanged.
     */
    public void saveCustomLfsCommands(File file) throws IOException, JAXBException {
        SiteCollection sc = new SiteCollection();
        sc.loadFromMap(customLFSCommandsMap, true);
        SiteCollection.saveXml(sc, file);
    }

    /**
     * JSON counterpart of saveCustomLfsCommands, using SiteCollection.saveJson.
     */
    public void saveCustomLfsCommandsAsText(File file) throws IOException {
        SiteCollection sc = new SiteCollection();
        sc.loadFromMap(customLFSCommandsMap, true);
        SiteCollection.saveJson(sc, file);
    }

    /**
     * Fills lfsCommandsMap with the built-in site commands. It is called only from the
     * constructor, when no built-in commands were passed in. Each key is Java-escaped regex
     * source: a doubled backslash before a dot in the source becomes an escaped, literal dot in
     * the pattern, while a bare dot matches any character. A put with a key already present
     * replaces the earlier value, so for a repeated key only the last command survives. The order
     * of the puts has no effect on lookup, because HashMap iteration order is unrelated to
     * insertion order.
     */
    private void populateDefaultCommands() {
        // The bare dot in this key matches any character. Because findRegexCommand uses find(),
        // the pattern can also occur inside a longer url.
        lfsCommandsMap.put("https?://kat.cr/", "goto [1:<html> -> 1:<body> -> 1:<div> -> 1:<div> -> 5:<div> -> 1:<table> -> 1:<tbody> -> 1:<tr> -> 1:<td> -> 7:<div> -> 1:<div> -> 1:<table> -> 1:<tbody>] fetch all a_href only links matching #.torrent#;");
        // Same key as the line before, so this command replaces that one and only this one stays
        // in the map.
        lfsCommandsMap.put("https?://kat.cr/", "goto [1:<html> -> 1:<body> -> 1:<div> -> 1:<div> -> 5:<div> -> 1:<table> -> 1:<tbody> -> 1:<tr> -> 1:<td> -> 7:<div> -> 1:<div> -> 5:<div> -> 1:<div>] fetch all a_href only links matching #.torrent#;");
        lfsCommandsMap.put("https?://(www.)?4shared.com/", "goto [absolute 1:<html>] fetch from 7 next 1 input_value;");
        lfsCommandsMap.put("https?://tinypic.com/", "goto [1:<html> -> 1:<body> -> 4:<div> -> 1:<div> -> 1:<div> -> 2:<div> -> 2:<div> -> 1:<div class=\"browse\"> -> 1:<ul> -> all:<li>] fetch all img_src keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.pinterest.com/", "goto 'script' fetch all textlinks in pattern #\"orig\":\\s*\\{\"url\":\\s*\"http.*?\"#;");
        // The value is joined from three literals. Each of the first two ends with a space, so
        // words stay apart after concatenation; an edit at a split must keep that space.
        lfsCommandsMap.put("https?://www.flickr.com/",
                "@label: [id=1, label=\"gallery page\", urlregex=#/albums/|\\.\\w+/photos/.+?/sets/\\d+#] "
                        + "goto 'script' fetch all textlinks in pattern #\"o\":.+?\"url\":\"(?<val>.+?)\",\"key\":\"o\"# nextpage location '.pagination-view a' "
                        + "followNextPagesOfNextPages;");
        // In each rewrite, the '$N' after 'as' refers to a capture group of the '#...#' pattern
        // just before it. In the first rewrite, '(a|gallery)' is group 1, the word after hash is
        // group 2 and the extension is group 3, so '$2' picks the hash. The second rewrite has one
        // group, so it uses '$1'.
        lfsCommandsMap.put("https?://imgur.com/",
                "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] "
                        + "goto 'script' fetch all textlinks in pattern #(?<val>\"hash\"\\s*:\\s*\"\\w+\",\"title\".+?\"ext\":\"\\.\\w+?\")# "
                        + "indirectly {fetch rewrite url #/(a|gallery)/\"hash\":\"(\\w+)\".+?\"ext\":\"(\\.\\w+)\"# "
                        + "as 'https://imgur.com/download/'$2} "
                        + "also goto 'meta[property=\"og:video\"]' fetch all .attribute_content indirectly {fetch rewrite url #/(\\w+)\\.\\w+$# as 'https://imgur.com/download/'$1};");
        // The optional '(\w+?\.)?' group admits any single-word subdomain, so both the bare domain
        // and a named subdomain fit. The value has two labels joined by 'or'. Label 1's '{via
        // labelid 2}' names the id declared by the second label in the same value.
        lfsCommandsMap.put("https?://(\\w+?\\.)?deviantart.com/",
                "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] "
                        + "goto 'a.torpedo-thumb-link' fetch all .attribute_href indirectly {via labelid 2}; "
                        + " or @label: [id=2, label=\"picture page\", urlregex=#\\w+/art/#] "
                        + "goto '.dev-content-full' fetch all .attribute_src;");
        // This label's urlregex, like most in this method, is wrapped in '#' delimiters. A pattern
        // that itself contains '#' needs another delimiter, which is why some later entries use
        // '~'.
        lfsCommandsMap.put("https?://(www.)?instagram.com/",
                "@label: [id=1, label=\"view page\", urlregex=#/p/#] "
                        + "goto 'script' fetch all textlinks in pattern #\"video_url\":\\s*\"http.+?\"# "
                        + "else goto 'script' fetch all textlinks in pattern #\"display_url\":\\s*\"http.+?\"#; ");
        lfsCommandsMap.put("https?://(www.)?metacafe.com/",
                "@label: [id=1, label=\"image gallery\", urlregex=#/galleries/#] "
                        + "goto '.mc-gallery-view-image img' fetch all .attribute_src "
                        + "nextpage location '.mc-gallery-view-image' followNextPagesOfNextPages;");
        // Neither label here carries a urlregex, unlike the label-1 entries above. Label 2 names
        // label 1 in its closing braces, after the 'nextpage location' path, so the reference runs
        // from the higher id to the lower.
        lfsCommandsMap.put("https?://(www.)?all-free-download.com/",
                "@label: [id=1, label=\"wallpaper download page\"] goto [absolute 1:<table>] fetch all links; "
                        + " or @label: [id=2, label=\"wallpaper search page\"] goto "
                        + "[abs 1:<div class=\"imgcontainer\"> -> all:<div> -> 1:<a>] "
                        + "fetch all .attribute_href "
                        + "indirectly only links matching #free-download\\.# "
                        + "nextpage location "
                        + "[absolute 1:<ul class=\"pagination pagination-lg\">] "
                        + "{via labelid 1};");
        // Four labels. Labels 3 and 4 share the same selector and nextpage location and differ
        // only in the label they name, 2 or 1.
        lfsCommandsMap.put("https?://(www.)?hdwallpapers.in/",
                "@label: [id=1, label=\"all resolutions\"] goto '.wallpaper-resolutions' fetch all links; "
                        + " or @label: [id=2, label=\"original resolution only\"] goto '.wallpaper-resolutions a:last-of-type' fetch all .attribute_href; "
                        + " or @label: [id=3, label=\"category/search page\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 2}; "
                        + "or @label: [id=4, label=\"category/search page all resolutions\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        // The key spells 'https' with no '?' after the 's', so a plain 'http' url fails this
        // pattern. Ids 1 and 3 are declared with no id 2, and label 3 names id 1.
        lfsCommandsMap.put("https://(www.)?wallpaperswide.com/",
                "@label: [id=1, label=\"all resolutions\"] goto '.wallpaper-resolutions' fetch all links; "
                        + " or @label: [id=3, label=\"category/search page\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        // Two labels with no urlregex; label 2 names label 1 in its braces.
        lfsCommandsMap.put("https?://(www.)?thepaperwall.com/",
                "@label: [id=1, label=\"wallpaper preview page\"] goto 'img.wall_img' fetch all .attribute_src; "
                        + " or @label: [id=2, label=\"category/search page\"] goto 'div.cat_thumbs_container' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        // 'connectionPropsID 1' refers to the '#id: 1' block in the '@props[...]' suffix, which
        // follows the final ';' of the commands. Renumbering that block means changing the
        // reference too.
        lfsCommandsMap.put("https?://(www.)?zedge.net/",
                "@label: [id=1, label=\"wallpaper page\"] goto '.actionbar' fetch first 1 indirectly "
                        + "{goto 'img.preview-container' fetch all .attribute_src "
                        + " using connectionPropsID 1 customname pagetitle workout extension};"
                        + "@props[#id: 1 (@hotlinkAware)]");
        // The '(a|b)' alternation lets one key serve two host names. The unescaped dots inside it
        // still match any character.
        lfsCommandsMap.put("https?://(www.)?(mangago.me|mnggo.net)/",
                "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<table id=\"chapter_table\">] fetch all a_href indirectly {via labelid 2} cloudflareProtected; "
                        + "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<div class=\"btn-group\"> -> 1:<ul>] fetch all indirectly "
                        + "{goto [absolute 1:<a id=\"pic_container\">] fetch first 1 img_src} cloudflareProtected;");
        // '(co|cc)' accepts either ending. Label 1's urlregex allows one segment after '/manga/'
        // plus an optional trailing slash, while label 2's needs a second segment. Example:
        // '/manga/x/' fits only label 1, because label 2 needs a character after the second slash.
        // '/manga/x/y' fits only label 2, because in label 1 the '$' cannot follow the '/y'.
        lfsCommandsMap.put("https?://(www.)?mangahere.(co|cc)/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/manga/[^/ ]+/?$#] goto [absolute 1:<div class=\"detail_list\"> -> 1:<ul> ] fetch all a_href "
                        + "indirectly {via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/manga/[^/ ]+/[^/ ]+#] goto [absolute 1:<select class=\"wid60\">] fetch all option_value "
                        + "indirectly customsubfolder pagetitle { goto 'img#image' fetch first 1 .attribute_src};");
        // Label 1 nests two brace levels, so its closing '}}' ends both. Label 2 repeats the inner
        // two levels on their own.
        lfsCommandsMap.put("https?://(www.)?mangareader.net/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#//[^/ ]+/[^/ ]+/?$#] "
                        + "goto [absolute 1:<table id=\"listing\">] "
                        + "fetch all indirectly "
                        + "{goto [absolute 1:<select id=\"pageMenu\">] fetch all option_value indirectly customsubfolder pagetitle "
                        + "{goto [absolute 1:<div id=\"imgholder\">] fetch first 1 img_src}}; "
                        + " or @label: [id=2, label=\"manga chapter download\", urlregex=#//[^/ ]+/[^/ ]+/\\d+#] "
                        + "goto [absolute 1:<select id=\"pageMenu\">] fetch all option_value indirectly customsubfolder pagetitle "
                        + "{goto [absolute 1:<div id=\"imgholder\">] fetch first 1 img_src};");
        // The label urlregex patterns here take the same two shapes as in the entry above: one
        // segment after '/manga/' for label 1 and two segments for label 2.
        lfsCommandsMap.put("https?://(www.)?mangatown.com/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/manga/[^/ ]+/?$#] goto [absolute 1:<ul class=\"chapter_list\">] fetch all a_href "
                        + "indirectly { via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/manga/[^/ ]+/[^/ ]+#] "
                        + "goto [absolute 1:<div class=\"page_select\"> -> 1:<select>] fetch all option_value "
                        + "indirectly customsubfolder pagetitle {goto [absolute 1:<div id=\"viewer\" class=\"read_img\">] fetch first 1 img_src};");
        // Label 1's bracket path mixes 'abs' and 'absolute' step prefixes within one path. Label 1
        // fetches 'first 1' link and hands it to label 2.
        lfsCommandsMap.put("https?://(www.)?mangapark.me/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/manga/[^/ ]+/?$#] goto [abs 1:<div class=\"stream\"> -> all:<div> -> abs all:<ul class=\"chapter\"> -> all:<li>] fetch first 1 a_href "
                        + "indirectly {via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/manga/[^/ ]+/[^/ ]+#] "
                        + "goto '.info > div:nth-child(2) > p:nth-child(2)' fetch all indirectly "
                        + "customsubfolder pagetitle {goto 'img#img-1' fetch first 1 .attribute_src};");
        // These urlregex patterns spell '/Manga/' with a capital letter. Java regex is case
        // sensitive, so a lower-case path matches neither label.
        lfsCommandsMap.put("https?://(www.)?kissmanga.com/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/Manga/[^/ ]+/?$#] "
                        + "goto [absolute 1:<table class=\"listing\">] "
                        + "fetch all indirectly {via labelid 2} cloudflareProtected; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/Manga/[^/ ]+/[^/ ]+#] "
                        + "fetch via customhandler 'kissmanga' customsubfolder pagetitle cloudflareProtected;");
        // Label 2's body spans several literals. Each one ends with a space wherever the next word
        // must stay separate after joining.
        lfsCommandsMap.put("https?://(www.)?goodmanga.net/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#\\.\\w+/\\d+/#] "
                        + "goto [absolute 1:<div id=\"chapters\">] "
                        + "fetch all indirectly "
                        + "nextpage location [absolute 1:<ul class=\"pagination\">] button_href {via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/chapter/#] "
                        + "goto [absolute 1:<div id=\"asset_2\">] "
                        + "fetch all option_value "
                        + "indirectly "
                        + "{goto [absolute 1:<div id=\"manga_viewer\">] "
                        + "fetch first 1 img_src};");
        // '(eu|co)' accepts either ending. Label 2's '/chapter-\d+' needs digits right after
        // 'chapter-', so '/chapter-12' matches and '/chapter-x' does not.
        lfsCommandsMap.put("https?://(www.)?mangabb.(eu|co)/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/manga/#] "
                        + "goto [absolute 1:<div id=\"chapters\">] "
                        + "fetch all indirectly "
                        + "nextpage location [absolute 1:<ul class=\"pagination\">] button_href {via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/chapter-\\d+#] "
                        + "goto [absolute 1:<div id=\"asset_2\">] "
                        + "fetch all option_value "
                        + "indirectly "
                        + "{goto [absolute 1:<div id=\"manga_viewer\">] "
                        + "fetch first 1 img_src};");
        // Two host names share the key. Label 2 has an 'else' branch that repeats the '.read_img'
        // fetch inside braces, below a 'div.r' step.
        lfsCommandsMap.put("https?://(www.)?(mangafox.me|fanfox.net)/",
                "@label: [id=1, label=\"manga chapters listing\", urlregex=#/manga/[^/ ]+/?$#] "
                        + "goto 'ul h4 a, ul h3 a' fetch all .attribute_href "
                        + "indirectly {via labelid 2}; "
                        + "or @label: [id=2, label=\"manga chapter download\", urlregex=#/manga/[^/ ]+/[^/ ]+#] "
                        + "goto '.read_img' fetch all img_src nextpage location 'div.r' followNextPagesOfNextPages "
                        + "else goto 'div.r' fetch all indirectly nextpage location 'div.r' "
                        + "followNextPagesOfNextPages {goto '.read_img' fetch all img_src};");

        // The escaped dot before '\w+' is literal, so the key accepts any single-word ending after
        // one of the seven listed names, such as '.com/' or '.tv/'. The '\n' sequences in the
        // value are newline characters inside the brace bodies.
        lfsCommandsMap.put("https?://(www\\.)?(anime44|animenova|animeplus|animewow|animetoon|toonova|toonget)\\.\\w+/",
                "@label:[id=1, label = \"p1\" ] "
                        + "goto [absolute 1:<div id=\"videos\">] "
                        + "fetch all indirectly {via labelid 2} keepLinksReferralHistory;"
                        + "or @label:[id=2, label = \"p2\" ] "
                        + "goto [absolute 1:<div id=\"streams\"> -> all:<div class=\"vmargin\">] "
                        + "fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n"
                        + " goto 'script' fetch all textlinks only links matching #/gateway.play#\n"
                        + "}  else goto [absolute 1:<div id=\"streams\"> -> all:<div class=\"vmargin\">] "
                        + "fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# customname pagetitle workout extension {\n"
                        + " goto 'script' fetch first 1 textlinks only links matching #\\.googleusercontent|/redirector.goog#\n"
                        + "} keepLinksReferralHistory;");

        // Four alternatives joined by 'or', none with an @label header or urlregex. The first
        // wraps the second's body in one more brace level.
        lfsCommandsMap.put("https?://(www.)?(goodanime.co|videozoo.me|videowing.me)/",
                "goto '.postlist' fetch all indirectly {\n"
                        + "goto '.postcontent > p' fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n "
                        + "               goto 'script' fetch all textlinks only links matching #/gateway.play#"
                        + "}\n}keepLinksReferralHistory; or goto '.postcontent > p' fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n"
                        + " goto 'script' fetch all textlinks only links matching #/gateway.play#\n"
                        + "} keepLinksReferralHistory; or "
                        + "goto [absolute all:<script>] fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# keepLinksReferralHistory; or "
                        + " goto 'script' fetch all textlinks only links matching #/gateway.play#  keepLinksReferralHistory;");
        // The '@directive[...]' header comes before the labels and declares a 'Quality' parameter
        // with four allowed values. Label 4's 'on (Quality=...)' branches test each of those four
        // in turn. The last branch rewrites with '#.+$#' as '$0', which is the whole matched text,
        // so the url is kept as it was.
        lfsCommandsMap.put("https?://(www.)?kissanime.ru/",
                "@directive["
                        + "  @id: 'kissanime.ru'"
                        + "  @site: http://kissanime.ru/"
                        + "  @params: {"
                        + "     Quality('360p'|'480p'|'720p'|'Any')"
                        + "  }"
                        + "]"
                        + "@label: [id=1, label=\"anime view page\", urlregex=#/Anime/(.(?!Episode-))+$#] "
                        + "goto 'table' fetch all indirectly "
                        + "{via labelid 2} cloudflareProtected; "
                        + " or @label: [id=2, label=\"Episode view/Are you human page\", urlregex=#/Special/|Episode-#] "
                        + "goto '#formVerify a.specialButton' fetch all .attribute_href indirectly {via labelid 3} "
                        + " else goto 'script' fetch all textlinks in pattern #<iframe.*?src=\"http.*?\"# "
                        + "indirectly customname pagetitle workout extension customsubfolder 'kissanime' "
                        + "{via labelid 4} cloudflareProtected; "
                        + "or @label: [id=3, label=\"Episode view (rapid video source)\", urlregex=#&s=rapidvideo#] "
                        + "goto 'script' fetch all textlinks in pattern #<iframe.*?src=\"http.*?\"# "
                        + "indirectly customname pagetitle workout extension customsubfolder 'kissanime' "
                        + "{via labelid 4} cloudflareProtected; "
                        + "or @label: [id=4, label=\"Episode view (rapid video source)\", urlregex=#&s=rapidvideo#] "
                        + "on (Quality='360p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=360p' programmatically "
                        + "else on (Quality='480p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=480p' programmatically "
                        + "else on (Quality='720p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=720p' programmatically "
                        + "else on (Quality='Any') fetch rewrite url #.+$# as $0 programmatically cloudflareProtected;");

        lfsCommandsMap.put("https?://(www.|play.)?kisscartoon.ac/",
                "@label: [id=1, label=\"cartoon view page\", urlregex=#/Cartoon/(.(?!Episode-))+$#] "
                        + "goto '.listing' fetch all indirectly customsubfolder 'kisscartoon'"
                        + "{via labelid 2} cloudflareProtected; "
                        + " or @label: [id=2, label=\"episode view page\", urlregex=#/Episode-#] "
                        + "fetch rewrite url ~\\?id=(\\d+)~ as 'https://kisscartoon.ac/ajax/anime/load_episodes?v=1.1&episode_id='$1 indirectly using connectionPropsID 1 "
                        + " customname pagetitle workout extension {via labelid 3} keepLinksReferralHistory;"
                        + " or @label: [id=3, label=\"API page\", urlregex=#/anime/load_episodes#] "
                        + "fetch jsonlinks at ($data -> value) indirectly using connectionPropsID 1 {via labelid 4} cloudflareProtected;"
                        + " or @label: [id=4, label=\"API page\", urlregex=#/player.php#] "
                        + "fetch jsonlinks at ($data -> playlist[] -> file) cloudflareProtected, keepLinksReferralHistory;"
                        + "@props["
                        + "#id:1("
                        + "    @headerField: \"X-Requested-With\"= \"XMLHttpRequest\""
                        + ")]");

        // In label 1's pattern, the escaped dollar sign and escaped parenthesis are literal
        // characters, and the capture group is named 'val', as several other patterns in this
        // method do. Label 3 passes a 'source' setting to a custom handler through a 'with [...]'
        // list.
        lfsCommandsMap.put("https?://(www.)?animeland.tv/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/dub/#] goto 'script' fetch first 1 textlinks "
                        + "in pattern #\\$\\(\".*?'(?<val>.*?)'# indirectly  customsubfolder 'animeland'  {via labelid 2} cloudflareProtected; "
                        + " or @label: [id=2, label=\"hidden view page\", urlregex=#/ep.php#] "
                        + "goto 'li.play' fetch all a_href "
                        + "indirectly {via labelid 3} cloudflareProtected; "
                        + "or @label: [id=3, label=\"episode view page\", urlregex=#-episode-\\d+-#] "
                        + "goto 'iframe#video' fetch all .attribute_src indirectly customname pagetitle workout extension { "
                        + "goto 'iframe' fetch all .attribute_src indirectly {fetch via customhandler 'animepremium.tv' with ['source'='animeland']}} "
                        + "cloudflareProtected, keepLinksReferralHistory;");

        // Label 3 chains two 'else' fallbacks, ending with a custom handler. All three branches
        // carry the same 'customname pagetitle workout extension' options.
        lfsCommandsMap.put("https?://(\\w+\\.)?soul-anime.us/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/anime/#] "
                        + "goto [absolute 1:<div id=\"ep\">] "
                        + "fetch all indirectly{via labelid 2} cloudflareProtected; "
                        + " or @label: [id=2, label=\"episode view page\", urlregex=#/watch/#] "
                        + "goto 'link[itemprop=\"embedUrl\"]' fetch all .attribute_href indirectly customsubfolder 'soulanime' "
                        + "{via labelid 3} cloudflareProtected; "
                        + "or @label: [id=3, label=\"episode embedded video\", urlregex=#/embed/#] "
                        + "goto 'iframe#video' fetch all .attribute_src programmatically customname pagetitle workout extension "
                        + "else goto 'script' fetch all textlinks in pattern #'file'\\s*:\\s*'http.*?'# customname pagetitle workout extension "
                        + "else fetch via customhandler 'soulanime' programmatically customname pagetitle workout extension "
                        + "cloudflareProtected;");

        // '[\w._-]+' accepts letters, digits, underscores, dots and hyphens before '.html'.
        // Example: '.com/anime/x.html' fits only label 1, because in label 2 the '/' after 'anime'
        // cannot be followed by '.html'. '.com/x.html' fits only label 2.
        lfsCommandsMap.put("https?://(www.)?animehere.com/",
                "@label: [id=1, label=\"anime view page\", urlregex=#\\.com/anime/[\\w._-]+\\.html#] "
                        + "goto [absolute 1:<table>] "
                        + "fetch all indirectly{via labelid 2}; "
                        + " or @label: [id=2, label=\"episode view page\", urlregex=#\\.com/[\\w._-]+\\.html#] "
                        + "goto [absolute 1:<section class=\"p-area\">] "
                        + "fetch all iframe_src indirectly { goto [absolute 3:<script>] fetch first 2 textlinks remove links matching #\\.(jpg|png|bmp)#};");

        // Ids run 1, 3, 4 with no 2. Label 1 names 3 in its first clause and 4 in its 'also'
        // clause, and both use the same '.anime-list' selector.
        lfsCommandsMap.put("https?://(www.)?anime1.com/",
                "@label: [id=1, label=\"anime view page\", urlregex=#\\.com/watch/[\\w._-]+$#] "
                        + "goto '.anime-list' fetch all indirectly{via labelid 3} "
                        + " also goto '.anime-list' fetch all indirectly{via labelid 4}; "
                        + " or @label: [id=3, label=\"episode view page\", urlregex=#\\.com/watch/[\\w._-]+/episode[\\w._-]+#] "
                        + "goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*(\"|')http.*?(\"|'),#; "
                        + "or @label: [id=4, label=\"episode view page\", urlregex=#\\.com/watch/[\\w._-]+/episode[\\w._-]+#] "
                        + "goto '#Movie' fetch all iframe_src indirectly { goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*(\"|')http.*?(\"|'),#};");

        // The key's '(w+\d+\.)?' accepts an optional prefix of one or more 'w' letters, then
        // digits, then a dot. The api call's ep_start and ep_end are fixed strings, 1 and 5000.
        // The id is read with '$htmlval:' from an input element's value attribute.
        lfsCommandsMap.put("https?://(w+\\d+\\.)?gogoanime.\\w+/",
                "@label: [id=1, label=\"anime view page\", urlregex=#\\.\\w+/category/[\\w._-]+#] "
                        + "make api call to \"http://gogoanime.se/load-list-episode\" with parameters["
                        + "\"ep_start\" = \"1\", "
                        + "\"ep_end\" = \"5000\", "
                        + "\"id\"= $htmlval:'input#movie_id' .attribute_value] via GET "
                        + "customsubfolder pagetitle {fetch all indirectly {via labelid 2}} cloudflareProtected; "
                        + " or @label: [id=2, label=\"anime episode page\", urlregex=#anime\\.\\w+/[\\w._-]+$#] "
                        + "goto '.anime_muti_link' fetch 1 yielding a_data-video programmatically customname pagetitle workout extension;");

        // Label 2 has three server fallbacks joined by 'else', each with its own brace body. A
        // brace may directly follow 'extension' with no space.
        lfsCommandsMap.put("https?://watchanimeonline.one/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/anime-detail/#] "
                        + "goto 'div#tab_more_episode div.span12' "
                        + "fetch all indirectly {via labelid 2};  or "
                        + "@label: [id=2, label=\"anime episode page\", urlregex=#/watch-episode/#] "
                        + "goto 'div#servermobile' fetch first 1 iframe_src indirectly customname pagetitle workout extension"
                        + "{    goto 'video#anime_player' fetch first 1 source_src"
                        + "}else goto 'div#server2 script' fetch first 1 textlinks in pattern #src=\"http.*?\"# indirectly "
                        + "customname pagetitle workout extension {    goto 'script' fetch first 1 textlinks in pattern #'file'\\s*:\\s*'http.*?'#"
                        + "}else goto 'div#server3' fetch first 1 iframe_src indirectly customname pagetitle workout extension"
                        + " {    goto 'script' fetch first 1 textlinks in pattern #file:\\s*'http.*?'#};");

        // For a url starting with 'http', label 2's '(.(?!/anime-list/))+$' fails whenever
        // '/anime-list/' appears: the character just before it breaks the lookahead, so the run
        // can't reach '$'. Urls containing that segment therefore fit label 1's urlregex and not
        // label 2's.
        lfsCommandsMap.put("https?://animeonline.(co|one)/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/anime-list/#] "
                        + "goto '.list-episode' fetch all indirectly {via labelid 2}; "
                        + " or @label: [id=2, label=\"anime episode page\", urlregex=#http(.(?!/anime-list/))+$#] "
                        + "goto 'div#ourserver' fetch 1 yielding iframe_src programmatically "
                        + "customname pagetitle workout extension else goto 'div#server1 script', 'div#server2 script', 'div#server3 script' "
                        + "fetch 1 yielding textlinks in pattern #src=\"http.*?\"# programmatically customname pagetitle workout extension;");

        // The key's '(w.*?\.)?' allows any optional prefix that starts with 'w' and ends in a dot,
        // and '\.(org|com)' needs a literal dot. Label 2 uses 'first 1' for Subbed and 'from 2
        // next 1' for Dubbed, each with its own customsubfolder. The '\t' in the props block is a
        // tab character.
        lfsCommandsMap.put("https?://(w.*?\\.)?animejolt\\.(org|com)/",
                "@directive["
                        + "  @id: 'animejolt.org'"
                        + "  @site: https://ww4.animejolt.com/"
                        + "  @params: {"
                        + "         Recording('Subbed'|'Dubbed')"
                        + "  }"
                        + "]"
                        + "@label: [id=1, label=\"anime view page\", urlregex=#/anime/#] "
                        + "goto '.list-group li' fetch all indirectly {via labelid 2}; "
                        + " or @label: [id=2, label=\"episode view page\", urlregex=#http(.(?!/anime/))+$#] "
                        + "on(Recording='Subbed') "
                        + "goto '#video .pagination' fetch first 1 a_data-episode programmatically customname pagetitle workout extension "
                        + "customsubfolder 'subbed' "
                        + " else "
                        + "on(Recording='Dubbed') "
                        + "goto '#video .pagination' fetch from 2 next 1 a_data-episode programmatically customname pagetitle workout extension "
                        + "customsubfolder 'dubbed' ;"
                        + "@props["
                        + "#id:1("
                        + "\t@headerField: \"Referer\"= \"https://www.animebam.net/\")]");

        // '(www\.|m\.)?' allows either prefix. Label 2's lookahead '(.(?!eries/))+$' fails
        // wherever 'eries/' follows, so urls with '/series/' in the path match only label 1's
        // urlregex.
        lfsCommandsMap.put("https?://(www\\.|m\\.)?anilinkz.\\w+/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/series/#] goto '#serieslist' "
                        + "fetch all indirectly remove links matching #/series/# customsubfolder pagetitle nextpage via customhandler 'anilinkz' "
                        + "{via labelid 2}keepLinksReferralHistory, cloudflareProtected;"
                        + "  or @label: [id=2, label=\"episode view page\", urlregex=#\\.\\w+?/(.(?!eries/))+$#] "
                        + "fetch 15 yielding via customhandler 'anilinkz' programmatically customname pagetitle workout extension"
                        + " else goto '#sources' "
                        + "fetch first 1 yielding a_href indirectly "
                        + "{ fetch via customhandler 'anilinkz' programmatically customname pagetitle workout extension"
                        + "}keepLinksReferralHistory, cloudflareProtected;");

        // Label 3's urlregex is the phrase 'Not for user selection', and label 2's braces name id
        // 3. The rewrite takes group 1, the word after '"id":"', and places it between two quoted
        // literals.
        lfsCommandsMap.put("https?://(www.)?ryuanime\\.(com|eu)/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/anime/\\d+#] "
                        + "goto '.card-body div.row' fetch all indirectly customsubfolder 'ryuanime' {via labelid 2}; "
                        + "or @label: [id=2, label=\"episode view page\", urlregex=#/anime/watch/#] "
                        + "goto 'script' fetch all textlinks in pattern #(?<val>\"host\":\"mp4upload\".+?\"id\":\"(\\w+)\",)# "
                        + "indirectly customname pagetitle workout extension {via labelid 3} "
                        + "keepLinksReferralHistory;  "
                        + "or @label: [id=3, label=\"link creator page\", urlregex=#Not for user selection#] fetch "
                        + "rewrite url #\"id\":\"(\\w+)\"# "
                        + "as 'https://www.mp4upload.com/embed-'$1'.html' "
                        + "programmatically keepLinksReferralHistory;");

        // Ids appear in the order 1, 3, 2. Labels 3 and 2 carry the same urlregex, and label 2's
        // 'else' branch names label 3.
        lfsCommandsMap.put("https?://(www.)?animeultima.io/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/watch/#] "
                        + "goto '.td-lang-subbed, .td-lang-dubbed a' fetch all indirectly "
                        + "{via labelid 2}; "
                        + "or @label: [id=3, label=\"episode view page\", urlregex=#animeultima\\.\\w+/(.(?!w?atch))+#] "
                        + "goto '#embed_holder iframe' fetch all .attribute_src programmatically customname pagetitle extension workout keepLinksReferralHistory; "
                        + "or @label: [id=2, label=\"episode view page\", urlregex=#animeultima\\.\\w+/(.(?!w?atch))+#] "
                        + "goto '#embed_holder iframe' fetch all .attribute_src programmatically customname pagetitle extension workout "
                        + " else goto '#related-videos .thumb' fetch first 1 yielding a_href indirectly {via labelid 3} keepLinksReferralHistory;");

        // Label 2 has six 'on (Quality...)' branches, two for each declared value. One branch of
        // each pair reads a 'src' link directly; the other builds it by rewrite. In that rewrite,
        // embed_id is group 1, embed_prefix group 2 and embed_suffix group 3, so '$2$1$3' gives
        // prefix, then id, then suffix.
        lfsCommandsMap.put("https?://(www\\.)?masterani.me/",
                "@directive [ "
                        + " @id: 'masterani.me' "
                        + " @site: https://www.masterani.me/ "
                        + " @params: { "
                        + "        Quality('Any'|'480p'|'1080p') "
                        + " }"
                        + "]"
                        + "@label: [id=1, label=\"anime view page\", urlregex=#/info/#] "
                        + "fetch via customhandler 'masterani.me' indirectly {via labelid 2}; or "
                        + "@label: [id=2, label=\"episode view page\", urlregex=#/watch/#] on (Quality:'Any') goto 'script' fetch last 1 textlinks in pattern #\"src\"\\s*:\\s*\"http.*?\"# customname pagetitle workout extension customsubfolder 'masterani' "
                        + " else "
                        + "on (Quality:'Any') goto 'script' fetch first 1 textlinks in pattern #(?<val>\"host_id\":1,\"embed_id\":\"\\w{8,}\",\"quality\":\\d+,.+?\"embed_prefix\":\".+?\",\"embed_suffix\":\".+?\")# indirectly customname pagetitle workout extension customsubfolder 'masterani' {fetch rewrite url #\"embed_id\":\"(\\w+)\".+?\"embed_prefix\":\"(.+?)\",\"embed_suffix\":\"(.+?)\"# as $2$1$3 programmatically} "
                        + "else "
                        + "on (Quality:'480p') goto 'script' fetch first 1 textlinks in pattern #\"src\"\\s*:\\s*\"http.*?\"# only links matching #/480# customname pagetitle workout extension customsubfolder 'masterani' "
                        + " else "
                        + "on (Quality:'480p') goto 'script' fetch first 1 textlinks in pattern #(?<val>\"host_id\":1,\"embed_id\":\"\\w{8,}\",\"quality\":480,.+?\"embed_prefix\":\".+?\",\"embed_suffix\":\".+?\")# indirectly customname pagetitle workout extension customsubfolder 'masterani' {fetch rewrite url #\"embed_id\":\"(\\w+)\".+?\"embed_prefix\":\"(.+?)\",\"embed_suffix\":\"(.+?)\"# as $2$1$3 programmatically} "
                        + "else "
                        + "on (Quality:'1080p') goto 'script' fetch first 1 textlinks in pattern #\"src\"\\s*:\\s*\"http.*?\"# only links matching #/1080# customname pagetitle workout extension customsubfolder 'masterani' "
                        + " else "
                        + "on (Quality:'1080p') goto 'script' fetch first 1 textlinks in pattern #(?<val>\"host_id\":1,\"embed_id\":\"\\w{8,}\",\"quality\":1080,.+?\"embed_prefix\":\".+?\",\"embed_suffix\":\".+?\")# indirectly customname pagetitle workout extension customsubfolder 'masterani' {fetch rewrite url #\"embed_id\":\"(\\w+)\".+?\"embed_prefix\":\"(.+?)\",\"embed_suffix\":\"(.+?)\"# as $2$1$3 programmatically}"
                        + "keepLinksReferralHistory;");

        // Label 2 passes two settings, 'source' and 'all_links', in a 'with [...]' list to the
        // same custom handler that the next entry calls with 'all_links' set to 'true'.
        lfsCommandsMap.put("https?://(\\w+?\\.)?chia-anime.(tv|com)/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/episode/#] "
                        + "goto '.box2 a[itemprop]' fetch all .attribute_href "
                        + "indirectly customsubfolder 'chiaAnime' {via labelid 2}; "
                        + "or @label: [id=2, label=\"episode view page\", urlregex=#anime\\.\\w+/(.(?!e?pisode))+#] "
                        + "goto '#more-nav a#download' fetch all .attribute_href indirectly {fetch via customhandler 'animepremium.tv' with ['source'='chiaAnime', 'all_links'='false']} "
                        + "keepLinksReferralHistory;");

        // A single command for the whole host, with no label or urlregex.
        lfsCommandsMap.put("https?://download.animepremium.tv/",
                "fetch via customhandler 'animepremium.tv' with ['all_links'='true'] keepLinksReferralHistory;");

        // '@requestMethod: POST' in props block 1 is tied to this command through
        // 'connectionPropsId 1'.
        lfsCommandsMap.put("https?://www.posttestserver.com/",
                "open page using connectionPropsId 1 goto[absolute 1:<body>] fetch all textlinks;"
                        + "@props["
                        + "#id:1("
                        + "\t@requestMethod: POST"
                        + ")]");

        // A form step followed by a brace body, with no label; 'submit htmlform' comes before the
        // braces.
        lfsCommandsMap.put("https?://myimg.club/",
                "goto [absolute 1:<form>] submit htmlform {goto [absolute 1:<img class=\"pic\">] fetch all .attribute_src};");

        // Label 1 names label 2, whose urlregex requires '/image/', while label 1's requires
        // '/gallery/'.
        lfsCommandsMap.put("https?://(www.)?imagebam.com/",
                "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] "
                        + "goto [absolute 1:<div style=\"text-align:center;\">] fetch all indirectly "
                        + "{via labelid 2}; "
                        + "or @label: [id=2, label=\"picture view page\", urlregex=#/image/#] "
                        + "goto 'meta[property=\"og:image\"]' fetch all .attribute_content;");

        // The key has no optional www group, so a www-prefixed url fails it.
        lfsCommandsMap.put("https?://imageupper.com/", "goto [absolute 1:<td class=\"sm\">] fetch first 1 img_src;");

        // No optional prefix group in this key either. With find(), the pattern must appear as
        // written, apart from the bare dot, which matches any character.
        lfsCommandsMap.put("https?://imagevenue.com/",
                "goto [absolute 1:<td align=\"center\" valign=\"top\">] fetch first 1 img_src;");

        lfsCommandsMap.put("https?://imgbox.com/", "goto [absolute 1:<div class=\"image-container\">] fetch first 1 img_src;");

        // Label 1 puts 'followNextPagesOfNextPages' after its nextpage location and before the
        // braces that name label 2.
        lfsCommandsMap.put("https?://pimpandhost.com/",
                "@label:[id=1, label='album page', urlregex=#/album/#]"
                        + "goto '.image-block a.image-wrapper' fetch all .attribute_href "
                        + "indirectly nextpage location '.pagination' followNextPagesOfNextPages "
                        + " {via labelid 2}; "
                        + " or @label:[id=2, label='picture page', urlregex=#/image/#]"
                        + "goto 'img.normal' fetch first 1 .attribute_src;");

        // Props block 1 sets a Referer header field. 'using connectionPropsID 1' sits before the
        // ';' that ends the command.
        lfsCommandsMap.put("https?://photobucket.com/",
                "goto 'script' fetch all textlinks in pattern #\"fullsizeUrl\"\\s*:\\s*\"http.*?\"# "
                        + "using connectionPropsID 1; "
                        + "@props["
                        + "#id:1("
                        + "\t@headerField: \"Referer\"= \"http://photobucket.com/\""
                        + ")]");

        // Three labels with no urlregex. Label 1 names label 3, and label 2 is named by no other
        // label.
        lfsCommandsMap.put("https?://vk.com/",
                "@label: [id=1, label=\"gallery page\"] "
                        + "goto '.photos_row' fetch all indirectly {via labelid 3};"
                        + "or @label: [id=2, label=\"video page\"] "
                        + "goto [absolute all:<script>] fetch all textlinks only links matching #\\.(mp4|flv|avi)#; "
                        + "or @label: [id=3, label=\"picture page\"]"
                        + "goto 'script' fetch all textlinks in pattern #\"z_src\":\"http.+?\"# only links matching #\\.(jpg|png)$#;");

        // The goto lists three bracket paths separated by commas. Ids are declared in the order 1,
        // 3, 2, and labels 1 and 3 carry the same urlregex.
        lfsCommandsMap.put("https?://banzaj.pl/",
                "@label: [id=1, label=\"picture gallery page\", urlregex=#\\.pl/[\\w._-]+\\.html#] "
                        + "goto [absolute all:<div class=\"gal_list_block\">], "
                        + "[absolute all:<div class=\"gal_foto\">] , "
                        + "[absolute 1:<td class=\"row1 prawa\">] "
                        + "fetch first 1 a_href indirectly {via labelid 2}; or "
                        + "@label: [id=3, label=\"forum gallery page\", urlregex=#\\.pl/[\\w._-]+\\.html#] "
                        + "goto [absolute 1:<table class=\"topic\"> -> all:<a target=\"_blank\">] fetch all .attribute_href "
                        + "nextpage location [absolute 1:<table class=\"head1_bot genmed\"> -> 2:<td>]; or "
                        + "@label: [id=2, label=\"picture view page\", urlregex=#/galeria/#] "
                        + "goto [absolute 1:<div class=\"pv2_pic\">] fetch first 1 img_src;");

        // Label 1's urlregex needs '?s=' right after a dot, a word and a slash, e.g. '.com/?s=x'.
        // Label 2's '\.\w+/\w+' needs a word character right after the slash, so '/?s=x' fails it.
        lfsCommandsMap.put("https?://(www.)?allitebooks.com/",
                "@label: [id=1, label=\"ebook search page\", urlregex=#\\.\\w+/\\?s=#] "
                        + "goto [absolute 1:<main id=\"main-content\"> -> all:<article>] fetch first 1 "
                        + "indirectly nextpage location [absolute 1:<div class=\"pagination clearfix\">] {via labelid 2}; "
                        + "or @label: [id=2, label=\"ebook download page\", urlregex=#\\.\\w+/\\w+#] "
                        + "goto [absolute 1:<span class=\"download-links\">] fetch all a_href;");

        // The 'only links matching' pattern escapes its dot, so it needs a literal dot in that
        // host segment. Props block 1 supplies a Referer header.
        lfsCommandsMap.put("https?://it-ebooks.info/",
                "fetch all a_href using connectionPropsID 1 only links matching #/filepi\\.com/#;"
                        + "@props["
                        + "#id:1("
                        + "\t@headerField: \"Referer\"= \"http://it-ebooks.info/\")]");

        lfsCommandsMap.put("https?://www.slideshare.net/",
                "goto [absolute 1:<div class=\"slide_container\"> -> all:<img>] fetch all .attribute_data-full;");

        // Three host names share the key. The four labels form a chain, 1 to 2 to 3 to 4, through
        // their '{via labelid N}' braces.
        lfsCommandsMap.put("https?://(www\\.)?(fztvseries.mobi|tvseries.in|mobiletvshows.net)/",
                "@label:[id=1, label=\"Series Home Page (all seasons)\", urlregex=#\\..*?/subfolder#] goto 'div[itemprop=\"containsSeason\"]' "
                        + "fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Season page\", urlregex=#\\..*?/files#] goto '.filesboxul' "
                        + "fetch all indirectly only links matching #/episode.php# {via labelid 3}; "
                        + " or @label:[id=3, label=\"Episode info page\", urlregex=#\\..*?/episode.php#] "
                        + "fetch all indirectly only links matching #/download.php# {via labelid 4}; "
                        + " or @label:[id=4, label=\"Episode download page\", urlregex=#\\..*?/download.php#] "
                        + "goto [abs 1:<div class=\"filedownload\"> -> 1:<p>] fetch first 1 a_href only links matching #fztveries|tvseries|mobiletvshows#;");

        // Three alternatives with three, two and one goto steps. Each later 'or' alternative drops
        // the outermost brace level of the one before.
        lfsCommandsMap.put("https?://waptvseries.net/",
                "goto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\n"
                        + "goto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\n"
                        + "goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href"
                        + "}}; or goto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\n"
                        + "goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href"
                        + "}; or goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href;");

        // The same three-step, two-step and one-step fallback shape as the entry above, with the
        // pagination path on the middle level.
        lfsCommandsMap.put("https?://(www.)?(o2tvseries|tvshows4mobile)\\.com/",
                "goto [absolute 1:<div class=\"data_list\">] fetch all indirectly {\n"
                        + " goto [absolute 1:<div class=\"data_list\">] fetch all indirectly nextpage location \n"
                        + " [absolute 1:<div class=\"pagination\">]  {\n"
                        + " goto [absolute 1:<div class=\"data\">] fetch first 1 a_href\n"
                        + "}\n"
                        + "}; or  goto [absolute 1:<div class=\"data_list\">] fetch all indirectly nextpage location \n"
                        + " [absolute 1:<div class=\"pagination\">]  {\n"
                        + " goto [absolute 1:<div class=\"data\">] fetch first 1 a_href\n"
                        + "}; or  goto [absolute 1:<div class=\"data\">] fetch first 1 a_href;");

        // '(cinema|cine|shows)' gives three host stems, and the escaped dot before 'in' is
        // literal. The labels chain 1 to 2 to 3.
        lfsCommandsMap.put("https?://(www.)?hd(cinema|cine|shows)\\.in/",
                "@label:[id=1, label=\"season page\", urlregex=#/movie/#] goto '.catList' fetch all a_href indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"download info page\", urlregex=#/dwload.php#] goto '.catList' fetch first 1 a_href indirectly {via labelid 3}; "
                        + "or @label:[id=3, label=\"download page\", urlregex=#/download.php#] goto '.catList' fetch first 1 a_href;");

        // Label 2's '-season-\d+($|(.(?!episode-\d+))+)' rejects a season number followed by
        // '/episode-N'. Example: with '-season-2/episode-3', the '/' is followed by 'episode-3',
        // so the run fails and '$' can't match. '-season-2/' matches.
        lfsCommandsMap.put("https?://(www.)?(project-free-tv.(eu|ag)|myprojectfreetv.net|my-project-free.tv)/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/(.(?!-season-\\d+))+$#] goto '.cat-item a' fetch first 1 .attribute_href indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|(.(?!episode-\\d+))+)#] goto '.mark-links' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto '#mybox' fetch 1 yielding a_href indirectly only links matching #/watch/# {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/watch/#] goto '.entry-content' fetch first 1 a_href programmatically customname $htmlval: 'h1' .textval workout extension customsubfolder 'project-free-tv';");

        // Labels 3 and 2 both name label 1. Label 4 reads its custom name from the page's h1 text
        // through '$htmlval'.
        lfsCommandsMap.put("https?://(www.)?couchtunerhd.com/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/tvshow/(.(?!-season-\\d+))+$#] goto 'strong' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|(.(?!-?episode-\\d+))+)#] goto '.entry ul' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/watch/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go/#] goto 'div.entry a' fetch all .attribute_href programmatically customname $htmlval: 'h1' .textval workout extension;");

        // Label 2's '/season-\d+($|/$|\s)' needs the season number to end the url, be followed by
        // a final slash, or be followed by whitespace.
        lfsCommandsMap.put("https?://(www.)?primeseries.to/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie(.(?!season-\\d+))+$#] goto 'div.swiper-wrapper' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+($|/$|\\s)#] goto 'table.w-100 a[itemprop]' fetch all .attribute_href indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode-\\d+#] goto 'a.watch-link' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/link/#] goto '.external-play-btn-wrap a' fetch all .attribute_href programmatically customname pagetitle workout extension;");

        // Four host names with escaped dots, so each of those dots is literal. Labels 3 and 2 both
        // name label 1.
        lfsCommandsMap.put("https?://(www.)?(watchseries\\.li|letswatchseries\\.ac|ewatchseries\\.ac|dwatchseries\\.io)/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto 'a.table-link' fetch all .attribute_href indirectly {via labelid 1}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto 'a.table-link' fetch all .attribute_href indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/link/#] goto 'a.push_button.blue' fetch all .attribute_href programmatically "
                        + " customname value=pagetitle workout extension;");

        // The string literals are indented unevenly but join into one value. Label 2 names label
        // 1, which fetches 'data-video' values directly.
        lfsCommandsMap.put("https?://(www.)?ewatchseries\\.io/",
                        "@label:[id=2, label=\"Series Season Page\", urlregex=#/serie/#] goto '.listings a' "
                                + "fetch all .attribute_href indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a[data-video]' fetch 1 yielding .attribute_data-video programmatically customname value=pagetitle workout extension;");

        // Labels chain 3 to 2 to 1 to 4. Label 1's selector uses 'td>' with no space before the
        // child combinator.
        lfsCommandsMap.put("https?://(www.)?(thewatchseries.be|the-watch-series.org)/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/tvshow/(.(?!-season-\\d+))+$#] goto '.listings' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '#linktable td> a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go/\\?aff_id#] goto 'a.push_button' fetch all .attribute_href programmatically  customname value=pagetitle workout extension;");

        // The key ends without a trailing slash, so with find() it also fits longer host names
        // that begin with one of these two.
        lfsCommandsMap.put("https?://(www.)?(seriestvwatch.com|thewatchseriestv.net)",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/(.(?!(o.php?url|-season-\\d+)))+$#] goto '.listings' fetch all indirectly nextpage location '.wp-pagenavi' {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '.linktable td> a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go.php\\?url#] goto 'a.myButton' fetch all .attribute_href programmatically  customname value=pagetitle workout extension;");

        // Six host names, again with no trailing slash. Label 1 has an 'else' branch naming label
        // 4, and both of its branches set the same customsubfolder.
        lfsCommandsMap.put("https?://(www.)?(watchseries\\.lt|watchseries\\.cr|watch-series\\.is|watchseries\\.sk|watchseries\\.fi|watchseries\\.ws)",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.default > a' fetch all .attribute_href indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season/\\d+/?$#] goto 'a.videoHname' fetch all .attribute_href indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'iframe#player' fetch all .attribute_data-src programmatically customname value=pagetitle workout extension customsubfolder 'watchseries.fi' "
                        + " else goto '#table_id .view_link a' fetch 1 yielding .attribute_href indirectly customname value=pagetitle workout extension customsubfolder 'watchseries.fi' {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/external/#] goto '.video_player a' fetch first 1 .attribute_href programmatically;");

        // '(\w+\.)?' lets any one-word subdomain precede either host. Label 4's
        // '/(free)?cale\.html' accepts both '/cale.html' and '/freecale.html'.
        lfsCommandsMap.put("https?://(\\w+\\.)?(dwatchseries.to|swatchseries.to)/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.listings' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto '#linktable td> a.watchlink' fetch 1 yielding .attribute_href indirectly customname pagetitle workout extension customsubfolder 'dwatchseries' {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/(free)?cale\\.html#] fetch first 1 via customhandler 'thewatchseries' programmatically;");

        // Same label layout as the entry above. Label 2 adds 'customsubfolder pagetitle' before
        // naming label 1.
        lfsCommandsMap.put("https?://(www\\.)?watch-series.ac/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.listings' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto '.listings' fetch all indirectly customsubfolder pagetitle {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto '#linktable td> a.watchlink' fetch 1 yielding .attribute_href indirectly customname pagetitle workout extension {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/(free)?cale\\.html#] fetch first 1 via customhandler 'thewatchseries' programmatically;");

        // Labels chain 3 to 2 to 1 to 4. Label 4's urlregex needs the literal path '/open/cale'.
        lfsCommandsMap.put("https?://(www\\.)?seriesfree.to/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.series-list .simple-list' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto '.series-list .simple-list' fetch all indirectly customsubfolder pagetitle {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.watch-btn' fetch 1 yielding .attribute_href indirectly customname pagetitle workout extension {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/open/cale#] goto 'a.action-btn' fetch first 1 .attribute_href programmatically;");

        // Three labels chain 3 to 2 to 1. Label 1 fetches iframe sources with a custom name.
        lfsCommandsMap.put("https?://(www.)?mywatchseries.ac/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.table' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 1}; "
                        + "or @label:[id=1, label=\"Series Episode watch page\", urlregex=#/link/#] goto '#video-embed' fetch all iframe_src programmatically customname value=pagetitle workout extension;");

        // Five labels. Label 5 uses the same selector as label 1 and also names label 4, so both
        // routes end at label 4.
        lfsCommandsMap.put("https?://(www\\.)?watchtubeplustv.com/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#\\.\\w+/(.(?!o\\.php|-season-\\d+))+$#] goto '.list_item .left' fetch all indirectly nextpage location '.wp-pagenavi ' followNextPagesOfNextPages {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|\\s|(.(?!-?episode-\\d+))+)#] goto '.list_item .left' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '.link > a' fetch 1 yielding .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go.php\\?url#] goto 'a.myButton' fetch all .attribute_href programmatically  customname value=pagetitle workout extension; "
                        + "or @label:[id=5, label=\"Movies watch page\", urlregex=#plustv\\.\\w+/[\\w-]+/#] goto '.link > a' fetch 1 yielding .attribute_href indirectly {via labelid 4};");

        // Label 3's urlregex is wrapped in '~' delimiters. Label 1 has an 'else' branch reading a
        // watch button.
        lfsCommandsMap.put("https?://(www.)?(watchepisodes1.tv|watchepisodeseries.com)/",
                "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=~/(.(?!-season-\\d+))+$~] goto 'div.el-item ' fetch all indirectly {via labelid 1}; "
                        + " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-#] goto 'a.actWatched' fetch all .attribute_href programmatically customname $htmlval: 'h2' .textval workout extension "
                        + "else goto 'a.watch-button' fetch 1 yielding .attribute_href indirectly {via labelid 1};");

        // '(beetv|stream-tv|myputlocker).(me|to)' gives 3 times 2, or 6, host combinations, with a
        // bare dot between them. In label 2, '(?!\/watch)' rejects a position followed directly by
        // '/watch'.
        lfsCommandsMap.put("https?://(www.)?(beetv|stream-tv|myputlocker).(me|to)/",
                "@label:[id=1, label=\"Series Home Page (all seasons)\", urlregex=#/watch#] goto 'ul.collapse a' fetch all .attribute_href indirectly customsubfolder pagetitle {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Episode watch page\", urlregex=#\\.\\w{2,}(?!\\/watch)#] goto '.postTabs_divs iframe' fetch 1 yielding .attribute_src programmatically  customname value=pagetitle workout extension;");

        // Label 4 passes four named settings to a custom handler. 'base64.group' and 'url.group'
        // both name 'val', the named group in their respective patterns, and the doubled
        // backslashes inside those quoted patterns escape the dot and parentheses.
        lfsCommandsMap.put("https?://(www.)?putlockers.gs/",
                "@label:[id=1, label=\"Series Home Page (all seasons)\", urlregex=#/search-movies#] goto '.item a' fetch all .attribute_href indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Season page\", urlregex=#-season-(.(?!/episode))+#] goto '#details a' fetch all .attribute_href indirectly {via labelid 3}; "
                        + "or @label:[id=3, label=\"Series Episode watch page\", urlregex=#/episode-#] goto '.server_play' fetch 1 yielding a_href indirectly customname $htmlval: 'h1.title' .textval {via labelid 4}; "
                        + "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/episode-#] fetch via customhandler 'base64decoder' with [ "
                        + "  'base64.pattern' = 'Base64\\.decode\\(\"(?<val>.+?)\"\\)', "
                        + "  'base64.group' = 'val', "
                        + "  'url.pattern' = 'src=\"(?<val>.+?)\"', "
                        + "  'url.group' = 'val' "
                        + "] programmatically customname value=$htmlval: 'a.active' .textval workout extension customsubfolder 'putlocker.gs' keepLinksReferralHistory;");

        // Label 1's 'else' branch keeps the same custom name and subfolder as its first branch.
        lfsCommandsMap.put("https?://(www.)?watchseriesfree.online/",
                "@label:[id=3, label=\"Series Season-X page\", urlregex=#-season-\\d+-watch-series#] goto '#episode_show' fetch all indirectly {via labelid 2}; "
                        + " or @label:[id=2, label=\"Series Episode page (links listing)\", urlregex=#-watch-series-free/#] goto 'a.buttonlink' fetch 1 yielding a_href indirectly {via labelid 1}; "
                        + "or @label:[id=1, label=\"Series Episode watch page\", urlregex=#episode-\\d+-watch-series-free-#] goto 'a.push_button' fetch first 1 a_href programmatically customname $htmlval: 'h2 > a' .textval workout extension customsubfolder 'watchseriesfree' "
                        + "else goto 'iframe' fetch first 1 .attribute_src programmatically customname $htmlval: 'h2 > a' .textval workout extension customsubfolder 'watchseriesfree';");

        // Two iframe levels come before the script search. The closing '}}' ends both, right
        // before the flag.
        lfsCommandsMap.put("https?://exashare.com/",
                "goto '#player_wrappe' fetch first 1 iframe_src indirectly { goto 'iframe' fetch first 1 .attribute_src indirectly"
                        + " {goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",#}}keepLinksReferralHistory;");

        // Same command string as the previous entry; only the key differs.
        lfsCommandsMap.put("https?://youwatch.org/",
                "goto '#player_wrappe' fetch first 1 iframe_src indirectly { goto 'iframe' fetch first 1 .attribute_src indirectly"
                        + " {goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",#}}keepLinksReferralHistory;");

        // One iframe level, then a pattern search over all script elements.
        lfsCommandsMap.put("https?://neodrive.co/",
                "goto 'div#player_container' fetch first 1 iframe_src indirectly {goto [absolute all:<script>] fetch all textlinks in pattern #vurl\\s*=\\s*\"http.*?\"#}keepLinksReferralHistory;");

        // The 'only links matching' filter accepts three video extensions after a literal dot.
        lfsCommandsMap.put("https?://idowatch.net/",
                "goto [absolute all:<script>] fetch first 1 textlinks in pattern #\\{file:\\s*\"http.*?\"\\}# only links matching #\\.(mp4|flv|avi)#keepLinksReferralHistory;");

        // Label 1's '(?!embed-)' and label 2's 'embed-' split the paths. '.net/embed-x' fits only
        // label 2, because label 1's lookahead fails right after the slash, and '.net/x' fits only
        // label 1.
        lfsCommandsMap.put("https?://allmyvideos.net/",
                "@label:[id = 1, label = \"video page\", urlregex=#\\.net/(?!embed-)\\w+# ] goto [absolute 1:<form>] submit htmlform {via labelid 2}keepLinksReferralHistory;"
                        + " or @label:[id = 2, label = \"video embed\", urlregex=#\\.net/embed-\\w+# ]goto [absolute all:<script>] fetch all textlinks only links matching #allmyvideos\\.net/d/# "
                        + " customname pagetitle workout extension keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://(www\\.)?(daclips.in|movpod.in|filehoot.com)/",
                "@label:[id = 1, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]fetch rewrite url ~\\w+\\.\\w+/embed-(\\w+)(-\\d+x\\d+)?(\\.html)?~ as $scheme://$host/$1 "
                        + "indirectly {via labelid 2}; "
                        + " or @label:[id = 2, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] goto [absolute 2:<form>] wait 2 "
                        + "seconds submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #src:\\s*('http.*?'|\"http.*?\"),#} keepLinksReferralHistory;");

        // This rewrite goes the other way: '/abc.html' becomes '/embed-abc-640x360.html' on the
        // same scheme and host.
        lfsCommandsMap.put("https?://(www\\.)?vidto.me/",
                "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] "
                        + "fetch rewrite url ~\\.\\w+/(\\w+)\\.html~ as $scheme://$host/'embed-'$1'-640x360.html' indirectly {via labelid 2}; "
                        + " or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto 'script' fetch all textlinks in pattern #file:\\s*\"http.*?\"# "
                        + "keepLinksReferralHistory;");

        // Both labels search for the same 'clip' pattern. Only the goto target differs: a player
        // script for label 1, all scripts for label 2.
        lfsCommandsMap.put("https?://(www\\.)?stream.moe/",
                "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] goto 'div#player_code script' "
                        + "fetch all textlinks in pattern #clip:\\s*\\{\\s*url:\\s*\"http.*?\",# keepLinksReferralHistory; "
                        + "or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto [absolute all:<script>] "
                        + "fetch all textlinks in pattern #clip:\\s*\\{\\s*url:\\s*\"http.*?\",# keepLinksReferralHistory;");

        // The key ends without a slash, so with find() it also fits hosts that merely start with
        // this text.
        lfsCommandsMap.put("https?://tiwi.kiwi",
                "goto 'script' fetch all jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\",\\s*label# keepLinksReferralHistory;");

        // Both labels run the same first-match search over script elements; only their urlregex
        // differs.
        lfsCommandsMap.put("https?://mp4engine.com/",
                "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] goto 'script' "
                        + "fetch first 1 jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\",# keepLinksReferralHistory; "
                        + "or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto 'script' "
                        + "fetch first 1 jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\",# keepLinksReferralHistory;");

        // Form submission, then a search of all scripts for a quoted 'file' value.
        lfsCommandsMap.put("https?://www.uploadc.com/",
                "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch all textlinks in pattern #'file'\\s*,\\s*'http.*?'#}keepLinksReferralHistory;");

        // Same shape as the entry above, with a JSON-style quoted 'file' key.
        lfsCommandsMap.put("https?://vidspot.net/",
                "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch all textlinks in pattern #\"file\"\\s*:\\s*\"http.*?\"#}keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://(www\\.)?vodlocker.\\w+/",
                "@label:[id=3, label = \"video embed\", urlregex=#ker\\.com/(.(?!mbed-))+#] goto [absolute 2:<form>] submit"
                        + " htmlform {goto 'script' fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory; "
                        + "or @label:[id=2, label = \"video page\", urlregex=#ker\\.\\w+/(.(?!mbed-))+#] goto [absolute 2:<form>] submit"
                        + " htmlform {goto 'iframe' fetch all .attribute_src indirectly only links matching #vodlocker# {via labelid 1}}; "
                        + "or @label:[id=1, label = \"video embed\", urlregex=#ker\\.\\w+/embed-#] goto 'script' "
                        + "fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://allvid.ch/",
                "goto 'iframe' fetch all .attribute_src indirectly { goto 'iframe' fetch all .attribute_src"
                        + " indirectly {goto 'script' fetch all jsobfuscatedlinks in pattern #file:\\s*\"http(.(?!,))*?\",\\s*label#}}"
                        + "elevateInnerGrammars, keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://filenuke.com/",
                "goto 'a#go-next' fetch all .attribute_href indirectly {goto 'script' fetch all textlinks in pattern"
                        + " #var\\s*lnk234\\s*=\\s*['\"]http.*?['\"]\\s*;#}elevateInnerGrammars, keepLinksReferralHistory;");

        // A form submission followed by a first-match 'file' search.
        lfsCommandsMap.put("https?://vshare.eu/",
                "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");

        // This one targets the second form ('2:<form>') and searches for a 'src' value in single
        // quotes.
        lfsCommandsMap.put("https?://gorillavid.in/",
                "goto [absolute 2:<form>] submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #src:\\s*'http.*?',#}keepLinksReferralHistory;");

        // Differs from the next entry only in the spelling 'seconds' versus 'secs' after 'wait 6'.
        lfsCommandsMap.put("https?://yourvideohost.com/",
                "goto [absolute 1:<form>] wait 6 seconds submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://zstream.to/",
                "goto [absolute 1:<form>] wait 6 secs submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");

        // In the final json path, '#\d+p#' fits quality keys such as 480p or 720p. The '\n' ends
        // the Content-Type header line inside props block 1, which label 3's 'connectionPropsID 1'
        // uses.
        lfsCommandsMap.put("https?://(www.)?(vev|thevideo)\\.(me|io)/",
                "@label:[id=1, label='thevideo embed', urlregex=#thevideo\\.\\w+/\\w+#] goto 'script' "
                        + "fetch all textlinks in pattern #\"video_code\":\"(?<val>\\w+)\"# indirectly {via labelid 2}; "
                        + "or @label:[id=2, label='viv video page', urlregex=#vev\\.\\w+/\\w+$#] fetch rewrite url ~\\w+\\.\\w+/(\\w+)~"
                        + " as 'https://vev.io/embed/'$1 indirectly {via labelid 3}; "
                        + "or @label:[id=3, label='vev embed', urlregex=#vev\\.\\w+/embed/\\w+#] "
                        + "fetch rewrite url ~/embed/(\\w+)~ as 'https://vev.io/api/serve/video/'$1 "
                        + "indirectly using connectionPropsID 1 { fetch jsonlinks at ($data->qualities->#\\d+p#)} keepLinksReferralHistory;"
                        + "@props["
                        + "#id:1("
                        + "    @requestMethod: POST"
                        + "    @headerField: \"Content-Type\"= \"application/x-www-form-urlencoded\" \n"
                        + ")]");

        // Group 1 is the word after the host. '($|#)' requires that word to end the url or to be
        // followed by '#'. The custom handler name is split across two Java literals and joined
        // with no space, so no space may be added at the split.
        lfsCommandsMap.put("https?://(www.)?(vidup.me|vidup.tv)/",
                "fetch rewrite url ~vidup\\.\\w+/(\\w+)($|#)~ as 'http://vidup.me/embed-'$1'.html' indirectly {fetch via customhandler 'vidup.me"
                        + "' with ['tokenVar' = 'thief', 'signUrl' = 'http://vidup.tv/jwv/'] }"
                        + " elevateInnerGrammars, keepLinksReferralHistory;");

        // The 'only links matching' pattern keeps links whose path contains '/v', any one
        // character, then 'mp4'.
        lfsCommandsMap.put("https?://(www.)?vidlox.(tv|me)/",
                "goto 'script' fetch all textlinks in pattern #sources:\\s*\\[.+?\\]# "
                        + "only links matching #/v.mp4# keepLinksReferralHistory;");

        // The pattern needs '.mp4' just before the closing quote, with the dot escaped.
        lfsCommandsMap.put("https?://vidzi.(tv|si)/",
                "goto [absolute all:<script>] fetch all jsobfuscatedlinks in pattern #,\\{file\\s*:\\s*\"http.*?\\.mp4\"#keepLinksReferralHistory;");

        // The api parameters mix '$jsvar:' reads (key, cid, file) with fixed 'undefined' or '0'
        // strings.
        lfsCommandsMap.put("https?://(www.)?movshare.net/",
                "make api call to \"http://www.movshare.net/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");

        // Label 1 submits a form and names label 2. Label 2's api parameters are single-quoted,
        // and its cid is the fixed string '1'.
        lfsCommandsMap.put("https?://(www\\.)?(videoweed.es|bitvid.sx)/",
                "@label:[id=1, label=\"video page\", urlregex = #/file/#] "
                        + "goto 'form' submit htmlform {via labelid 2}; "
                        + "or @label:[id=2, label=\"video embed url\", urlregex = #/embed.php#]"
                        + "make api call to \"http://www.bitvid.sx/api/player.api.php\" with parameters["
                        + "'key' = $jsvar:'flashvars.filekey', "
                        + "'numOfErrors' = '0', "
                        + "'cid2'='undefined', "
                        + "'pass'='undefined', "
                        + "'cid'='1', "
                        + "'file'=$jsvar:'flashvars.file', "
                        + "'user'='undefined'] via GET {fetch first 1 textlinks} keepLinksReferralHistory;");

        // Here the 'key' parameter reads a variable named 'fkzd' rather than 'flashvars.filekey'.
        lfsCommandsMap.put("https?://(www.)?nowvideo.sx/",
                "make api call to \"http://www.nowvideo.sx/api/player.api.php\" with parameters[\"key\" = $jsvar:\"fkzd\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");

        lfsCommandsMap.put("https?://(www.)?vidgg.to/",
                "make api call to \"http://www.vidgg.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");

        // A form submission wraps the api call. The api call's own fetch sits in the inner braces,
        // and the flags follow the outer closing brace.
        lfsCommandsMap.put("https?://(www\\.)?(cloudtime|divxstage).to/",
                "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.cloudtime.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}} elevateInnerGrammars, keepLinksReferralHistory;");

        // Same form-then-api shape as the entry above, with no flags after the braces.
        lfsCommandsMap.put("https?://(www.)?wholecloud.net/",
                "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.wholecloud.net/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}};");

        // The key's second alternative, '\w+\.', admits any one-word subdomain of the other host.
        lfsCommandsMap.put("https?://(www\\.)?(auroravid.to|\\w+\\.novamov.com)/",
                "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.auroravid.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}} keepLinksReferralHistory, elevateInnerGrammars;");

        lfsCommandsMap.put("https?://playbb.me/",
                "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        // A search across all scripts for a 'file' value, with the referral-history flag.
        lfsCommandsMap.put("https?://(www.)?easyvideo.me/",
                "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        // The same two searches as the next entry, joined by 'also' here and by 'else' there.
        lfsCommandsMap.put("https?://playpanda.net/",
                "goto 'script' fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# "
                        + "also goto 'script' fetch first 1 textlinks in pattern #playlist:\\s*\\[\\s*\\{\\s*url:\\s*'http.*?',#  keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://play44.net/",
                "goto 'script' fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# "
                        + "else goto 'script' fetch first 1 textlinks in pattern #playlist:\\s*\\[\\s*\\{\\s*url:\\s*'http.*?',#  keepLinksReferralHistory;");

        // A single search for a quoted 'link' value, with no flags.
        lfsCommandsMap.put("https?://www.video44.net/",
                "goto 'script' fetch all textlinks in pattern #\"link\"\\s*:\\s*\"http.*?\",#;");

        lfsCommandsMap.put("https?://(www.)?video66.org/",
                " goto 'script' fetch all textlinks only links matching #/gateway.play#;");

        // Same key as the earlier entry for this host, so this command replaces that one.
        lfsCommandsMap.put("https?://(www.)?easyvideo.me/",
                " goto 'script' fetch all textlinks only links matching #/gateway.play#;");

        // '(.+?\.)?' allows any prefix ending in a dot, including several subdomains.
        lfsCommandsMap.put("https?://(.+?\\.)?arkvid.tv/",
                " goto 'video' fetch first 1 source_src customname pagetitle workout extension keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://videous.tv/",
                "goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://bestream.tv/",
                "goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://(www.)?mp4upload.com/",

                "@label:[id=1, label='non www', urlregex=#https?://mp4upload#] fetch rewrite url #\\.(\\w+)/(.+)# as $scheme://'www.mp4upload.'$1/$2 "
                        + "indirectly {via labelid 2}; "
                        + "or @label:[id=2, label='www prefix', urlregex=#https?://\\w+\\.mp4upload#] goto [absolute all:<script>] fetch all jsobfuscatedlinks in pattern #\"file\"\\s*:\\s*\"http.*?\"#"
                        + " keepLinksReferralHistory;");

        // '(e|embed)' in label 1 accepts both path forms; label 2 handles the '/d/' form.
        lfsCommandsMap.put("https?://(www.)?rapidvideo.com/",
                "@label:[id=1, label='Video watch', urlregex=#/(e|embed)/#] goto 'video' fetch all source_src keepLinksReferralHistory; "
                        + " or @label:[id=2, label='Direct download', urlregex=#/d/#] goto 'a#button-download' fetch all .attribute_href keepLinksReferralHistory; ");

        lfsCommandsMap.put("https?://(www.|embed.)?yourupload.com/", "goto 'meta[property=\"og:video\"]' fetch all .attribute_content keepLinksReferralHistory;");

        // The filter keeps video sources whose link contains '/v', any one character, then 'mp4'.
        lfsCommandsMap.put("https?://(www.)?estream.to/", "goto 'video source' fetch all .attribute_src only links matching #/v.mp4# "
                + "keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://(www\\.)?videonest.net/", "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        // '(.+?\.)?' allows any prefix, even several subdomains, because its '.+?' can span dots.
        lfsCommandsMap.put("https?://(.+?\\.)?(uploadcrazy.net|vidcrazy.net)/",
                "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://www\\.auengine.(com|io)/",
                "goto 'script' fetch first 1 textlinks in pattern #video_link\\s*=\\s*'http.*?'# else goto 'script' fetch all textlinks in pattern "
                        + "#file:\\s*'http.*?'# keepLinksReferralHistory;");

        // The character class '['"]' accepts either quote mark around the link.
        lfsCommandsMap.put("https?://animeuploader.com/", "goto [absolute all:<script>] fetch all textlinks in pattern #file\\s*:\\s*['\"]http.*?['\"]# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://embed.vidcdn.pro/",
                "goto [absolute all:<script>] fetch all textlinks in pattern #file\\s*:\\s*'http.*?',# keepLinksReferralHistory;");

        lfsCommandsMap.put("https?://(www.)?entervideo.net/", "goto 'video' fetch all source_src keepLinksReferralHistory;");

        // Hands the whole page to a custom handler named in the command.
        lfsCommandsMap.put("https?://bakavideo.tv/", "fetch via customhandler 'bakavideo' keepLinksReferralHistory;");

        // The rewrite swaps 'load.php?' for 'embed.php?' and appends '$query', so the query string
        // carries over. Label 2's urlregex accepts both 'embed.php?' and 'stream.php?'.
        lfsCommandsMap.put("https?://vidstreaming.io/",
                "@label:[id = 1, label= \"stream page\", urlregex=#/load\\.php\\?#]"
                        + "fetch rewrite url ~\\.\\w+/load.php\\?~ as $scheme://$host/'embed.php?'$query indirectly {via labelid 2}; "
                        + " or @label:[id = 2, label= \"embed page\", urlregex=#/(embed|stream)\\.php\\?#]goto 'script' fetch all textlinks in "
                        + "pattern #file\\s*:\\s*'http.*?',\\s*label# only links matching #\\.mp4# keepLinksReferralHistory;");

        // The filter needs '.mp4?', so only links with a query string right after the extension
        // pass.
        lfsCommandsMap.put("https?://(www.)?vidstream.co/",
                "goto 'div.dowload' fetch all a_href only links matching #\\.mp4\\?# keepLinksReferralHistory;");

        // The rewrite turns 'streaming.php?' into 'load.php?' on the same scheme and host, keeping
        // '$query'.
        lfsCommandsMap.put("https?://(www.)?vidnode.net/",
                "fetch rewrite url ~\\.\\w+/streaming.php\\?~ as $scheme://$host/'load.php?'$query indirectly {"
                        + "goto 'script' fetch all textlinks in pattern #file\\s*:\\s*'http.*?',\\s*label# "
                        + "}keepLinksReferralHistory, elevateInnerGrammars;");

        // One custom handler covers the whole site.
        lfsCommandsMap.put("https?://(www.)?vimeo.com/", "fetch via customhandler 'wf_video_finder';");

        // Each album link is passed to a custom handler inside the braces, and
        // 'elevateInnerGrammars' follows the closing brace.
        lfsCommandsMap.put("https?://musicmp3.ru/", "goto '.album_report__link' fetch all .attribute_href indirectly {fetch via customhandler "
                + "'musicmp3.ru'} elevateInnerGrammars;");

        // A single selector fetch, with no labels.
        lfsCommandsMap.put("https?://wap.waploaded.com/", "goto 'a.download' fetch all .attribute_href;");

        // Both labels fit in one literal. Neither names the other, so each stands alone.
        lfsCommandsMap
                .put("https?://mp3pn.info/",
                        "@label:[id=1, label = \"search page\", urlregex=#/search/#] goto 'ul.mp3list' fetch all li_data-sound-url; or @label:[id=2, label = \"song page\", urlregex=#/song/#] goto 'a#SongView' fetch all .attribute_href;");

        // Label 1 names label 2. The command is split over two literals, and the first one ends
        // with a space before 'or'.
        lfsCommandsMap
                .put("https?://www.instamp3.live/",
                        "@label:[id=1, label = \"search page\", urlregex=#/download/#] goto 'a.downnow' fetch all indirectly {via labelid 2}; "
                                + "or @label:[id=2, label = \"song page\", urlregex=#/mp3/#] goto 'a#dn' fetch all .attribute_href keepLinksReferralHistory;");

        // Label 2 fetches only the first audio source.
        lfsCommandsMap
                .put("https?://xyzmp3.net/",
                        "@label:[id=1, label = \"search page\", urlregex=#/song/#] goto 'a.downnow' fetch all indirectly {via labelid 2}; "
                                + "or @label:[id=2, label = \"song page\", urlregex=#/mp3/#] goto 'audio' fetch first 1 source_src;");

        // Only label id 2 is declared, and no label names it.
        lfsCommandsMap
                .put("https://mp3eee.com/", "@label:[id=2, label = \"song page\", urlregex=#/downloadsc/#] goto '.list h2' fetch all a_href;");

        // Labels 1 to 3 all name label 4. Label 4's path selects an 'a' element with
        // '$html=#original#'.
        lfsCommandsMap
                .put("https?://en.muzmo.ru/",
                        "@label:[id=1, label = \"search page\", urlregex=#\\w+/search#] goto '#ajax-wrap .dl' fetch all indirectly nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; or @label:[id=2, label = \"artiste page\", urlregex=#\\w+/artist_songs#] goto '#ajax-wrap .dl' fetch all indirectly nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; or @label:[id=3, label = \"album page\", urlregex=#\\w+/album#] goto '.items .dl' fetch all indirectly nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; or @label:[id=4, label = \"song page\", urlregex=#\\w+/info#] goto [absolute 1:<a $html=#original#>] fetch all .attribute_href;");

        // Label 1 names label 2, which fetches the download button's link.
        lfsCommandsMap.put("https?://mp3goo.io/",
                "@label:[id=1, label = \"search page\", urlregex=#/download/#] goto 'a.download' fetch all .attribute_href indirectly {via labelid 2}; or @label:[id=2, label = \"song page\", urlregex=#/get/#] goto '#btnDownload' fetch all a_href keepLinksReferralHistory;");

        // Labels 2 and 3 use '~' delimiters because their patterns contain '#' in '(#|/)'. Label
        // 3's '/\d+(#|/)?$' needs a number at the end, optionally followed by '#' or '/', so
        // '/123' and '/123/' both fit.
        lfsCommandsMap.put("https?://(www.)?beemp3s.org/",
                "@label:[id=1, label = \"search page\", urlregex=#\\w+/search\\?#] goto '.item .title a' fetch all .attribute_href indirectly nextpage location '.pagination' followNextPagesOfNextPages {via labelid 3}; or @label:[id=2, label = \"artiste page\", urlregex=~\\.\\w+/[A-Za-z0-9-_]+(#|/)?$~] goto '.artist-list a' fetch all .attribute_href indirectly {via labelid 3}; or @label:[id=3, label = \"song page\", urlregex=~/\\d+(#|/)?$~] goto '#home a.red-link' fetch all .attribute_href keepLinksReferralHistory;");

        // The labels chain 1 to 2 to 3. Label 3 applies props block 1, a Referer header, through
        // 'connectionPropsId 1'.
        lfsCommandsMap.put("https?://(www.)?animebam.net/",
                "@label: [id=1, label=\"anime view page\", urlregex=#/series/#] "
                        + "goto '.newmanga li' fetch all indirectly{via labelid 2}; "
                        + " or @label: [id=2, label=\"episode view page\", urlregex=#-episode-\\d+#] "
                        + "goto '.tab-content' fetch all iframe_src indirectly customname pagetitle workout extension {via labelid 3}; "
                        + "or @label: [id=3, label=\"embedded video page\", urlregex=#/embed/#] "
                        + "goto 'meta[property=\"og:video\"]' fetch all .attribute_content using connectionPropsId 1 keepLinksReferralHistory;"
                        + "@props["
                        + "#id:1("
                        + "\t@headerField: \"Referer\"= \"https://www.animebam.net/\")]");

        // Label 2's rewrite takes group 1, the last word of '/watch/<name>/<word>', so
        // '/watch/x/abc' gives 'abc'. Label 3 has five Quality branches, one for each of the five
        // values declared in @params. Its final 'Any' branch keeps the url through '$0'.
        lfsCommandsMap.put("https?://(w+\\d+\\.)?9anime.is/",
                "@directive["
                        + "  @id: '9anime.is'"
                        + "  @site: https://www6.9anime.is/"
                        + "  @params: {"
                        + "     Quality('360p'|'480p'|'720p'|'1080p'|'Any')"
                        + "  }"
                        + "]"
                        + "@label: [id=1, label=\"anime view page\", urlregex=#/watch/[^/ ]+/?$#] "
                        + "goto '.server.active ul li' fetch all indirectly customname pagetitle workout extension {via labelid 2}; "
                        + " or @label: [id=2, label=\"anime view page\", urlregex=#/watch/[^/ ]+/\\w+/?$#] "
                        + "fetch rewrite url ~/watch/.+?/(\\w+)~ as 'http://9anime.cloud/ajax/episode/info?ts=1522479600&id='$1'&server=33' "
                        + "indirectly {fetch jsonlinks at ($data-> target) indirectly customname 1:#\"name\"\\s*:\\s*\"(?<val>\\d+)\",# workout extension customsubfolder '9anime' {via labelid 3}"
                        + "}; or @label: [id=3, label=\"Quality select page\", urlregex=#Not to be called directly#] "
                        + "on (Quality='360p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=360p' programmatically "
                        + "else on (Quality='480p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=480p' programmatically "
                        + "else on (Quality='720p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=720p' programmatically "
                        + "else on (Quality='1080p') fetch rewrite url #rapidvideo\\.\\w+/(e|embed)/(\\w+)/?$# as 'https://www.rapidvideo.com/e/'$2'&q=1080p' programmatically "
                        + "else on (Quality='Any') fetch rewrite url #.+$# as $0 programmatically;");

        // The key's '(\w+)?' is followed by a bare dot, so an optional word and then any one
        // character may precede the host. Label 1 has three Recording branches. Each filters one
        // path fragment into the subfolder of the same name, matching the three declared values.
        lfsCommandsMap.put("https?://(\\w+)?.animeram.cc/",
                "@directive["
                        + "  @id: 'animeram.cc'"
                        + "  @site: https://ww2.animeram.cc/"
                        + "  @params: {"
                        + "     Recording('Subbed'|'Dubbed'|'Raw')"
                        + "  }"
                        + "]"
                        + "@label: [id=1, label=\"anime view page\", urlregex=#/series/#] "
                        + "on (Recording='Subbed') "
                        + "goto '.newmanga' fetch all indirectly only links matching #/subbed# customsubfolder 'subbed' {via labelid 2} "
                        + " else on (Recording='Dubbed') "
                        + "goto '.newmanga' fetch all indirectly only links matching #/dubbed# customsubfolder 'dubbed' {via labelid 2} "
                        + " else on (Recording='Raw') "
                        + "goto '.newmanga' fetch all indirectly only links matching #/raw# customsubfolder 'raw' {via labelid 2}; "
                        + "or @label: [id=2, label=\"Episode view page\", urlregex=#/\\d+/\\w+#] "
                        + "goto '.cblock' fetch all iframe_src "
                        + "programmatically customname $htmlval: 'div.cblock h1' .textval workout extension keepLinksReferralHistory;");

        // Label 1 names label 2, whose urlregex needs '/download/' and then '.html'.
        lfsCommandsMap
                .put("https?://(www.)?chauthanh.info/",
                        "@label: [id=1, label=\"anime view page\", urlregex=#/anime/view/#] "
                                + "goto '#filelist' fetch all indirectly {via labelid 2}; "
                                + " or @label: [id=2, label=\"anime download page\", urlregex=#/download/.*?\\.html#] "
                                + "goto '.box' fetch all a_href keepLinksReferralHistory;");

        // '(\w+.)?' uses a bare dot, and '(xyz|com)' accepts either ending. The labels chain 1 to
        // 2 to 3.
        lfsCommandsMap.put("https?://(\\w+.)?animeout.(xyz|com)/", "@label: [id=1, label=\"anime view page\", urlregex=#/anime/view/#] "
                + "goto 'div.article-content' fetch all a_href indirectly only links matching #/series/# {via labelid 2}; "
                + " or @label: [id=2, label=\"Episode page\", urlregex=#/index.php#] goto '.Center' fetch all indirectly {via labelid 3} keepLinksReferralHistory; "
                + "or @label: [id=3, label=\"Episode direct download page\", urlregex=#/public.php#] goto 'script' fetch all textlinks in pattern #var\\s+url\\s*=\\s*\"http.*?\"# keepLinksReferralHistory;");

        // A single fetch with a host filter and no labels.
        lfsCommandsMap.put("https?://(www.)?animetosho.org/",
                "fetch all a_href programmatically only links matching #zippyshare# keepLinksReferralHistory;");

        // Label 2's rewrite '#/((.(?!/))+)$#' captures the last path segment. With '/a/b', the
        // first slash fails because 'a' is followed by '/', so the match starts at the second
        // slash and group 1 is 'b'.
        lfsCommandsMap.put("https?://(www.)?watchcartoonsonline.la/",
                "@label:[id = 1, label= \"season page\"]goto '.mark-links ul' fetch all indirectly customsubfolder 'watchcartoonsonline_la' {via labelid 2}; "
                        + "or @label:[id = 2, label= \"watch page\"]goto '#list-eps' fetch 1 yielding span_data-link indirectly customname pagetitle workout extension {fetch rewrite url #/((.(?!/))+)$# "
                        + "as 'https://watchcartoonsonline.la/wp-content/themes/magxp/movie/getlink.php?poster=&link='$1 indirectly {goto 'iframe' fetch first 1 .attribute_src programmatically}} cloudflareProtected, keepLinksReferralHistory;");

        // Label 2 first keeps the poster-and-link text through the named group 'val'. The rewrite
        // then takes group 1, the quoted link value, and appends it after 'link='.
        lfsCommandsMap.put("https?://(\\w+.)?watchcartoonsonline.eu/",
                "@label:[id = 1, label= \"season page\"]goto '.mark-links ul' fetch all indirectly customsubfolder 'watchcartoonsonline_eu' {via labelid 2}; "
                        + "or @label:[id = 2, label= \"watch page\"]goto 'script' fetch first 1 textlinks in pattern #data:\\s*\\{\\s*(?<val>poster:\\s*\".*?\",\\s*link:\\s*\".+?\")# indirectly "
                        + "customname pagetitle workout extension {fetch rewrite url #poster:\\s*\".*?\",\\s*link:\\s*\"(.+?)\"# as 'http://watchcartoonsonline.eu/wp-content/themes/magxp/movie/getlink.php?poster=&link='$1 "
                        + "indirectly {fetch first 1 textlinks in pattern #file\\s*:\\s*\"(?<val>.+?)\",#}} keepLinksReferralHistory;");

        // A chain of four labels. Label 4's customname pattern ends in a lookahead, so the closing
        // quote and '>' must follow but are not part of the match. The value ends with a props
        // block holding a User-Agent header.
        lfsCommandsMap.put("https?://(www.)?cartoonsons.com/",
                "@label:[id = 1, label= \"series page\", urlregex=#/view/id/(.(?!/season))+$#]goto '.page-content-body' fetch all indirectly only links matching #/season/# {via labelid 2}; "
                        + "or @label:[id = 2, label= \"season page\", urlregex=~/season/\\d+(/|#)?$~]goto '.play-episode-btn' fetch all .attribute_href indirectly customsubfolder pagetitle {via labelid 3}; "
                        + "or @label:[id = 3, label= \"episode preview page\", urlregex=#/watch-preview/#]goto '.btn-lg' fetch first 1 .attribute_href indirectly {via labelid 4}; "
                        + "or @label:[id = 4, label= \"episode watch page\", urlregex=#/watch/#]goto 'ul.inline' fetch 1 yielding a_href indirectly customname 1:#episode/\\d+(?=\"\\s*>)# workout extension {goto 'iframe' fetch first 1 .attribute_src programmatically"
                        + "} keepLinksReferralHistory;@props["
                        + "#id:1("
                        + "\t@headerField: \"User-Agent\"= \"Mozilla/5.0 (Windows NT 6.3; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0\")]");

        // The rewrite takes group 1, the word after 'video/', and appends it to an embed address.
        // That address is the form label 2's urlregex matches.
        lfsCommandsMap.put("https?://(www.)?mp4.sh/", "@label:[id=1, label='video url', urlregex=#/video/#] "
                + "fetch rewrite url #video/(\\w+)# as 'https://mp4.sh/embed/'$1 indirectly {via labelid 2}; "
                + "or @label:[id=2, label='embed url', urlregex=#/embed/#] "
                + "goto 'script' fetch all textlinks in pattern #unescape\\('(?<val>http.*?)'\\);# "
                + "keepLinksReferralHistory;");

        // Label 2's filter keeps only links containing the literal text 'fbcdn'.
        lfsCommandsMap.put("https?://(www.)?k-vid.net/",
                "@label:[id = 1, label= \"stream page\", urlregex=#/video\\.php\\?#]"
                        + "goto 'dowload' fetch all a_href; "
                        + "or @label:[id = 2, label= \"embed page\", urlregex=#/streaming\\.php\\?#]"
                        + "goto 'script' fetch all textlinks in pattern #file\\s*:\\s*'http.*?',\\s*label# "
                        + "only links matching #fbcdn# keepLinksReferralHistory;");

        // One custom handler covers the host and any one-word subdomain.
        lfsCommandsMap.put("https?://(\\w+.)?zippyshare.com/",
                "fetch via customhandler 'zippyshare' keepLinksReferralHistory;");

        // The rewrite takes group 1, the word between '/file/' and the next '/', and the inner
        // braces read the 'url' key of the JSON result.
        lfsCommandsMap
                .put("https?://(www.)?k2s.cc/",
                        "@label:[id=1, label='main page', urlregex=#/file/#] fetch rewrite url #/file/(\\w+)/# "
                                + "as 'https://k2s.cc/file/getPreview?id='$1 indirectly { fetch jsonlinks at ($data -> url)} keepLinksReferralHistory;");

        // The dot before '\w+' is bare here, so it accepts any character, followed by a one-word
        // ending.
        lfsCommandsMap.put("https?://rapidvideo.zmovies.\\w+/", "goto 'iframe' fetch first 1 .attribute_src programmatically keepLinksReferralHistory;");

        // Label 3's '/\d+-\d+' needs two numbers joined by a hyphen, such as '/12-3'. Label 1's
        // lookahead fails wherever '-episode' follows, so episode urls match only label 2's
        // urlregex.
        lfsCommandsMap
                .put("https?://(www.)?(gooddrama|dramago).\\w+/", "@label:[id=1, label = \"drama page\", urlregex=#-drama/(.(?!-episode))+$#] "
                        + "goto '#videos' fetch all indirectly nextpage location '.pagination' button_href {via labelid 2}; "
                        + " or @label:[id=2, label = \"Episode page/Movie page\", urlregex=#-episode-\\d+|-movie/#] goto '#streams .vmargin .part_list' "
                        + "fetch all indirectly {via labelid 3}; "
                        + " or @label:[id=3, label = \"Episode part-video page\", urlregex=#/\\d+-\\d+#] goto '#streams .vmargin' "
                        + "fetch first 1 iframe_src programmatically only links matching #easyvideo# "
                        + " else goto '#streams .vmargin' "
                        + "fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# customname pagetitle workout extension "
                        + "{  goto 'script' fetch first 1 textlinks only links matching #\\.googleusercontent|/redirector.goog#\n"
                        + "} keepLinksReferralHistory;");

        // Label 2 inlines label 3's body of the entry above inside braces, and neither label has a
        // urlregex.
        lfsCommandsMap
                .put("https?://(www.)?dramagalaxy.tv/", "@label:[id=1, label = \"drama page\"] "
                        + "goto '#videos' fetch all indirectly nextpage location '.pagination' button_href {via labelid 2}; "
                        + " or @label:[id=2, label = \"Episode page/Movie page\"] goto '#streams .vmargin .part_list' "
                        + "fetch all indirectly { goto '#streams .vmargin' "
                        + "fetch first 1 iframe_src programmatically only links matching #easyvideo# "
                        + " else goto '#streams .vmargin' "
                        + "fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# customname pagetitle workout extension "
                        + "{  goto 'script' fetch first 1 textlinks only links matching #\\.googleusercontent|/redirector.goog#\n"
                        + "}} keepLinksReferralHistory;");
        // The customsubfolder and the customname both read the page's h1 text through '$htmlval'.
        lfsCommandsMap.put("https?://(www.)?yodrama.com/",
                "@label:[id=1, label = \"drama page\", urlregex=#\\.\\w+/(.(?!-episode))+$#] goto '#episode-list' fetch all indirectly customsubfolder $htmlval: 'h1' .textval {via labelid 2}; "
                        + "or @label:[id=2, label = \"Episode page\", urlregex=#-episode-\\d+#] goto '#download-link' fetch 1 yielding a_href programmatically customname $htmlval: 'h1' .textval workout extension keepLinksReferralHistory;");
        // The api call's two parameters are both read through '$htmlval' from attributes of the
        // same element.
        lfsCommandsMap.put("https?://(www.)?ondramanice.tv/",
                "@label:[id=1, label = \"drama page\", urlregex=#/drama/#] make api call to \"https://ondramanice.tv/load-episode.html\" with ['id'= $htmlval:'#view_more_episodes' .attribute_rel, 'str' = $htmlval:'#view_more_episodes' .attribute_str-alias] via GET customsubfolder pagetitle {goto '.list_episode' fetch all a_href indirectly{via labelid 2}}; "
                        + "or @label:[id=2, label = \"Episode page\", urlregex=#/watch-#] goto 'iframe' fetch all .attribute_src programmatically customname pagetitle workout extension keepLinksReferralHistory;");
        // One custom handler covers the whole site.
        lfsCommandsMap.put("https?://(www.)?streamango.com/",
                "fetch via customhandler 'streamango' keepLinksReferralHistory;");

        lfsCommandsMap.put("http://127.0.0.1:8084/",
                "fetch all a_href;");
        // Same key as the entry just above, so this command replaces it.
        lfsCommandsMap.put("http://127.0.0.1:8084/",
                "fetch all a_href indirectly only links matching #\\.json# {fetch jsonlinks at ($data-> abs progressive[]->url) };");

        // The key has no optional parts, so findCommand's exact lookup hits it whenever the url
        // string equals it character for character.
        lfsCommandsMap.put("https://freegeoip.net/", "fetch all a_href;");

    }

    /**
     * Reduces the url with HttpUtils.getBaseUrl, then searches the custom map before the built-in
     * one. A custom command wins even if a built-in key also fits. Returns null when neither map
     * yields a command.
     */
    @Override
    public String transform(String url) {
        // The url is reassigned, so every later lookup, the regex fallback included, sees only
        // this reduced form.
        url = HttpUtils.getBaseUrl(url);
        String command = findCommand(url, customLFSCommandsMap);
        if (command == null)
            command = findCommand(url, lfsCommandsMap);
        return command;
    }

    protected String findCommand(String url, Map<String, String> commandsMap) {
        String command = commandsMap.get(url);
        if (command == null) {
            String strippedSubdomainUrl = HttpUtils.stripSubdomain(url);
            // A null result skips this lookup instead of querying the map with null.
            if (strippedSubdomainUrl != null) {
                command = commandsMap.get(strippedSubdomainUrl);
            }
            if (command == null) {
                // Reuses strippedSubdomainUrl for the normalized form, since the stripped value is
                // no longer needed once its lookup has missed.
                strippedSubdomainUrl = HttpUtils.normalizeDomain(url);
                if (strippedSubdomainUrl != null) {
                    command = commandsMap.get(strippedSubdomainUrl);
                }
                if (command == null) {
                    String addSubdomainUrl = !url.contains("://www.") ? url.replace("://", "://www.") : null;
                    if (addSubdomainUrl != null)
                        command = commandsMap.get(addSubdomainUrl);
                }
            }
        }
        // The regex pass searches the url as passed in, not the stripped, normalized or www forms
        // tried above.
        if (command == null && isSiteMatchingViaRegex()) {
            command = findRegexCommand(url, commandsMap);
        }
        return command;
    }

    // The last key (in map iteration order) whose pattern matches the url wins
    protected String findRegexCommand(String url, Map<String, String> commandsMap) {
        // Compiles every key again on each call and checks it against the url. Because the map is
        // a HashMap, the iteration order is not the order of the puts, so when two keys both
        // match, reordering the puts cannot choose the winner. A key with invalid regex syntax
        // makes Pattern.compile throw PatternSyntaxException, which propagates out of transform.
        Set<String> keys = commandsMap.keySet();
        String regexKey = null;
        for (String key : keys) {
            Pattern pattern = Pattern.compile(key);
            Matcher matcher = pattern.matcher(url);
            // find() needs the pattern only somewhere in the url, not across all of it, so extra
            // text before or after the matched part doesn't stop a hit.
            if (matcher.find()) {
                regexKey = key;
            }
        }
        // regexKey stays null when no pattern is found, so the result is null rather than any
        // fallback command.
        if (regexKey != null) {
            return commandsMap.get(regexKey);
        }
        return null;
    }

    /**
     * Adds or replaces one custom entry and leaves the built-in map untouched. The key serves both
     * as an exact string and, in the regex fallback, as a pattern. Regex metacharacters in it
     * count in that pass; for example, each '.' matches any character.
     */
    public void addCustomCommand(String url, String command) {
        customLFSCommandsMap.put(url, command);
    }

    /**
     * Empties only the custom map. Built-in commands stay, so transform then falls back to them
     * alone.
     */
    public void clearCustomCommands() {
        customLFSCommandsMap.clear();
    }

    /**
     * Delegates to the static ScriptQueryEngine.isSupportedSite and reads neither map of this
     * instance. Custom or replaced commands therefore don't change its answer.
     */
    public boolean isSupportedSite(String url) {
        return ScriptQueryEngine.isSupportedSite(url);
    }

    public boolean isSiteMatchingViaRegex() {
        return siteMatchingViaRegex;
    }

    /**
     * The Boolean parameter is unboxed on assignment, so passing null throws NullPointerException.
     * Setting false makes findCommand rely on the exact-string lookups only.
     */
    public void setEnableSiteMatchingViaRegex(Boolean siteMatchingViaRegex) {
        this.siteMatchingViaRegex = siteMatchingViaRegex;
    }

}
