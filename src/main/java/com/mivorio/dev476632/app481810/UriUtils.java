/*
 * Answers the website screen's questions about a link from its scheme and text alone, keeping no
 * state.
 */
package com.mivorio.dev476632.app481810;

import android.net.Uri;

/**
 * What the website screen asks about a link: whether it is one of the app's own links, whether
 * the WebView loads it itself, and the forms shown to the user or given to the dialer.
 */
public final class UriUtils {
    /** The scheme of the app's own links, mivorio://ScreenName[/page.html]. */
    public static final String APP_LINK_SCHEME = "mivorio";
    /** The longest text formatDisplayString lets through whole. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    public static boolean isAppLink(final Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /**
     * True for the schemes the WebView loads itself; any other goes to an app or the browser.
     */
    public static boolean isWebViewUri(final Uri uri) {
        final String scheme = uri.getScheme();
        // The comparison is case-sensitive, so a scheme written as "HTTP" counts as foreign unless
        // it is lower-cased first, for example by UriFixer.fixForBrowser.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "content".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme);
    }

    /**
     * The tel URI the dialer takes. A '#' in a number (a service code such as *100#) is read by
     * Uri as the start of a fragment; it is put back into the number and encoded, so that
     * dropping fragments later keeps it.
     */
    public static Uri toDialUri(final Uri uri) {
        if (uri.getEncodedFragment() == null) {
            // Without a fragment the same Uri object is returned.
            return uri;
        }
        // "tel:*100#" has the specific part "*100" and an empty fragment, and it becomes
        // "tel:*100%23".
        return Uri.parse(uri.getScheme() + ":" + uri.getEncodedSchemeSpecificPart() + "%23" + uri.getEncodedFragment());
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String toDisplayString(final Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long display string (a data: or javascript: link) for a toast. */
    public static String formatDisplayString(final String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // The result is 60 characters long, 59 from the text plus the ellipsis, so a 61-character
        // link loses its last two.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
