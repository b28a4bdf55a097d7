/*
 * Serves the webview files bundled as classpath resources from a fixed https origin and decides
 * microphone grants for that origin. serve first asks nameOf whether a URL maps to one of the four
 * shipped names, and read then loads the bytes. Only index.html is rewritten, by withBridge, to
 * install the send function that the host supplies. mediaGranted is independent of serving and
 * compares the requesting URL against the same ORIGIN constant.
 */
package com.zenvatix.jetbrains


/**
 * The unpacked webview (`index.html` / `main.js` / `voiceLogic.js` / `style.css`) shipped in the
 * plugin jar under `/webview/` and served to the panel from a fixed `https` origin.
 *
 * [serve] maps a URL plus the bridge's send expression to bytes and a MIME type; `getUserMedia`
 * grants are confined to the panel's own origin ([mediaGranted]).
 */
object PanelResources {

    /** The fixed host of the panel's origin. */
    const val HOST = "zenvatix.local"

    /** The panel's origin. */
    const val ORIGIN = "https://$HOST"

    /** The panel's start page. */
    const val START_URL = "$ORIGIN/index.html"

    /**
     * Marker inside index.html replaced at serve time with the `window.__ncSend` bridge
     * expression ([withBridge]).
     */
    const val BRIDGE_MARK = "/*NC_BRIDGE*/"

    /** The shipped files and their MIME types. */
    private val TYPES = mapOf(
        "index.html" to "text/html",
        "main.js" to "text/javascript",
        "voiceLogic.js" to "text/javascript",
        "style.css" to "text/css",
    )

    /** A resolved panel file: its bytes and MIME type. */
    class Served(val bytes: ByteArray, val mimeType: String)

    /**
     * The panel file name for [url], or null when it isn't ours to serve. The default document
     * (`/` or `/index.html`) resolves to index.html; anything off-host or outside [TYPES]
     * resolves to null.
     */
    fun nameOf(url: String?): String? {
        // Requiring the slash keeps a host that merely begins with HOST from matching.
        val prefix = "$ORIGIN/"
        if (url == null || !url.startsWith(prefix)) return null
        // Strip query/fragment before mapping to a shipped file name.
        var path = url.substring(prefix.length)
        // The query is cut first, then the fragment, so ORIGIN + "/main.js?v=2#top" yields
        // "main.js"; subdirectories are kept, so "a/main.js" stays unmatched.
        for (cut in charArrayOf('?', '#')) {
            val i = path.indexOf(cut)
            if (i >= 0) path = path.substring(0, i)
        }
        // The origin followed only by a slash, a query or a fragment maps to the start page.
        if (path.isEmpty()) path = "index.html"
        return if (TYPES.containsKey(path)) path else null
    }

    /**
     * Resolve [url] to servable bytes, or null when [nameOf] doesn't. The default document gets
     * the bridge installed ([withBridge]) with [sendJs].
     */
    fun serve(url: String?, sendJs: String?): Served? {
        val name = nameOf(url) ?: return null
        val raw = read(name) ?: return null
        // Non-HTML files are returned as read, without decoding.
        if (name != "index.html") return Served(raw, TYPES.getValue(name))
        // Decodes index.html as UTF-8 and re-encodes it the same way after the marker replacement.
        val html = withBridge(String(raw, Charsets.UTF_8), sendJs)
        return Served(html.toByteArray(Charsets.UTF_8), TYPES.getValue(name))
    }

    /**
     * index.html with the bridge installed: `window.__ncSend` becomes a function running
     * [sendJs]. A no-op when [sendJs] is blank or [BRIDGE_MARK] is absent.
     */
    fun withBridge(html: String, sendJs: String?): String {
        if (sendJs.isNullOrBlank()) return html
        // replace swaps every occurrence of the marker; sendJs is inserted as written, as a
        // function body whose message parameter is named s.
        return html.replace(
            BRIDGE_MARK,
            "window.__ncSend = function (s) { $sendJs };",
        )
    }

    /**
     * The `getUserMedia` grant policy for [requestingUrl]: only the panel's own pages may open
     * the microphone, and only when [requested] asks for audio. Everything off-origin gets 0,
     * a null origin included.
     *
     * @param requested the permission bitmask the browser asked for
     * @param audioFlag the audio-capture permission bit
     */
    fun mediaGranted(requestingUrl: String?, requested: Int, audioFlag: Int): Int {
        val url = requestingUrl ?: return 0
        val origin = url.trimEnd('/')
        // Trimming slashes first lets ORIGIN + "/" pass the equality test.
        if (origin != ORIGIN && !origin.startsWith("$ORIGIN/")) return 0
        // Grants only the bits that were both requested and audio: requested 3 with audioFlag 2
        // gives 2, and a request without that bit gives 0.
        return requested and audioFlag
    }

    /** Bytes of one shipped file, or null if [name] isn't one. */
    fun read(name: String): ByteArray? {
        // Checking TYPES first limits resource lookups to the four known names.
        if (!TYPES.containsKey(name)) return null
        val stream = PanelResources::class.java.getResourceAsStream("/webview/$name") ?: return null
        // use closes the stream even if reading throws.
        return stream.use { it.readBytes() }
    }
}
