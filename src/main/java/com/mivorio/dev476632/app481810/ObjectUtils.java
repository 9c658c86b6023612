/*
 * A null-tolerant equality check; Playlist.indexOf uses it to match uris that may be null.
 */
package com.mivorio.dev476632.app481810;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
