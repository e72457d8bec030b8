/*
 * Holds JavaScript snippets that a WebView runs to style and insert download buttons into a page,
 * or to read video data from it directly, and passes their results on to a ScriptListener.
 * styleScript gives the tm_x class its round look. feedScript and videoScript only define a global
 * tm_x function, which must then be called to add the buttons. Every snippet reports back through
 * tubemate.a(job, values), which reaches a below when this bridge is exposed under that name. Job
 * 6 carries a video id, source, size and subtitles, and job 7 carries a link, a video URL and a
 * text field.
 */
package zendenia.tubemate.script;

import android.webkit.JavascriptInterface;

public class ScriptBridge {
    private ScriptListener listener;

    /**
     * Appends a style element to the head so that the DIVs with class tm_x that the other scripts
     * create become 60px red circles.
     */
    public static String styleScript = "var s=document.createElement('style');s.type='text/css';"
            + "s.innerHTML='.tm_x {background:red;border-radius:50%;font-weight:bolder;text-decoration:underline;"
            + "color:white;text-align:center;line-height:60px;font-size:250%;width:60px;height:60px;margin:4px;float:right}';"
            + "document.getElementsByTagName('head')[0].appendChild(s);";

    /**
     * The loop starts at the number of tm_x buttons already in the page, so a repeat call only
     * handles '_53mw' elements added since then; for example, 5 elements and 3 buttons give i = 3
     * and 4. If the element's own data-store parses, the button goes full width on its parent.
     * Otherwise JSON.parse of the missing attribute yields null, so the data and the href come
     * from the parent, and the button overlays the grandparent with margin-top:-68px. The onclick
     * sends job 6 with videoID, src, 'WxH' or '', and subtitlesSrc or '', each double-quoted
     * through the escaped quote sequences.
     */
    public static String feedScript = "tm_x=function(){var a=document.getElementsByClassName('_53mw');for(var i=document.getElementsByClassName('tm_x').length; i < a.length ; i++){var b=a[i];"
            + "var d=document.createElement('DIV');"
            + "var c=JSON.parse(b.getAttribute('data-store'));if(c != null){b=b.parentElement;"
            + "d.setAttribute('style','width:100%;height:68px;position:relative;z-index:999')}"
            + " else {c=JSON.parse(b.parentElement.getAttribute('data-store'));c.src=b.parentElement.href;"
            + "d.setAttribute('style','width:100%;height:68px;margin-top:-68px;position:relative;z-index:999');"
            + "b=b.parentElement.parentElement;}"
            + "d.innerHTML=\"<DIV class='tm_x' onclick='tubemate.a(6, [\\\"\"+c.videoID+\"\\\",\\\"\"+c.src+\"\\\",\\\"\"+((c.width!==undefined)?c.width+\"x\"+c.height:'')+\"\\\",\\\"\"+((c.subtitlesSrc!==undefined)?c.subtitlesSrc:'')+\"\\\"])'>&#x2193;</DIV>\";"
            + "b.appendChild(d);}}";

    /**
     * Defines tm_x() for video tags inside an ARTICLE, and tm_z(), which returns an attribute only
     * from a first matching anchor and '' otherwise. Apostrophes in the title become &#39; because
     * the onclick value is single-quoted. Sends job 7 with [link, video src, title].
     */
    public static String videoScript = "tm_x=function(){var a=document.getElementsByTagName('video');for(var i=document.getElementsByClassName('tm_x').length; i < a.length ; i++){var b=a[i];var d=document.createElement('DIV');var e=b.parentElement;while(e.tagName!=='ARTICLE')e=e.parentElement;var c = e.getElementsByClassName('_sxolz')[0];var f=tm_z(e,'_djdmk','href');var g=tm_z(e,'_q8ysx','title');if(g==='')g=tm_z(e,'_2g7d5','title');g=g.replace(/'/g,'&#39;');d.setAttribute('style','width:100%;height:68px;position:relative;z-index:999');d.setAttribute('align','right');d.innerHTML=\"<DIV class='tm_x' onclick='tubemate.a(7, [\\\"\"+f+\"\\\",\\\"\"+b.src+\"\\\",\\\"\"+g+\"\\\"])'>&#x2193;</DIV>\";c.appendChild(d);}};tm_z=function(a,b,c){var d=a.getElementsByClassName(b);return (d.length>0&&d[0].tagName==='A')?d[0].getAttribute(c):'';}";

    /**
     * Loaded as a javascript: URL. It reads the post from page data and sends job 7 with
     * [/p/shortcode, video URL, location name or ''].
     */
    public static String postScript = "javascript:{var a=_sharedData.entry_data.PostPage[0].graphql.shortcode_media;tubemate.a(7, ['/p/'+a.shortcode, a.video_url, (a.location?a.location.name:'')])}";

    /**
     * Runs as a javascript: URL on the first '_53mw' element only and sends job 6 at once, without
     * feedScript's parent fallback or its '' defaults for size and subtitles.
     */
    public static String dataScript = "javascript:{var b=JSON.parse(document.getElementsByClassName('_53mw')[0].getAttribute('data-store'));tubemate.a(6, [b.videoID, b.src, b.width+'x'+b.height, b.subtitlesSrc])}";

    /**
     * Once this runs, a would dereference a null listener, so it must come after the last script
     * callback.
     */
    public void onDestroy() {
        listener = null;
    }

    public ScriptBridge(ScriptListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void a(int job, String[] values) {
        listener.onJavaScript(job, values);
    }
}
