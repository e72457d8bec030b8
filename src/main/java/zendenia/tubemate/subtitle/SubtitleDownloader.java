/*
 * Collects caption tracks, puts the preferred language first and writes every track into one SAMI
 * file. Tracks come either from an http timed-text list parsed as XML or from a newline-separated
 * string of "code|name|url" lines, and they are appended to the shared tracks list.
 * downloadSubtitles runs loadTracks, then selectLanguage, then writeSami, which fetches each
 * track's XML transcript and emits one style class and a pair of SYNC cues per text entry. baseUrl
 * is only checked for null. Request URLs come from the timedTextUrl argument, and tracks is never
 * cleared, so a second load adds to the first.
 */
package zendenia.tubemate.subtitle;

import com.valrolin.util.Logger;

import zendenia.tubemate.AppConfig;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubtitleDownloader {
    protected ArrayList<Object> items = new ArrayList<>();
    protected ArrayList<Track> tracks = new ArrayList<>();

    private String baseUrl;

    public static boolean skipAsr = true;

    public class Track {
        public String id;

        // kind = "asr" 는 auto-generated
        public boolean asr;

        public String langCode;
        public String langOriginal; // native
        public String langTranslated;

        public String name;

        public String url; // full url
        /**
         * 0 for the first track of a language and 1, 2, … for later ones, so style names stay
         * unique: en, en1, en2.
         */
        public int sameLangIndex = 0;
    }

    public SubtitleDownloader(final String timedtextUrl) {
        baseUrl = timedtextUrl;
    }

    /**
     * Only the first two characters of the language are matched, so "en-US" becomes "en". The
     * result is writeSami's, run on the tracks list that loadTracks filled.
     */
    public boolean downloadSubtitles(String language, String outputPath, String timedTextUrl) {
        loadTracks(timedTextUrl);
        String selectedLanguage = language.length() > 2 ? language.substring(0, 2) : language;
        selectLanguage(selectedLanguage, true);
        return writeSami(timedTextUrl, tracks, outputPath);
    }

    /**
     * Moves the first non-asr track whose langCode matches to index 0. If none matches and the
     * language is not "en", it retries with "en". If that also fails, the order stays as loaded.
     */
    private void selectLanguage(String language, boolean translated) {
        boolean selected = false;
        for (Track track : tracks) {
            if (track.langCode.equals(language)) {
                if (track.asr) {
                    continue;
                }

                // The break right after this remove ends the for-each before its iterator could
                // see the changed list.
                tracks.remove(track);
                tracks.add(0, track);
                selected = true;
                break;
            }
        }

        if (!selected && !"en".equals(language)) {
            selectLanguage("en", false);
        }
    }

    /**
     * Returns false on missing inputs, or when the file cannot be opened or a cue fails to be
     * written.
     */
    public boolean writeSami(String timedTextUrl, ArrayList<Track> tracks, String fileName) {
        if (baseUrl == null) return false;
        if (tracks == null || tracks.size() == 0) return false;
        if (fileName == null) return false;

        PrintWriter out = null;
        try {
            // FileWriter replaces any existing file at this path.
            out = new PrintWriter(new FileWriter(fileName));

            // The title is the text between the last '/' and the last '.', so "/x/clip.smi" gives
            // "clip". A name with no '.' after the last '/' makes substring throw, and the catch
            // returns false.
            String videoTitle = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
            out.println(String.format("<sami>\n<head>\n<Title>%s</Title>", videoTitle));
            out.println("<style type='text/css'><!--");

            // Style
            for (Track track : tracks) {
                // For example, a second English track named CC gives ".en1 { Name:English(CC);
                // lang:en; SAMIType:CC; }". An empty name drops the parentheses.
                String styleName = track.sameLangIndex == 0 ? track.langCode : track.langCode + track.sameLangIndex;
                out.println(String.format(".%s { Name:%s%s; lang:%s; SAMIType:CC; }",
                        styleName,
                        track.langTranslated,
                        track.name == null || track.name.length() == 0 ? "" : String.format("(%s)", track.name),
                        track.langCode));
            }

            out.println("--></style>\n</head>\n<body>");

            // Styled paragraphs
            for (Track track : tracks) {
                Document doc = null;
                // Tracks from the string format carry their own url. Tracks from the XML list
                // build one from kind, lang, the encoded name and the current time in ts.
                String url = track.url != null ? track.url : String.format(
                        "%s&format=1&kind=%s&lang=%s&name=%s&ts=%d&type=track",
                        timedTextUrl,
                        track.asr ? "asr" : "",
                        track.langCode,
                        track.name != null ? URLEncoder.encode(track.name, AppConfig.charset) : "",
                        System.currentTimeMillis());
                doc = parseXml(url);
                if (doc == null) continue;
                NodeList nodes = doc.getElementsByTagName("transcript");
                if (nodes == null) continue;
                Element root = (Element) nodes.item(0);
                if (root == null) continue;
                nodes = root.getElementsByTagName("text");
                if (nodes == null) continue;

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node text = nodes.item(i);
                    // An empty cue has no text to show.
                    if (text == null || text.getFirstChild() == null) continue;
                    NamedNodeMap attrs = text.getAttributes();
                    if (attrs == null) continue;

                    // start="1.25" and dur="2.5" give 1250 and 3750 ms. A missing attribute reads
                    // as -1.
                    long start = readTimeAttribute(attrs, "start");
                    long dur = readTimeAttribute(attrs, "dur");
                    long end = start + dur;

                    String styleName = track.sameLangIndex == 0 ? track.langCode : track.langCode + track.sameLangIndex;
                    // Each cue is written twice: the text at its start, then &nbsp; at its end to
                    // clear it.
                    out.println(String.format("<SYNC Start=%d><P class='%s'>%s", start, styleName, text.getFirstChild().getNodeValue()));
                    out.println(String.format("<SYNC Start=%d><P class='%s'>&nbsp;", end, styleName));
                }
                System.gc();
            }

            // Reached even when every transcript was skipped, so the file may hold only styles and
            // still count as written.
            out.write("</body>\n</sami>");
            out.close();
            return true;
        } catch (Exception e) {
            // a partial file is still closed, but not counted as written
            try {
                // If FileWriter failed, out is null and this throws, which the empty catch
                // absorbs.
                out.write("</body>\n</sami>");
                out.close();
            } catch (Exception ex) {
            }
            return false;
        } catch (Throwable t) {
            try {
                out.write("</body>\n</sami>");
                out.close();
            } catch (Exception ex) {
            }
            // Exceptions were handled above, so only Errors reach here; they are rethrown after
            // the file is closed.
            throw t;
        }
    }

    /**
     * Parses the attribute as seconds and truncates it to milliseconds, so "0.5" gives 500. It
     * returns -1 when the attribute is absent or not a number.
     */
    private long readTimeAttribute(NamedNodeMap attributes, String name) {
        Node n = attributes.getNamedItem(name);
        long value = -1;
        if (n != null) {
            try {
                value = (long) (Float.parseFloat(n.getNodeValue()) * 1000);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Returns null when baseUrl is null. Otherwise it returns the shared tracks list with the new
     * tracks appended.
     */
    public ArrayList<Track> loadTracks(String timedTextUrl) {
        HashMap<String, Integer> count = new HashMap<String, Integer>();
        try {
            if (baseUrl == null) return null;

            if (timedTextUrl.startsWith("http")) {
                loadTrackList(count, timedTextUrl);
            } else {
                StringTokenizer list = new StringTokenizer(timedTextUrl, "\n");
                while (list.hasMoreTokens()) {
                    StringTokenizer token = new StringTokenizer(list.nextToken(), "|");
                    Track track = new Track();
                    // A line with fewer than three fields throws here. The exception is logged,
                    // later lines are not read, and tracks already added are kept.
                    track.langCode = token.nextToken();
                    // The string format has one display name, used for both the original and the
                    // translated name.
                    track.langOriginal = track.langTranslated = token.nextToken();
                    track.url = token.nextToken();
                    if (token.hasMoreTokens()) {
                        if (skipAsr) {
                            continue;
                        } else {
                            track.asr = true;
                        }
                    }

                    // The first track of a language stores 0 in count, and each later one
                    // increments it, so en, en, fr get 0, 1, 0.
                    Integer index = count.get(track.langCode);
                    if (index != null) {
                        index++;
                        track.sameLangIndex = index;
                        count.put(track.langCode, index);
                    } else {
                        count.put(track.langCode, Integer.valueOf(0));
                    }
                    tracks.add(track);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            if (count != null) count.clear();
        }
        return tracks;
    }

    private void loadTrackList(HashMap<String, Integer> count, String timedTextUrl) {
        // Appends the list query flags and the current time to the given URL before fetching.
        String url = String.format("%s&asrs=1&fmts=1&tlangs=1&ts=%d&type=list", timedTextUrl, System.currentTimeMillis());
        Document doc = parseXml(url);
        // Any missing level of the document ends the load and leaves tracks unchanged.
        if (doc == null) return;
        NodeList nodes = doc.getElementsByTagName("transcript_list");
        if (nodes == null) return;
        Element root = (Element) nodes.item(0);
        if (root == null) return;
        nodes = root.getElementsByTagName("track");
        if (nodes == null) return;

        for (int i = 0; i < nodes.getLength(); i++) {
            Node track = nodes.item(i);
            if (track == null) continue;
            Track t = new Track();
            NamedNodeMap attrs = track.getAttributes();
            if (attrs == null) continue;

            Node attr;
            if ((attr = attrs.getNamedItem("id")) != null) t.id = attr.getNodeValue();

            // name 있을 수도 없을 수도...
            attr = attrs.getNamedItem("name");
            // An absent name becomes "", so writeSami omits the parentheses and sends an empty
            // name parameter.
            t.name = attr != null ? attr.getNodeValue() : "";

            if ((attr = attrs.getNamedItem("lang_code")) != null)
                t.langCode = attr.getNodeValue();

            if ((attr = attrs.getNamedItem("lang_original")) != null)
                t.langOriginal = attr.getNodeValue();

            if ((attr = attrs.getNamedItem("lang_translated")) != null)
                t.langTranslated = attr.getNodeValue();

            attr = attrs.getNamedItem("kind");
            t.asr = attr != null && "asr".equals(attr.getNodeValue());

            // Skipped before counting, so dropped tracks do not shift the sameLangIndex of later
            // tracks in the same language.
            if (skipAsr && t.asr) continue;

            Integer index = count.get(t.langCode);
            if (index != null) {
                t.sameLangIndex = ++index;
                count.put(t.langCode, index);
            } else {
                count.put(t.langCode, 0);
            }
            tracks.add(t);
        }
    }

    /**
     * DocumentBuilder.parse treats the string as a URI and fetches it. Any failure in fetching or
     * parsing returns null, which every caller checks.
     */
    public static Document parseXml(String url) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so remote XML cannot pull in external entities; ignored where unsupported
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(url);
        } catch (Exception e) {
        }
        return doc;
    }
}
