package org.talnovik.wfdownloader.linksfetcher.builder;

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
 * Keeps link-fetch command strings related to particular 
 * web-sites. Contains some pre-defined commands for some popular web-sites by default.
 */
public class LinkFetchCommands implements CommandSource {
      
   
    /**
     * Built-in commands keyed by a literal base URL or by a regex over one; consulted only after
     * customLFSCommandsMap has returned nothing. loadCommands replaces it wholesale and never
     * merges into it.
     */
    protected Map<String, String> lfsCommandsMap;
    /**
     * User-defined commands, searched before lfsCommandsMap, so an entry here wins for a site both
     * maps cover. Starts empty unless the constructor is given a map, and never receives the
     * hard-coded defaults.
     */
    protected Map<String, String> customLFSCommandsMap;

    /**
     * When true, lookupCommand falls back to matchByRegex after every literal lookup has failed.
     * It starts true, so keys written as regexes, such as those beginning 'https?://', are
     * reachable without any setup.
     */
    private boolean enableSiteMatchingViaRegex = true;
    
    /**
     * Both maps are null here, so the built-in map is empty at the check and gets the hard-coded
     * defaults, while the custom map stays empty.
     */
    public LinkFetchCommands() {
        this(null, null);
    }
    
    /**
     * Copies the entries of the given maps into fresh HashMaps rather than keeping the caller's
     * objects, so later changes to those maps do not reach this instance. Defaults are added only
     * when the built-in map is still empty after copying. A null or empty commands map therefore
     * yields the defaults, while a non-empty one is used alone with nothing merged in. The custom
     * map never influences that choice.
     */
    public LinkFetchCommands(Map<String, String> commands, Map<String, String> cstomcommands) {
        lfsCommandsMap = new HashMap<String, String>();
        customLFSCommandsMap = new HashMap<String, String>();
        if (commands != null) {
            lfsCommandsMap.putAll(commands);
        }
        if (cstomcommands != null) {
            customLFSCommandsMap.putAll(cstomcommands);
        }
        // Checked after both copies, so an explicitly empty commands map behaves exactly like null
        // and triggers the defaults.
        if (lfsCommandsMap.isEmpty()) {
            populateDefaultCommands();
        }
    }
    
    /**
     * Replaces the entire built-in map with the config's entries. Keys missing from the config are
     * dropped, and the defaults are not restored even if the config is empty. With a null config
     * the clear has already run when the call on asMap fails, leaving the map empty.
     */
    public void loadCommands(LfsConfig lfsConfig) {
        lfsCommandsMap.clear();
        lfsCommandsMap.putAll(lfsConfig.asMap());
    }
    
    /**
     * Same replacement as loadCommands but for the custom map; an empty config leaves no custom
     * commands, so every lookup falls through to the built-in map.
     */
    public void loadCustomCommands(LfsConfig lfsConfig) {
        customLFSCommandsMap.clear();
        customLFSCommandsMap.putAll(lfsConfig.asMap());
    }
    
    /**
     * The file is read and parsed into an LfsConfig before anything is cleared. An IOException,
     * JAXBException or XMLStreamException therefore leaves the current built-in commands
     * untouched, and only a successful load replaces them.
     */
    public void loadCommandsFromFile(File file) throws IOException, JAXBException, XMLStreamException {
        LfsConfig lfsConfig = LfsConfig.load(file);
        lfsCommandsMap.clear();
        loadCommands(lfsConfig);
    }
    
    /**
     * Parses the file first, like loadCommandsFromFile, so a failed read keeps the existing custom
     * commands; a successful one replaces them completely.
     */
    public void loadCustomCommandsFromFile(File file) throws IOException, JAXBException, XMLStreamException {
        LfsConfig lfsConfig = LfsConfig.load(file);
        customLFSCommandsMap.clear();
        loadCustomCommands(lfsConfig);
    }
    
    /**
     * Wraps the current built-in map in a fresh LfsConfig and writes it as XML. The map itself is
     * not changed, and whatever it holds is written, including the hard-coded defaults if they
     * were never replaced.
     */
    public void saveCommands(File file) throws IOException, JAXBException {
        LfsConfig lfsConfig = new LfsConfig();
        lfsConfig.addCommands(lfsCommandsMap, true);
        LfsConfig.writeXml(lfsConfig, file);
    }
    
    /**
     * Same content as saveCommands, but written through LfsConfig.writeText instead of XML, so
     * this method has no JAXB exception to declare.
     */
    public void saveCommandsAsText(File file) throws IOException {
        LfsConfig lfsConfig = new LfsConfig();
        lfsConfig.addCommands(lfsCommandsMap, true);
        LfsConfig.writeText(lfsConfig, file);
    }
    
    /**
     * Writes only the custom map as XML; built-in commands are not included, so loading this file
     * later with loadCustomCommandsFromFile restores exactly the custom set.
     */
    public void saveCustomCommands(File file) throws IOException, JAXBException {
        LfsConfig lfsConfig = new LfsConfig();
        lfsConfig.addCommands(customLFSCommandsMap, true);
        LfsConfig.writeXml(lfsConfig, file);
    }

    /**
     * Text counterpart of saveCustomCommands, covering only the custom map.
     */
    public void saveCustomCommandsAsText(File file) throws IOException {
        LfsConfig lfsConfig = new LfsConfig();
        lfsConfig.addCommands(customLFSCommandsMap, true);
        LfsConfig.writeText(lfsConfig, file);
    }

    /**
     * Fills the built-in map with hard-coded site commands. Each key is either a literal base URL
     * or a regular expression over one. Literal keys can be found by the exact and variant lookups
     * in lookupCommand, while keys containing regex syntax are reachable only through
     * matchByRegex. Because every key is also tried as a regex, a bare dot in a literal key
     * matches any character at that spot. Put order matters only for a repeated key; matchByRegex
     * walks the HashMap in its own iteration order, not in this order.
     */
    private void populateDefaultCommands() {
        // The next line puts the same key again, and Map.put keeps only the later value, so
        // lookups for this key return the command on the next line, not this one.
        lfsCommandsMap.put("http://kat.cr/", "goto [1:<html> -> 1:<body> -> 1:<div> -> 1:<div> -> 5:<div> -> 1:<table> -> 1:<tbody> -> 1:<tr> -> 1:<td> -> 7:<div> -> 1:<div> -> 1:<table> -> 1:<tbody>] fetch all a_href only links matching #.torrent#;");
        lfsCommandsMap.put("http://kat.cr/", "goto [1:<html> -> 1:<body> -> 1:<div> -> 1:<div> -> 5:<div> -> 1:<table> -> 1:<tbody> -> 1:<tr> -> 1:<td> -> 7:<div> -> 1:<div> -> 5:<div> -> 1:<div>] fetch all a_href only links matching #.torrent#;");
        lfsCommandsMap.put("http://www.4shared.com/", "goto [absolute 1:<html>] fetch from 7 next 1 input_value;");
        lfsCommandsMap.put("http://tinypic.com/", "goto [1:<html> -> 1:<body> -> 4:<div> -> 1:<div> -> 1:<div> -> 2:<div> -> 2:<div> -> 1:<div class=\"browse\"> -> 1:<ul> -> all:<li>] fetch all img_src keepLinksReferralHistory;");
        // The first key written as a regex: 's?' accepts both http and https. Since a base URL
        // never contains the text 'https?', the exact and variant lookups never hit this key, and
        // only matchByRegex can select it.
        lfsCommandsMap.put("https?://www.pinterest.com/", "goto 'script' fetch all textlinks in pattern #\"orig\":\\s*\\{\"url\":\\s*\"http.*?\"#;");
        lfsCommandsMap.put("https?://www.flickr.com/", "@label: [id=1, label=\"gallery page\", urlregex=#/albums/|\\.\\w+/photos/.+?/sets/\\d+#] goto 'script' fetch all textlinks in pattern #\"o\":.+?\"url\":\"(?<val>.+?)\",\"key\":\"o\"# nextpage location '.pagination-view a' followNextPagesOfNextPages;");
        lfsCommandsMap.put("https?://imgur.com/", "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] goto '.post-image' fetch all img_src, source_src;");
        // The key's optional group '(\\w+?\\.)?' lets one regex accept the host with or without a
        // leading subdomain label. The value is two concatenated literals, and the leading space
        // of the second keeps its text apart from the semicolon that ends the first.
        lfsCommandsMap.put("https?://(\\w+?\\.)?deviantart.com/", "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] goto 'a.torpedo-thumb-link' fetch all .attribute_href indirectly {via labelid 2}; " +
                " or @label: [id=2, label=\"picture page\", urlregex=#\\w+/art/#] goto '.dev-content-full' fetch all .attribute_src;");
        lfsCommandsMap.put("https?://(www.)?instagram.com/", "@label: [id=1, label=\"view page\", urlregex=#/p/#] goto 'script' fetch all textlinks in pattern #\"video_url\":\\s*\"http.+?\"# else " +
                "goto 'script' fetch all textlinks in pattern #\"display_url\":\\s*\"http.+?\"#; ");
        lfsCommandsMap.put("https?://(www.)?metacafe.com/", "@label: [id=1, label=\"image gallery\", urlregex=#/galleries/#] goto '.mc-gallery-view-image img' " +
                "fetch all .attribute_src nextpage location '.mc-gallery-view-image' followNextPagesOfNextPages;");
        lfsCommandsMap.put("http://all-free-download.com/", "@label: [id=1, label=\"wallpaper download page\"] goto [absolute 1:<table width=\"100%\">] fetch all links; " +
                " or @label: [id=2, label=\"wallpaper search page\"] goto [abs 1:<div class=\"imgcontainer\"> -> all:<div> -> 1:<a>] fetch all .attribute_href indirectly nextpage location [absolute 1:<ul class=\"pagination pagination-lg\">] {via labelid 1};");
        lfsCommandsMap.put("http://www.hdwallpapers.in/", "@label: [id=1, label=\"all resolutions\"] goto '.wallpaper-resolutions' fetch all links; " +
                " or @label: [id=2, label=\"original resolution only\"] goto '.wallpaper-resolutions a:last-of-type' fetch all .attribute_href; " +
                " or @label: [id=3, label=\"category/search page\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 2}; " +
                "or @label: [id=4, label=\"category/search page all resolutions\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        lfsCommandsMap.put("http://wallpaperswide.com/", "@label: [id=1, label=\"all resolutions\"] goto '.wallpaper-resolutions' fetch all links; " +
                " or @label: [id=3, label=\"category/search page\"] goto '.wall' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        lfsCommandsMap.put("http://www.thepaperwall.com/", "@label: [id=1, label=\"wallpaper preview page\"] goto 'img.wall_img' fetch all .attribute_src; " + 
                " or @label: [id=2, label=\"category/search page\"] goto 'div.cat_thumbs_container' fetch all indirectly nextpage location '.pagination' {via labelid 1};");
        // The second literal is appended right after the semicolon with no space, so the stored
        // command contains the text '};@props[' as one run.
        lfsCommandsMap.put("http://www.zedge.net/", "@label: [id=1, label=\"wallpaper page\"] goto '.actionbar' fetch first 1 indirectly {goto 'a.downtemp' fetch all .attribute_href using connectionPropsID 1};" +
                "@props[#id: 1 (@hotlinkAware)]");
        lfsCommandsMap.put("http://(www.)?mangago.me/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<table id=\"chapter_table\">] fetch all a_href indirectly {via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<div class=\"btn-group\"> -> 1:<ul>] fetch all indirectly {goto [absolute 1:<a id=\"pic_container\">] fetch first 1 img_src};");
        lfsCommandsMap.put("http://www.mangahere.co/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<div class=\"detail_list\"> -> 1:<ul> ] fetch all a_href indirectly {via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<select class=\"wid60\">] fetch all option_value indirectly {goto 'img#image' fetch first 1 .attribute_src};");
        lfsCommandsMap.put("http://www.mangareader.net/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<table id=\"listing\">] fetch all indirectly {goto [absolute 1:<select id=\"pageMenu\">] fetch all option_value indirectly {goto [absolute 1:<div id=\"imgholder\">] fetch first 1 img_src}}; " +
                " or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<select id=\"pageMenu\">] fetch all option_value indirectly {goto [absolute 1:<div id=\"imgholder\">] fetch first 1 img_src};");
        lfsCommandsMap.put("http://www.mangatown.com/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<ul class=\"chapter_list\">] fetch all a_href indirectly { via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<div class=\"page_select\"> -> 1:<select>] fetch all option_value indirectly {goto [absolute 1:<div id=\"viewer\" class=\"read_img\">] fetch first 1 img_src};");
        lfsCommandsMap.put("http://mangapark.me/", "@label: [id=1, label=\"manga chapters listing\"] goto [abs 1:<div class=\"stream\"> -> all:<div> -> abs all:<ul class=\"chapter\"> -> all:<li>] " +
                "fetch first 1 a_href indirectly {via labelid 2}; or @label: [id=2, label=\"manga chapter download\"] goto '.info > div:nth-child(2) > p:nth-child(2)' fetch all indirectly {goto 'img#img-1' fetch first 1 .attribute_src};");
        lfsCommandsMap.put("http://kissmanga.com/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<table class=\"listing\">] fetch all indirectly { goto [absolute 7:<script>] fetch all textlinks}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 7:<script>] fetch all textlinks;");
        lfsCommandsMap.put("http://www.goodmanga.net/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<div id=\"chapters\">] fetch all indirectly nextpage location [absolute 1:<ul class=\"pagination\">] button_href {via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<div id=\"asset_2\">] fetch all option_value indirectly {goto [absolute 1:<div id=\"manga_viewer\">] fetch first 1 img_src};");
        lfsCommandsMap.put("http://www.mangabb.eu/", "@label: [id=1, label=\"manga chapters listing\"] goto [absolute 1:<div id=\"chapters\">] fetch all indirectly nextpage location [absolute 1:<ul class=\"pagination\">] button_href {via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto [absolute 1:<div id=\"asset_2\">] fetch all option_value indirectly {goto [absolute 1:<div id=\"manga_viewer\">] fetch first 1 img_src};");
        lfsCommandsMap.put("http://mangafox.me/", "@label: [id=1, label=\"manga chapters listing\"] goto 'ul h4 a, ul h3 a' fetch all .attribute_href indirectly {via labelid 2}; " +
                "or @label: [id=2, label=\"manga chapter download\"] goto '.read_img' fetch all img_src nextpage location 'div.r' followNextPagesOfNextPages else goto 'div.r' fetch all indirectly nextpage " +
                "location 'div.r' followNextPagesOfNextPages {goto '.read_img' fetch all img_src};");
        // The '\n' escapes put real newline characters into the stored command. In the key, '\\.'
        // becomes a regex '\.' that matches only a literal dot, unlike the bare dots in many other
        // keys that match any character.
        lfsCommandsMap.put("http://(www\\.)?(anime44|animenova|animeplus|animewow|animetoon)\\.\\w+/", "@label:[id=1, label = \"p1\" ] goto [absolute 1:<div id=\"videos\">] fetch all indirectly {via labelid 2} keepLinksReferralHistory;" +
                "or @label:[id=2, label = \"p2\" ] goto [absolute 1:<div id=\"streams\"> -> all:<div class=\"vmargin\">] fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n" +
                " goto 'script' fetch all textlinks only links matching #/gateway.play#\n}  else goto [absolute 1:<div id=\"streams\"> -> all:<div class=\"vmargin\">] fetch first 1 iframe_src indirectly " +
                "remove links matching #/yucache.net/# customname pagetitle workout extension {\n goto 'script' fetch first 1 textlinks only links matching #\\.googleusercontent|/redirector.goog#\n} keepLinksReferralHistory;");        
        // The alternation group lets one key cover several host names. The dots inside it are
        // unescaped, so as a regex each of them matches any single character.
        lfsCommandsMap.put("http://(www.)?(goodanime.co|videozoo.me|videowing.me)/", "goto '.postlist' fetch all indirectly {\ngoto '.postcontent > p' fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n" +
                "                goto 'script' fetch all textlinks only links matching #/gateway.play#}\n}" +
                "keepLinksReferralHistory; or goto '.postcontent > p' fetch first 1 iframe_src indirectly remove links matching #/yucache.net/# {\n" +
      			" goto 'script' fetch all textlinks only links matching #/gateway.play#\n} keepLinksReferralHistory; or goto [absolute all:<script>] fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.soul-anime.org/", "@label: [id=1, label=\"anime view page\", urlregex=#/anime/#] goto [absolute 1:<div id=\"ep\">] fetch all indirectly{via labelid 2}; " +
                " or @label: [id=2, label=\"episode view page\", urlregex=#/view/#] goto [absolute 1:<div id=\"vid\">] fetch first 1 iframe_src indirectly { goto [absolute 3:<script>] fetch first 1 textlinks remove links matching #\\.(jpg|png|bmp)#};");
        lfsCommandsMap.put("http://www.animehere.com/", "@label: [id=1, label=\"anime view page\", urlregex=#\\.com/anime/[\\w._-]+\\.html#] goto [absolute 1:<table>] fetch all indirectly{via labelid 2}; " +
                " or @label: [id=2, label=\"episode view page\", urlregex=#\\.com/[\\w._-]+\\.html#] goto [absolute 1:<section class=\"p-area\">] fetch all iframe_src indirectly { goto [absolute 3:<script>] fetch first 2 textlinks remove links matching #\\.(jpg|png|bmp)#};");
        lfsCommandsMap.put("http://www.anime1.com/", "@label: [id=1, label=\"anime view page\", urlregex=#\\.com/watch/[\\w._-]+$#] goto '.anime-list' fetch all indirectly{via labelid 3}; " +
                " and @label: [id=2, label=\"anime view page\", urlregex=#\\.com/watch/[\\w._-]+$#] goto '.anime-list' fetch all indirectly{via labelid 4}; " +
                " or @label: [id=3, label=\"episode view page\", urlregex=#\\.com/watch/[\\w._-]+/episode[\\w._-]+#] goto [absolute all:<script>]" +
                " fetch first 1 textlinks in pattern #file:\\s*(\"|')http.*?(\"|'),#; or @label: [id=4, label=\"episode view page\", urlregex=#\\.com/watch/[\\w._-]+/episode[\\w._-]+#] goto '#Movie' " +
                "fetch all iframe_src indirectly { goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*(\"|')http.*?(\"|'),#};");
        // The optional group '(w+\\d+\\.)?' accepts one or more 'w' letters followed by digits and
        // a dot before the host, so this one regex key also covers numbered prefixes of that kind.
        lfsCommandsMap.put("https?://(w+\\d+\\.)?gogoanime.\\w+/", "@label: [id=1, label=\"anime view page\", urlregex=#\\.(io|tv)/category/[\\w._-]+#] make api call to \"http://gogoanime.io/load-list-episode\" " +
                "with parameters[\"ep_start\" = \"1\", \"ep_end\" = \"5000\", \"id\"= $htmlval:'input#movie_id' .attribute_value] via GET {fetch all indirectly {via labelid 2}} cloudflareProtected; " +
                " or @label: [id=2, label=\"anime episode page\", urlregex=#\\.(io|tv)/[\\w._-]+$#] goto '.anime_muti_link' fetch 1 yielding a_data-video programmatically customname pagetitle workout extension;");
        lfsCommandsMap.put("http://watchanimeonline.one/", "@label: [id=1, label=\"anime view page\", urlregex=#/anime-detail/#] goto 'div#tab_more_episode div.span12' fetch all " +
                "indirectly {via labelid 2}; " +
                " or @label: [id=2, label=\"anime episode page\", urlregex=#/watch-episode/#] goto 'div#servermobile' fetch first 1 iframe_src indirectly customname pagetitle workout extension{   " +
                " goto 'video#anime_player' fetch first 1 source_src}else goto 'div#server2 script' fetch first 1 textlinks in pattern #src=\"http.*?\"# indirectly customname pagetitle workout extension {" +
                "    goto 'script' fetch first 1 textlinks in pattern #'file'\\s*:\\s*'http.*?'#}else goto 'div#server3' fetch first 1 iframe_src indirectly customname pagetitle workout extension {" +
                "    goto 'script' fetch first 1 textlinks in pattern #file:\\s*'http.*?'#};");
        lfsCommandsMap.put("http://animeonline.(co|one)/", "@label: [id=1, label=\"anime view page\", urlregex=#/anime-list/#] goto '.list-episode' fetch all indirectly {via labelid 2}; " +
                " or @label: [id=2, label=\"anime episode page\", urlregex=#http(.(?!/anime-list/))+$#] goto 'div#ourserver' fetch 1 yielding iframe_src programmatically customname pagetitle workout extension else " +
                "goto 'div#server1 script', 'div#server2 script', 'div#server3 script' fetch 1 yielding textlinks in pattern #src=\"http.*?\"# programmatically customname pagetitle workout extension;");
        lfsCommandsMap.put("http://www.animejolt.org/", "@label: [id=1, label=\"anime view page\", urlregex=#/series/#] goto '.newmanga li' fetch all " +
                "indirectly{via labelid 2}; " +
                " or @label: [id=2, label=\"episode view page\", urlregex=#-episode-\\d+#] goto '.tab-content' fetch all iframe_src indirectly { goto 'script' fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#};");
        lfsCommandsMap.put("http://(www\\.|m\\.)?anilinkz.\\w+/", "@label: [id=1, label=\"anime view page\", urlregex=#/series/#] goto '#serieslist' fetch all indirectly remove links matching #/series/# nextpage via customhandler 'anilinkz' {via labelid 2}" +
                "keepLinksReferralHistory;  or @label: [id=2, label=\"episode view page\", urlregex=#\\.\\w+?/(.(?!eries/))+$#] fetch 15 yielding via customhandler 'anilinkz' programmatically customname pagetitle workout extension " +
                "else goto '#sources' fetch first 1 yielding a_href indirectly { fetch via customhandler 'anilinkz' programmatically customname pagetitle workout extension}keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.ryuanime.com/", "@label: [id=1, label=\"anime view page\", urlregex=#/anime-info/#] goto '#anime-episode-list-sub, #anime-episode-list-dub' fetch all indirectly {via labelid 2}; " +
                "or @label: [id=3, label=\"episode view page\", urlregex=#/watch/anime/#] goto '.post > iframe' fetch all .attribute_src programmatically customname pagetitle extension \".mp4\" keepLinksReferralHistory;" +
                " or @label: [id=2, label=\"episode view page\", urlregex=#/watch/anime/#] goto 'div.alt-mirrors' fetch first 1 yielding a_href indirectly {via labelid 3};");
        lfsCommandsMap.put("http://www.animeultima.io/", "@label: [id=1, label=\"anime view page\", urlregex=#/watch/#] goto '.td-lang-subbed, .td-lang-dubbed a' fetch all indirectly {via labelid 2}; " +
        		"or @label: [id=3, label=\"episode view page\", urlregex=#animeultima\\.\\w+/(.(?!w?atch))+#] goto '#embed_holder iframe' fetch all .attribute_src programmatically customname pagetitle extension workout keepLinksReferralHistory; " +
        		"or @label: [id=2, label=\"episode view page\", urlregex=#animeultima\\.\\w+/(.(?!w?atch))+#] goto '#embed_holder iframe' fetch all .attribute_src programmatically customname pagetitle extension workout " +
        		" else goto '#related-videos .thumb' fetch first 1 yielding a_href indirectly {via labelid 3} keepLinksReferralHistory;");
        lfsCommandsMap.put("http://(www\\.)?chia-anime.(tv|com)/", "@label: [id=1, label=\"anime view page\", urlregex=#/episode/#] goto '.box2 a[itemprop]' fetch all .attribute_href indirectly {via labelid 2}" +
                "; or @label: [id=2, label=\"episode view page\", urlregex=#anime\\.\\w+/(.(?!e?pisode))+#] goto '#more-nav a#download' fetch all .attribute_href programmatically customname pagetitle extension workout keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www\\.)?masterani.me/", "@label: [id=1, label=\"anime view page\", urlregex=#/info/#] fetch via customhandler 'masterani.me' indirectly {via labelid 2}; or" +
                " @label: [id=2, label=\"episode view page\", urlregex=#/watch/#] goto 'script' fetch all textlinks in pattern #\"src\"\\s*:\\s*\"http.*?\"# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://download.animepremium.tv/", "goto '.bttn.green' fetch first 1 .attribute_href keepLinksReferralHistory;");
        // The '\t' escape stores a tab character inside the props section of this command.
        lfsCommandsMap.put("http://www.posttestserver.com/", "open page using connectionPropsId 1 goto[absolute 1:<body>] fetch all textlinks;" +
                "@props[#id:1(\t@requestMethod: POST)]");
        lfsCommandsMap.put("http://myimg.club/", "goto [absolute 1:<form>] submit htmlform {goto [absolute 1:<img class=\"pic\">] fetch all .attribute_src};");
        lfsCommandsMap.put("http://www.imagebam.com/", "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] goto [absolute 1:<div style=\"text-align:center;\">] fetch all indirectly {via labelid 2}; " +
                "or @label: [id=2, label=\"picture view page\", urlregex=#/image/#] goto [absolute 1:<div class=\"image-container\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://imageupper.com/", "goto [absolute 1:<td class=\"sm\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://imagevenue.com/", "goto [absolute 1:<td align=\"center\" valign=\"top\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://imgbox.com/", "goto [absolute 1:<div class=\"image-container\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://pimpandhost.com/", "goto [absolute 1:<div id=\"imgholder\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://photobucket.com/", "goto 'script' fetch all textlinks in pattern #\"fullsizeUrl\"\\s*:\\s*\"http.*?\"# using connectionPropsID 1; @props[#id:1(\t@headerField: \"Referer\"= \"http://photobucket.com/\")]");
        lfsCommandsMap.put("http://vk.com/", "@label: [id=1, label=\"gallery page\"] goto [absolute all:<div class=\"photo_row\">] fetch all indirectly {via labelid 3};" +
                "or @label: [id=2, label=\"video page\"] goto [absolute all:<script>] fetch all textlinks only links matching #\\.(mp4|flv|avi)#; or " +
                "@label: [id=3, label=\"picture page\"]goto [absolute 9 - 10:<script>] fetch all textlinks only links matching #\\.(jpg|png)$#;");
        lfsCommandsMap.put("http://banzaj.pl/", "@label: [id=1, label=\"picture gallery page\", urlregex=#\\.pl/[\\w._-]+\\.html#] goto [absolute all:<div class=\"gal_list_block\">], [absolute all:<div class=\"gal_foto\">] , " +
                "[absolute 1:<td class=\"row1 prawa\">] fetch first 1 a_href indirectly {via labelid 2}; or @label: [id=3, label=\"forum gallery page\", urlregex=#\\.pl/[\\w._-]+\\.html#] goto [absolute 1:<table class=\"topic\"> -> all:<a target=\"_blank\">] fetch all .attribute_href nextpage location [absolute 1:<table class=\"head1_bot genmed\"> -> 2:<td>]; " +
                "or @label: [id=2, label=\"picture view page\", urlregex=#/galeria/#] goto [absolute 1:<div class=\"pv2_pic\">] fetch first 1 img_src;");
        lfsCommandsMap.put("http://www.allitebooks.com/", "@label: [id=1, label=\"ebook search page\", urlregex=#\\.\\w+/\\?s=#] goto [absolute 1:<main id=\"main-content\"> -> all:<article>] fetch first 1 indirectly nextpage location [absolute 1:<div class=\"pagination clearfix\">] " +
                "{via labelid 2}; " +
                "or @label: [id=2, label=\"ebook download page\", urlregex=#\\.\\w+/\\w+#] goto [absolute 1:<span class=\"download-links\">] fetch all a_href;");
        lfsCommandsMap.put("http://it-ebooks.info/", "fetch all a_href using connectionPropsID 1 only links matching #/filepi\\.com/#;" +
                "@props[#id:1(\t@headerField: \"Referer\"= \"http://it-ebooks.info/\")]");
        lfsCommandsMap.put("https?://www.slideshare.net/", "goto [absolute 1:<div class=\"slide_container\"> -> all:<img>] fetch all .attribute_data-full;");
        lfsCommandsMap.put("http://(www\\.)?(fztvseries.mobi|tvseries.in|mobiletvshows.net)/", "@label:[id=1, label=\"Series Home Page (all seasons)\", urlregex=#\\..*?/subfolder#] goto 'div[itemprop=\"containsSeason\"]' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Season page\", urlregex=#\\..*?/files#] goto '.filesboxul' fetch all indirectly only links matching #/episode.php# {via labelid 3}; " +
                " or @label:[id=3, label=\"Episode info page\", urlregex=#\\..*?/episode.php#] fetch all indirectly only links matching #/download.php# {via labelid 4}; " +
                " or @label:[id=4, label=\"Episode download page\", urlregex=#\\..*?/download.php#] goto [abs 1:<div class=\"filedownload\"> -> 1:<p>] fetch first 1 a_href only links matching #fztveries|tvseries|mobiletvshows#;");
        lfsCommandsMap.put("http://waptvseries.net/", "goto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\ngoto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\n" +
                "goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href}}; " +
                "or goto [1:<html> -> 1:<body> -> 8:<div>] fetch all indirectly {\n" +
                "goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href}; " +
                "or goto [absolute 1:<div class=\"dot\">] fetch first 1 a_href;");
        lfsCommandsMap.put("http://(www.)?(o2tvseries|tvshows4mobile)\\.com/", "goto [absolute 1:<div class=\"data_list\">] fetch all indirectly {\n" +
                " goto [absolute 1:<div class=\"data_list\">] fetch all indirectly nextpage location \n [absolute 1:<div class=\"pagination\">]  {\n" +
                " goto [absolute 1:<div class=\"data\">] fetch first 1 a_href\n}\n}; or " +
                " goto [absolute 1:<div class=\"data_list\">] fetch all indirectly nextpage location \n [absolute 1:<div class=\"pagination\">]  {\n" +
                " goto [absolute 1:<div class=\"data\">] fetch first 1 a_href\n}; or " +
                " goto [absolute 1:<div class=\"data\">] fetch first 1 a_href;");
        lfsCommandsMap.put("https?://(www.)?hd(cinema|cine|shows)\\.in/", "@label:[id=1, label=\"season page\", urlregex=#/movie/#] goto '.catList' fetch all a_href indirectly {via labelid 2}; " +
        	    " or @label:[id=2, label=\"download info page\", urlregex=#/dwload.php#] goto '.catList' fetch first 1 a_href indirectly {via labelid 3}; " +
        	    "or @label:[id=3, label=\"download page\", urlregex=#/download.php#] goto '.catList' fetch first 1 a_href;");
        lfsCommandsMap.put("https?://(www.)?(project-free-tv.eu|myprojectfreetv.net)/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/(.(?!-season-\\d+))+$#] goto '.cat-item a' fetch first 1 .attribute_href indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|(.(?!episode-\\d+))+)#] goto '.mark-links' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto '#mybox' fetch 1 yielding a_href indirectly only links matching #/watch/# {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/watch/#] goto '.entry-content' fetch first 1 a_href programmatically customname $htmlval: 'h1' .textval workout extension;");        
        lfsCommandsMap.put("http://(www.)?couchtunerhd.com/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/tvshow/(.(?!-season-\\d+))+$#] goto 'strong' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|(.(?!-?episode-\\d+))+)#] goto '.entry ul' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/watch/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go/#] goto 'div.entry a' fetch all .attribute_href programmatically customname $htmlval: 'h1' .textval workout extension;");        
        lfsCommandsMap.put("http://(www.)?primeseries.to/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie(.(?!season-\\d+))+$#] goto 'div.swiper-wrapper' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+($|/$|\\s)#] goto 'table.w-100 a[itemprop]' fetch all .attribute_href indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode-\\d+#] goto 'a.watch-link' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/link/#] goto '.external-play-btn-wrap a' fetch all .attribute_href programmatically customname pagetitle workout extension;");        
        // This key has no trailing slash. Since matchByRegex uses find, any URL containing the
        // host pattern matches, whatever follows it.
        lfsCommandsMap.put("http://(www.)?(watchseries\\.lt|watchseries\\.cr|watch-series.is)", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/series/(.(?!/season/))+($|\\s)#] goto '.video-module-title' " +
                "fetch all indirectly {via labelid 2};  or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season/\\d+(?!/episode/)#] goto 'ul.video_module .vid_info' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/\\d+#] goto '#table_id .view_link a' fetch all .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/external/#] goto 'div.wrap > a' fetch all .attribute_href programmatically " +
                " customname value=pagetitle workout extension;");        
        lfsCommandsMap.put("http://(www.)?(watchseries\\.li|ewatchseries\\.ac)/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto 'a.table-link' fetch all .attribute_href indirectly {via labelid 1}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto 'a.table-link' fetch all .attribute_href indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/link/#] goto 'iframe' fetch all .attribute_src programmatically " +
                " customname value=pagetitle workout extension;");        
        lfsCommandsMap.put("http://(www.)?(thewatchseries.be|the-watch-series.org)/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/tvshow/(.(?!-season-\\d+))+$#] goto '.listings' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '#linktable td> a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go/\\?aff_id#] goto 'a.push_button' fetch all .attribute_href programmatically " +
                " customname value=pagetitle workout extension;");        
        lfsCommandsMap.put("http://(www.)?(seriestvwatch.com|thewatchseriestv.net)", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/(.(?!(o.php?url|-season-\\d+)))+$#] goto '.listings' fetch all indirectly " +
                "nextpage location '.wp-pagenavi' {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '.linktable td> a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go.php\\?url#] goto 'a.myButton' fetch all .attribute_href programmatically " +
                " customname value=pagetitle workout extension;");        
        lfsCommandsMap.put("https?://(www\\.)?(the|on|my)watchseries.(tv|to)/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.listings' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto '.listings' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto '#linktable td> a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/cale\\.html#] fetch first 1 via customhandler 'thewatchseries' programmatically;");
        lfsCommandsMap.put("https?://(www\\.)?seriesfree.to/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.series-list .simple-list' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#/season-\\d+/#] goto '.series-list .simple-list' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.watch-btn' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/open/cale#] goto 'a.action-btn' fetch first 1 .attribute_href programmatically;");
        lfsCommandsMap.put("https?://(www.)?mywatchseries.ac/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#/serie/#] goto '.table' fetch all indirectly {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Episode page (links listing)\", urlregex=#/episode/#] goto 'a.buttonlink' fetch 1 yielding .attribute_href indirectly {via labelid 1}; " +
                "or @label:[id=1, label=\"Series Episode watch page\", urlregex=#/link/#] goto '#video-embed' fetch all iframe_src programmatically customname value=pagetitle workout extension;");
        lfsCommandsMap.put("http://(www\\.)?watchtubeplustv.com/", "@label:[id=3, label=\"Series Home Page (all seasons)\", urlregex=#\\.\\w+/(.(?!o\\.php|-season-\\d+))+$#] goto '.list_item .left' fetch all indirectly " +
                "nextpage location '.wp-pagenavi ' followNextPagesOfNextPages {via labelid 2}; " +
                " or @label:[id=2, label=\"Series Season-X page\", urlregex=#-season-\\d+($|\\s|(.(?!-?episode-\\d+))+)#] goto '.list_item .left' fetch all indirectly {via labelid 1}; " +
                " or @label:[id=1, label=\"Series Episode page (links listing)\", urlregex=#-episode-\\d+#] goto '.link > a' fetch 1 yielding .attribute_href indirectly {via labelid 4}; " +
                "or @label:[id=4, label=\"Series Episode watch page\", urlregex=#/go.php\\?url#] goto 'a.myButton' fetch all .attribute_href programmatically " +
                " customname value=pagetitle workout extension; or @label:[id=5, label=\"Movies watch page\", urlregex=#plustv\\.\\w+/[\\w-]+/#] goto '.link > a' fetch 1 yielding .attribute_href indirectly {via labelid 4};");
        lfsCommandsMap.put("https?://(www.)?(beetv|stream-tv).(me|to)/", "@label:[id=1, label=\"Series Home Page (all seasons)\", urlregex=#/watch#] goto 'ul.collapse a' fetch all .attribute_href indirectly {via labelid 2}; " +
                "or @label:[id=2, label=\"Series Episode watch page\", urlregex=#\\.\\w{2,}(?!\\/watch)#] goto '.postTabs_divs iframe' fetch 1 yielding .attribute_src programmatically " + 
                " customname value=pagetitle workout extension;");
        lfsCommandsMap.put("http://exashare.com/", "goto '#player_wrappe' fetch first 1 iframe_src indirectly { goto 'iframe' fetch first 1 .attribute_src indirectly " +
                "{goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",#}}keepLinksReferralHistory;");
        lfsCommandsMap.put("http://youwatch.org/", "goto '#player_wrappe' fetch first 1 iframe_src indirectly { goto 'iframe' fetch first 1 .attribute_src indirectly " +
                "{goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",#}}keepLinksReferralHistory;");
        lfsCommandsMap.put("http://neodrive.co/", "goto 'div#player_container' fetch first 1 iframe_src indirectly {goto [absolute all:<script>] fetch all " + 
                "textlinks in pattern #vurl\\s*=\\s*\"http.*?\"#}keepLinksReferralHistory;");
        lfsCommandsMap.put("http://idowatch.net/", "goto [absolute all:<script>] fetch first 1 textlinks in pattern #\\{file:\\s*\"http.*?\"\\}# only links matching #\\.(mp4|flv|avi)#keepLinksReferralHistory;");
        lfsCommandsMap.put("http://allmyvideos.net/", "@label:[id = 1, label = \"video page\", urlregex=#\\.net/(?!embed-)\\w+# ] goto [absolute 1:<form>] submit htmlform {via labelid 2}keepLinksReferralHistory; or " +
                "@label:[id = 2, label = \"video embed\", urlregex=#\\.net/embed-\\w+# ]goto [absolute all:<script>] fetch all textlinks only links matching #allmyvideos\\.net/d/# " +
                " customname pagetitle workout extension keepLinksReferralHistory;");
        // The '$scheme', '$host' and '$1' text stays literally in the stored string, because Java
        // does no substitution inside string literals.
        lfsCommandsMap.put("https?://(www\\.)?(daclips.in|movpod.in|filehoot.com)/", "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] fetch rewrite url ~\\.\\w+/(\\w+)($|#)~ as $scheme://$host/" +
                "'embed-'$1'-960x450.html' indirectly {via labelid 2}; " +
                " or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto [absolute all:<script>] fetch all textlinks in pattern #src:\\s*'http.*?',# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www\\.)?vidto.me/", "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] fetch rewrite url ~\\.\\w+/(\\w+)\\.html~ as $scheme://$host/"
                + "'embed-'$1'-640x360.html' indirectly {via labelid 2}; " +
                " or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto 'script' fetch all textlinks in pattern #file:\\s*\"http.*?\"# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www\\.)?stream.moe/", "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] goto 'div#player_code script' fetch all textlinks in pattern #clip:\\s*\\{\\s*url:\\s*\"http.*?\",# keepLinksReferralHistory; or " +
                "@label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto [absolute all:<script>] fetch all textlinks in pattern #clip:\\s*\\{\\s*url:\\s*\"http.*?\","
                + "# keepLinksReferralHistory;");
        // Like the watch-series key above, this one has no trailing slash, so find accepts it for
        // any URL that contains it as a substring.
        lfsCommandsMap.put("https?://tiwi.kiwi", "goto 'script' fetch all jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\",\\s*label# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://mp4engine.com/", "@label:[id = 1, label = \"video page\", urlregex=#\\.\\w+/(?!embed-)\\w+# ] goto 'script' fetch first 1 jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\","
                + "# keepLinksReferralHistory; or @label:[id = 2, label = \"video embed\", urlregex=#\\.\\w+/embed-\\w+# ]goto 'script' fetch first 1 jsobfuscatedlinks in pattern #file\\s*:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.uploadc.com/", "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch all textlinks in pattern #'file'\\s*,\\s*'http.*?'#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://vidspot.net/", "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch all textlinks in pattern #\"file\"\\s*:\\s*\"http.*?\"#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www\\.)?vodlocker.\\w+/", "@label:[id=3, label = \"video embed\", urlregex=#ker\\.com/(.(?!mbed-))+#] goto [absolute 2:<form>] submit htmlform {goto 'script' fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory; "
                + "or @label:[id=2, label = \"video page\", urlregex=#ker\\.\\w+/(.(?!mbed-))+#] goto [absolute 2:<form>] submit htmlform {goto 'iframe' fetch all .attribute_src indirectly only links matching #vodlocker# {via labelid 1}}; " +
                " or @label:[id=1, label = \"video embed\", urlregex=#ker\\.\\w+/embed-#] goto 'script' fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://allvid.ch/", "goto 'iframe' fetch all .attribute_src indirectly { goto 'iframe' fetch all .attribute_src indirectly "
                 + "{goto 'script' fetch all jsobfuscatedlinks in pattern #file:\\s*\"http(.(?!,))*?\",\\s*label#}}elevateInnerGrammars, keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://filenuke.com/", "goto 'a#go-next' fetch all .attribute_href indirectly {goto 'script' fetch all textlinks in pattern #var\\s*lnk234\\s*=\\s*['\"]http.*?['\"]\\s*;#}elevateInnerGrammars, keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://vshare.eu/", "goto [absolute 1:<form>] submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://gorillavid.in/", "goto [absolute 2:<form>] submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://yourvideohost.com/", "goto [absolute 1:<form>] wait 6 seconds submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://zstream.to/", "goto [absolute 1:<form>] wait 6 secs submit htmlform {goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",#}keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www.)?thevideo.(me|io)/", "fetch rewrite url ~thevideo\\.\\w+/(\\w+)($|#)~ as 'https://thevideo.me/embed-'$1'-850x450.html' indirectly {fetch via customhandler 'thevideo'} elevateInnerGrammars, keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www.)?vidup.me/", "fetch rewrite url ~vidup\\.\\w+/(\\w+)($|#)~ as 'http://vidup.me/embed-'$1'.html' indirectly {fetch via customhandler 'vidup.me'} elevateInnerGrammars, keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www.)?vidlox.tv/", "goto 'script' fetch all textlinks in pattern #sources:\\s*\\[.+?\\]# only links matching #/v.mp4# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://vidzi.tv/", "goto [absolute all:<script>] fetch all textlinks in pattern #,\\{file\\s*:\\s*\"http.*?\\.mp4\"#keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.movshare.net/", "make api call to \"http://www.movshare.net/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", "
                + "\"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");
        lfsCommandsMap.put("http://(www\\.)?(videoweed.es|bitvid.sx)/", "@label:[id=1, label=\"video page\", urlregex = #/file/#] goto 'form' submit htmlform {via labelid 2}; or @label:[id=2, label=\"video embed url\", " +
                "urlregex = #/embed.php#]make api call to \"http://www.bitvid.sx/api/player.api.php\" with parameters['key' = $jsvar:'flashvars.filekey', 'numOfErrors' = '0', 'cid2'='undefined', " +
                "'pass'='undefined', 'cid'='1', 'file'=$jsvar:'flashvars.file', 'user'='undefined'] via GET {fetch first 1 textlinks} keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.nowvideo.sx/", "make api call to \"http://www.nowvideo.sx/api/player.api.php\" with parameters[\"key\" = $jsvar:\"fkzd\", \"numOfErrors\" = \"0\", "
                + "\"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");
        lfsCommandsMap.put("http://www.vidgg.to/", "make api call to \"http://www.vidgg.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", \"numOfErrors\" = \"0\", "
                + "\"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=$jsvar:\"flashvars.cid\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks};");
        lfsCommandsMap.put("http://(www\\.)?(cloudtime|divxstage).to/", "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.cloudtime.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", "
                + "\"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}} "
                 + "elevateInnerGrammars, keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.wholecloud.net/", "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.wholecloud.net/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", "
                + "\"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}};");
        lfsCommandsMap.put("http://(www\\.)?(auroravid.to|\\w+\\.novamov.com)/", "goto [absolute 1:<form>] submit htmlform {make api call to \"http://www.auroravid.to/api/player.api.php\" with parameters[\"key\" = $jsvar:\"flashvars.filekey\", "
                + "\"numOfErrors\" = \"0\", \"cid2\"=\"undefined\", \"pass\"=\"undefined\", \"cid\"=\"1\", \"file\"=$jsvar:\"flashvars.file\", \"user\"=\"undefined\"] via GET {fetch first 1 textlinks}} " + 
                "keepLinksReferralHistory, elevateInnerGrammars;");
        lfsCommandsMap.put("http://playbb.me/", "goto [absolute all:<script>] fetch all textlinks in pattern #url:\\s*'http.*?',# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www.easyvideo.me/", "goto [absolute all:<script>] fetch all textlinks in pattern #url:\\s*'http.*?',# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://playpanda.net/", "goto 'script' fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# also goto 'script' fetch first 1 textlinks in pattern "
                + "#playlist:\\s*\\[\\s*\\{\\s*url:\\s*'http.*?',#  keepLinksReferralHistory;");
        lfsCommandsMap.put("http://play44.net/", "goto 'script' fetch first 1 jsobfuscatedlinks in pattern #addClip\\(\\{\\s*url:\\s*\"http.*?\",# else goto 'script' fetch first 1 textlinks in pattern "
                + "#playlist:\\s*\\[\\s*\\{\\s*url:\\s*'http.*?',#  keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.video44.net/", "goto 'script' fetch all textlinks in pattern #\"link\"\\s*:\\s*\"http.*?\",#;");
        // The value begins with a space, and that space is kept as part of the stored command.
        lfsCommandsMap.put("http://(.+?\\.)?arkvid.tv/", " goto 'video' fetch first 1 source_src customname pagetitle workout extension keepLinksReferralHistory;");
        lfsCommandsMap.put("http://videous.tv/", "goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://bestream.tv/", "goto [absolute all:<script>] fetch first 1 textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.mp4upload.com/", "goto [absolute all:<script>] fetch all jsobfuscatedlinks in pattern #src\\s*:\\s*\"http.*?\"# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.(raptu|rapidvideo).com/", "goto [absolute all:<script>] fetch all textlinks in pattern #\"file\":\\s*\"http.*?\",\\s*\"label\"# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://www.yourupload.com/", "goto 'video source' fetch all .attribute_src keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www.)?estream.to/", "goto 'video source' fetch all .attribute_src only links matching #/v.mp4# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://(www\\.)?videonest.net/", "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://(.+?\\.)?(uploadcrazy.net|vidcrazy.net)/", "goto [absolute all:<script>] fetch all textlinks in pattern #file:\\s*\"http.*?\",# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://www\\.auengine.(com|io)/", "goto 'script' fetch first 1 textlinks in pattern #video_link\\s*=\\s*'http.*?'# else " + "goto 'script' fetch all textlinks in pattern #file:\\s*'http.*?'# keepLinksReferralHistory;");
        lfsCommandsMap.put("http://animeuploader.com/", "goto [absolute all:<script>] fetch all textlinks in pattern #file\\s*:\\s*['\"]http.*?['\"]# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://embed.vidcdn.pro/", "goto [absolute all:<script>] fetch all textlinks in pattern #file\\s*:\\s*'http.*?',# keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://bakavideo.tv/", "fetch via customhandler 'bakavideo' keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://vidstreaming.io/", "goto '#my-video-player' fetch all source_src keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://(www.)?vimeo.com/", "fetch via customhandler 'wf_video_finder';");
        lfsCommandsMap.put("https?://musicmp3.ru/", "goto '.album_report__link' fetch all .attribute_href indirectly {fetch via customhandler 'musicmp3.ru'} elevateInnerGrammars;");
        lfsCommandsMap.put("https?://wap.waploaded.com/", "goto 'a.download' fetch all .attribute_href;");
        lfsCommandsMap.put("https?://mp3pn.info/", "@label:[id=1, label = \"search page\", urlregex=#/search/#] goto 'ul.mp3list' fetch all li_data-sound-url; or @label:[id=2, label = \"song page\", urlregex=#/song/#] goto 'a#SongView' fetch all .attribute_href;");
        lfsCommandsMap.put("https?://www.instamp3.live/", "@label:[id=1, label = \"search page\", urlregex=#/download/#] goto 'a.downnow' fetch all indirectly {via labelid 2}; or @label:[id=2, label = \"song page\", urlregex=#/mp3/#] goto 'a#dn' fetch all .attribute_href keepLinksReferralHistory;");
        lfsCommandsMap.put("https?://xyzmp3.net/", "@label:[id=1, label = \"search page\", urlregex=#/song/#] goto 'a.downnow' fetch all indirectly {via labelid 2}; or @label:[id=2, label = \"song page\", urlregex=#/mp3/#] goto 'audio' fetch first 1 source_src;");
        lfsCommandsMap.put("https://mp3eee.com/", "@label:[id=2, label = \"song page\", urlregex=#/downloadsc/#] goto '.list h2' fetch all a_href;");
        lfsCommandsMap.put("https?://en.muzmo.ru/", "@label:[id=1, label = \"search page\", urlregex=#\\w+/search#] goto '#ajax-wrap .dl' fetch all indirectly nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; "
                        + "or @label:[id=2, label = \"artiste page\", urlregex=#\\w+/artist_songs#] goto '#ajax-wrap .dl' fetch all indirectly nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; "
                        + "or @label:[id=3, label = \"album page\", urlregex=#\\w+/album#] goto '.items .dl' fetch all indirectly " + "nextpage location '.pages' followNextPagesOfNextPages {via labelid 4}; "
                        + "or @label:[id=4, label = \"song page\", urlregex=#\\w+/info#] goto [absolute 1:<a $html=#original#>] fetch all .attribute_href;");
        lfsCommandsMap.put("https?://mp3goo.io/", "@label:[id=1, label = \"search page\", urlregex=#/download/#] goto 'a.download' fetch all .attribute_href indirectly {via labelid 2}; or @label:[id=2, " +
                "label = \"song page\", urlregex=#/get/#] goto '#btnDownload' fetch all a_href keepLinksReferralHistory;");
        // The urlregex parts here are delimited by '~' rather than the '#' used elsewhere, and the
        // patterns between them contain '#' characters.
        lfsCommandsMap.put("https?://(www.)?beemp3s.org/", "@label:[id=1, label = \"search page\", urlregex=#\\w+/search\\?#] goto '.item .title a' fetch all .attribute_href indirectly "
                + "nextpage location '.pagination' followNextPagesOfNextPages {via labelid 3}; or @label:[id=2, label = \"artiste page\", urlregex=~\\.\\w+/[A-Za-z0-9-_]+(#|/)?$~] goto '.artist-list a' "
                + "fetch all .attribute_href indirectly {via labelid 3}; or @label:[id=3, label = \"song page\", urlregex=~/\\d+(#|/)?$~] goto '#home a.red-link' fetch all .attribute_href keepLinksReferralHistory;");
        // The next line uses the identical key, so this value is overwritten at once and only the
        // command on the next line remains.
        lfsCommandsMap.put("http://127.0.0.1:8084/", "fetch all a_href;");
        lfsCommandsMap.put("http://127.0.0.1:8084/", "fetch all a_href indirectly only links matching #\\.json# {fetch jsonlinks at ($data-> abs progressive[]->url) };");
        // Last default entry. From here on the map holds one value per distinct key, with each
        // repeated key above counting once.
        lfsCommandsMap.put("https://freegeoip.net/", "fetch all a_href;");
    }

	/**
	 * Normalizes the URL with HttpUtils.getBaseUrl and searches the custom map first, falling back
	 * to the built-in map only when that returns null. Because lookupCommand runs its regex
	 * fallback inside each map, a matching regex key in the custom map wins over even an exact key
	 * in the built-in map. Returns null when neither map yields a command.
	 */
	@Override
	public String getCommand(String url) {
		String baseUrl = HttpUtils.getBaseUrl(url);
		String cmd = lookupCommand(baseUrl, customLFSCommandsMap);
		if (cmd == null) {
			cmd = lookupCommand(baseUrl, lfsCommandsMap);
		}
		return cmd;
	}
	
	protected String lookupCommand(String url, Map<String, String> commandMap) {
		String cmd = commandMap.get(url);
		if (cmd == null) {
			String commonDomain = HttpUtils.getDomainWithoutSubdomain(url);
			if (commonDomain != null) {
				cmd = commandMap.get(commonDomain);
			}
			if (cmd == null) {
				String noSubdomain = HttpUtils.stripSubdomain(url);
				if (noSubdomain != null) {
					cmd = commandMap.get(noSubdomain);
				}
				if (cmd == null && !url.contains("://www.")) {
					cmd = commandMap.get(url.replace("://", "://www."));
				}
			}
		}
		// Regex matching is the last resort, reached only after all literal forms fail. With the
		// flag off, such a url returns null from this method.
		if (cmd == null && getEnableSiteMatchingViaRegex()) {
			cmd = matchByRegex(url, commandMap);		
		} 
		return cmd;
	}
    
    /**
     * Treats every key as a regex and returns the command of the last key found in the url.
     */
    protected String matchByRegex(String url, Map<String, String> commandMap) {
    	// Every key is compiled on each call. A key that is not a valid regular expression makes
    	// Pattern.compile throw PatternSyntaxException, which ends the whole lookup, not just this
    	// key.
    	Set<String> keys = commandMap.keySet();
    	String hostAsRegex = null;
    	for (String key: keys) {
    		Pattern p = Pattern.compile(key);
    		Matcher m = p.matcher(url);
    		if (m.find()) {
    			hostAsRegex = key;
    		}
    	}
    	// Returns the command stored under the winning key, or null when no key matched, including
    	// when the map is empty.
    	if (hostAsRegex != null) {
    		return commandMap.get(hostAsRegex);
    	} else {
    		return null;
    	}
    	
    }
    
    /**
     * Adds or overwrites one custom entry, with the key stored exactly as given. To be found, it
     * must equal a form that lookupCommand compares, such as a base URL, or be a regex that
     * matches one while regex matching is enabled.
     */
    public void addCustomCommand(String hostName, String lfsCommand) {
    	this.customLFSCommandsMap.put(hostName, lfsCommand);
    }
    
    /**
     * Empties only the custom map. Built-in commands stay, so later lookups go straight to
     * lfsCommandsMap.
     */
    public void clearCustomCommands() {
    	this.customLFSCommandsMap.clear();
    }
    
    /**
     * Delegates to the static PageLinkFetcher.isSupportedUrl and consults neither command map of
     * this instance.
     */
    public boolean isSupportedUrl(String url) {
    	return PageLinkFetcher.isSupportedUrl(url);    	
    }

	/**
	 * Read by lookupCommand on every call, so a change made through the setter takes effect on the
	 * very next lookup.
	 */
	public boolean getEnableSiteMatchingViaRegex() {
		return enableSiteMatchingViaRegex;
	}

	/**
	 * The boxed Boolean parameter is unboxed into the primitive field, so passing null throws
	 * NullPointerException and leaves the flag unchanged.
	 */
	public void setEnableSiteMatchingViaRegex(Boolean enableSiteMatchingViaRegex) {
		this.enableSiteMatchingViaRegex = enableSiteMatchingViaRegex;
	}
    
}
