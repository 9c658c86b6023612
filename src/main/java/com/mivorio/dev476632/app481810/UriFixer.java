/*
 * Rewrites a link's text in fixed steps chosen by bit flags, then parses it again. fix splits the
 * text at its first colon and lower-cases the scheme if asked. It then passes the rest through
 * trimming, fragment and query cutting, entity decoding and space handling before rebuilding
 * scheme:rest. fixForBrowser chooses the flags for web addresses, and the helpers cut and videoId
 * work on the rest only.
 */
package com.mivorio.dev476632.app481810;

import android.net.Uri;

/**
 * Repairs link URIs before they are handed to other apps. fix(uri, flags) applies the fixes whose
 * bits are set; the website screen passes them as plain numbers:
 * <ul>
 * <li>5432 (tel, sms, smsto, market): TRIM, LOWER_CASE_SCHEME, DROP_FRAGMENT, DECODE_AMP,
 * STRIP_SPACES, CANONICAL_FORM: numbers and package names never hold spaces; an sms text keeps its own.</li>
 * <li>5418 (mailto, geo): TRIM, LOWER_CASE_SCHEME, DROP_FRAGMENT, DECODE_AMP, ENCODE_SPACES,
 * CANONICAL_FORM: a subject, body or search text keeps its spaces.</li>
 * <li>5383 (vnd.youtube): TRIM, LOWER_CASE_SCHEME, DROP_FRAGMENT, DROP_QUERY, ENCODE_SPACES,
 * VIDEO_ID: the app takes a bare video id.</li>
 * </ul>
 */
public final class UriFixer {
    /** Drops the query ("?..."). */
    public static final int DROP_QUERY = 0x0001;
    /** Encodes whitespace inside the URI as %20. */
    public static final int ENCODE_SPACES = 0x0002;
    /** Reduces a vnd.youtube link written in web form (//www.youtube.com/watch?v=ID, //youtu.be/ID, //ID) to vnd.youtube:ID. */
    public static final int VIDEO_ID = 0x0004;
    /** Turns "&amp;amp;" left over from HTML source into "&amp;". */
    public static final int DECODE_AMP = 0x0008;
    /** Removes all whitespace, written or encoded as %20, before the query. */
    public static final int STRIP_SPACES = 0x0010;
    /**
     * Puts the link into its scheme's usual form: tel, sms, smsto, mailto and geo are opaque
     * (tel://123 becomes tel:123), market is hierarchical (market:details becomes market://details).
     */
    public static final int CANONICAL_FORM = 0x0020;
    /** Trims whitespace around the URI and after the scheme's colon. */
    public static final int TRIM = 0x0100;
    /** Lower-cases the scheme. */
    public static final int LOWER_CASE_SCHEME = 0x0400;
    /** Drops the fragment ("#..."), which none of the apps reads. */
    public static final int DROP_FRAGMENT = 0x1000;

    private UriFixer() {
    }

    public static Uri fix(final Uri uri, final int flags) {
        String text = uri.toString();
        if ((flags & TRIM) != 0) {
            text = text.trim();
        }
        // Without a colon there is no scheme to work on, so only the trim applies and the text is
        // parsed as it stands.
        final int colon = text.indexOf(':');
        if (colon < 0) {
            return Uri.parse(text);
        }
        String scheme = text.substring(0, colon);
        String rest = text.substring(colon + 1);
        if ((flags & LOWER_CASE_SCHEME) != 0) {
            scheme = scheme.toLowerCase(java.util.Locale.US);
        }
        // The second trim removes spaces after the colon, so "tel: 123" becomes "tel:123".
        if ((flags & TRIM) != 0) {
            rest = rest.trim();
        }
        // The fragment is cut before the video id is read, so a "#t=10" never ends up in the id.
        if ((flags & DROP_FRAGMENT) != 0) {
            rest = cut(rest, '#');
        }
        // The id is taken before DROP_QUERY runs, because a watch link keeps its id in the v query
        // parameter.
        if ((flags & VIDEO_ID) != 0 && "vnd.youtube".equals(scheme)) {
            rest = videoId(rest);
        }
        if ((flags & DROP_QUERY) != 0) {
            rest = cut(rest, '?');
        }
        if ((flags & DECODE_AMP) != 0) {
            rest = rest.replace("&amp;", "&");
        }
        // Only the part before the first '?' loses its spaces, and the query is appended back
        // untouched: "sms:12 34?body=hi there" becomes "sms:1234?body=hi there".
        if ((flags & STRIP_SPACES) != 0) {
            final String beforeQuery = cut(rest, '?');
            rest = beforeQuery.replaceAll("\\s+|%20", "") + rest.substring(beforeQuery.length());
        }
        // Runs after STRIP_SPACES, so with both flags set nothing is left to encode before the
        // query.
        if ((flags & ENCODE_SPACES) != 0) {
            rest = rest.replaceAll("\\s", "%20");
        }
        // Worked through with 5432, "TEL: //123 45#x" gives scheme "tel" and rest "//123 45", then
        // "//12345", and dropping the leading slashes here yields tel:12345.
        if ((flags & CANONICAL_FORM) != 0) {
            if ("tel".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)
                    || "mailto".equals(scheme) || "geo".equals(scheme)) {
                while (rest.startsWith("/")) {
                    rest = rest.substring(1);
                }
            } else if ("market".equals(scheme) && !rest.startsWith("//")) {
                rest = "//" + rest;
            }
        }
        return Uri.parse(scheme + ":" + rest);
    }

    /**
     * The form a browser takes: trimmed, scheme lower-cased, spaces encoded, and http:// in front
     * of an address that has no scheme.
     */
    public static Uri fixForBrowser(final Uri uri) {
        if (uri.getScheme() == null) {
            return fix(Uri.parse("http://" + uri.toString().trim()), TRIM | ENCODE_SPACES);
        }
        return fix(uri, TRIM | LOWER_CASE_SCHEME | ENCODE_SPACES);
    }

    /**
     * Returns the text before the first occurrence of the character, or the whole text when the
     * character is absent.
     */
    private static String cut(final String text, final char at) {
        final int index = text.indexOf(at);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * Works only on the "//" web forms; a bare id such as "abc" is returned unchanged.
     */
    private static String videoId(final String rest) {
        if (!rest.startsWith("//")) {
            return rest;
        }
        final String address = rest.substring(2);
        final Uri web = Uri.parse("https://" + address);
        final String host = web.getHost() == null ? "" : web.getHost().toLowerCase(java.util.Locale.US);
        // youtube.com and its subdomains such as www or m all count; the v parameter wins, else
        // the last path segment is the id.
        if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            final String v = web.getQueryParameter("v");
            return v != null ? v : String.valueOf(web.getLastPathSegment());
        }
        // "//youtu.be/abc" gives "abc".
        if (host.equals("youtu.be") && web.getLastPathSegment() != null) {
            return web.getLastPathSegment();
        }
        // Any other host, as in "//abc", returns the address itself as the id.
        return address;
    }
}
