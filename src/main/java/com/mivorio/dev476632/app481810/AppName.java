/*
 * Reads the application label in two steps: getResourceId gives the manifest's label resource, and
 * getString turns it into text, asking the package manager for the label when there is no
 * resource.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;

/**
 * The app's name, the application label from the manifest.
 */
public final class AppName {

    private AppName() {
    }

    /**
     * The string resource of the application label, 0 when the label is not a resource.
     */
    public static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of resource id, or the application label when id is 0 (no label resource).
     */
    public static String getString(Context context, int id) {
        if (id == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(id);
    }
}
