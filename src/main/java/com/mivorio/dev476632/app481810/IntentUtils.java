/*
 * Builds and starts the intents for outbound links, and keeps no state. createSmsIntent only
 * builds an sms intent for the caller to start. openAppLink resolves one of the app's own
 * activities, starts it and reports whether it could. openInBrowser starts a VIEW intent and lets
 * ActivityNotFoundException through to the caller.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The intents the website screen sends its links out with.
 */
public final class IntentUtils {
    /** The bundled page, under assets/Website_1587545917_9b34d63f59, the website screen opens on. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev476632.app481810.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * The messaging app's intent for an sms or smsto link (sms:number?body=text). smsto starts a
     * message to the number (SENDTO), sms opens it (VIEW); the body goes in the sms_body extra.
     */
    public static Intent createSmsIntent(final Uri uri, final String scheme) {
        final String part = uri.getSchemeSpecificPart();
        // Example: sms:555?body=hi gives part 555?body=hi, query 3, number 555 and an sms_body
        // extra of hi. Without a ? the whole part is the number.
        final int query = part.indexOf('?');
        final String number = query < 0 ? part : part.substring(0, query);
        final String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        final Intent intent = new Intent(action, Uri.fromParts(scheme, number, null));
        if (query >= 0) {
            // Every &-separated pair is checked but only body= pairs are used; a later one
            // replaces an earlier one, since putExtra overwrites the key.
            for (final String pair : part.substring(query + 1).split("&")) {
                if (pair.startsWith("body=")) {
                    intent.putExtra("sms_body", pair.substring("body=".length()));
                }
            }
        }
        return intent;
    }

    /**
     * Opens the app's own screen an app link names: mivorio://ScreenName opens the activity
     * ScreenName of the app's package, and a path (mivorio://ScreenName/page.html) is passed as
     * the bundled page to open. False when the app has no such screen.
     */
    public static boolean openAppLink(final Activity activity, final Uri uri) {
        final String name = uri.getAuthority();
        if (name == null || name.length() == 0) {
            return false;
        }
        final Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + name);
        final String page = uri.getPath();
        // A bare / is longer than nothing but names no page, so only longer paths are passed on.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            // Looking the component up first turns an undeclared screen into NameNotFoundException
            // and a false result, instead of a start that fails.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            activity.startActivity(intent);
            return true;
        } catch (final PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Views the URL in the browser (or the app that takes its scheme). Throws
     * ActivityNotFoundException when none is there.
     */
    public static void openInBrowser(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }
}
