/*
 * Checks how the Website_1587545917_9b34d63f59 activity handles its WebView under Robolectric. It
 * covers which bundled page opens, how links go to other apps, to the app's own screens or to the
 * browser, refresh and load errors, Back through history, downloads, the geolocation prompt, and
 * UriFixer's rules for each link kind. setUp builds a fresh resumed activity and keeps its WebView
 * and the client the activity installed. The tests call the client's callbacks directly, as the
 * WebView would, and read the results from started activities, toasts and dialogs. follow pairs
 * one shouldOverrideUrlLoading call with the next started activity.
 */
package com.mivorio.dev476632.app481810;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset address of the bundled pages, which live in the assets folder of the same name.
     */
    private static final String PAGES = "file:///android_asset/Website_1587545917_9b34d63f59";
    private Application app;
    private Website_1587545917_9b34d63f59 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume; idle then runs the work it
        // posted.
        activity = Robolectric.buildActivity(Website_1587545917_9b34d63f59.class).setup().get();
        AppHost.idle();
        webView = activity.webView;
        // The client the activity set on its WebView, whose callbacks the tests call by hand.
        client = shadowOf(webView).getWebViewClient();
    }

    /** Follows a link as the WebView would; returns the activity it started, or null. */
    private Intent follow(String url, boolean handled) {
        // The url is the failure message, so a broken case names its link; handled says whether
        // the client must claim the link.
        assertEquals(url, handled, client.shouldOverrideUrlLoading(webView, url));
        // Gives null when the link started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensOnContentOrOnTheNamedBundledPage() throws Exception {
        // Without an extra the activity loads index.html. The asset opens prove both pages are
        // bundled, since open throws for a missing file.
        assertEquals(PAGES + "/index.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("Website_1587545917_9b34d63f59/index.html").close();
        activity.getAssets().open("Website_1587545917_9b34d63f59/about.html").close();

        // The page path in EXTRA_NAVIGATION_PAGE is appended to the asset address.
        Intent intent = new Intent(app, Website_1587545917_9b34d63f59.class)
                .putExtra(IntentUtils.EXTRA_NAVIGATION_PAGE, "/about.html");
        Website_1587545917_9b34d63f59 other = Robolectric.buildActivity(Website_1587545917_9b34d63f59.class, intent).setup().get();
        assertEquals(PAGES + "/about.html", shadowOf(other.webView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirApps() {
        // The encoded space is dropped from a tel link, so 555%200100 dials 5550100.
        Intent dial = follow("tel:555%200100", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // An sms link opens with ACTION_VIEW. Its body query moves into the sms_body extra and is
        // cut from the data.
        Intent sms = follow("sms:5550100?body=Hi", true);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals("Hi", sms.getStringExtra("sms_body"));
        // Spaces are removed from the number but kept in the message body.
        Intent text = follow("sms:555 0199?body=See you at the show", true);
        assertEquals("sms:5550199", text.getDataString());
        assertEquals("See you at the show", text.getStringExtra("sms_body"));
        // smsto links go out with ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, follow("smsto:5550100", true).getAction());

        // mailto, geo, market and vnd.youtube links go out with their data unchanged.
        assertEquals("mailto:podcast@example.com?subject=Hello%20show",
                follow("mailto:podcast@example.com?subject=Hello%20show", true).getDataString());
        assertEquals("geo:0,0?q=Studio", follow("geo:0,0?q=Studio", true).getDataString());
        assertEquals("market://details?id=x", follow("market://details?id=x", true).getDataString());
        assertEquals("vnd.youtube:dQw4w9WgXcQ", follow("vnd.youtube:dQw4w9WgXcQ", true).getDataString());

        // Bundled pages and unknown schemes stay in the WebView: they are not handled and nothing
        // is started.
        assertNull(follow(PAGES + "/about.html", false));
        assertNull(follow("myapp://thing", false));
    }

    @Test
    public void linkNoAppTakesShowsItsToast() {
        // checkActivities makes a start fail when no activity resolves, so each link falls back to
        // its toast. tel gets the dialer message, sms the general one and mailto the email one.
        shadowOf(app).checkActivities(true);
        assertNull(follow("tel:5550100", true));
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(follow("sms:5550100", true));
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertNull(follow("mailto:a@example.com", true));
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheAppsOwnScreen() {
        // The app's own scheme with a screen name starts that screen, and a path after the name
        // goes into EXTRA_NAVIGATION_PAGE.
        Intent episodes = follow("mivorio://Podcast13122", true);
        assertEquals(Podcast13122.class.getName(), episodes.getComponent().getClassName());

        Intent page = follow("mivorio://Website_1587545917_9b34d63f59/about.html", true);
        assertEquals("/about.html", page.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE));

        // An unknown screen name is still claimed, nothing starts, and failed_to_open_url shows
        // the link.
        assertNull(follow("mivorio://NoSuchScreen", true));
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withCustomSchemesWhatTheWebViewCannotLoadGoesToTheBrowser() throws Exception {
        // handleCustomSchemes is private and is off in the other tests, so reflection turns it on
        // for this one.
        java.lang.reflect.Field field = Website_1587545917_9b34d63f59.class.getDeclaredField("handleCustomSchemes");
        field.setAccessible(true);
        field.set(activity, true);

        // An unknown scheme now goes to a browsable VIEW intent, with the scheme in lower case and
        // the space encoded.
        Intent browser = follow("MyApp://open thing", true);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("myapp://open%20thing", browser.getDataString());
        // sms keeps its own handling, and https still loads in the WebView.
        assertEquals("sms", follow("sms:5550100", true).getData().getScheme());
        assertNull(follow("https://127.0.0.1/page", false));
    }

    @Test
    public void refreshReloadsAndShowsProgressUntilThePageFinishes() {
        // index finishes loading, then about.html is loaded and a load of about:blank starts.
        // Refresh must reload index, the last page that finished, rather than the last one loaded
        // or started.
        String page = PAGES + "/index.html";
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        webView.loadUrl(PAGES + "/about.html");
        client.onPageStarted(webView, "about:blank", null);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // Once a load starts, the refresh item's action view becomes a ProgressBar shown on the
        // toolbar, until onPageFinished removes it.
        client.onPageStarted(webView, page, null);
        AppHost.idle();
        assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
        assertTrue(activity.refreshItem.getActionView().isShown()); // on the toolbar, not in the overflow
        client.onPageFinished(webView, page);
        assertNull(activity.refreshItem.getActionView());
    }

    @Test
    public void failedMainPageShowsConnectionDialogWhoseRetryReloads() {
        // An error for another resource, such as the stylesheet, is ignored; only an error for the
        // page itself blanks the view and shows the dialog.
        String page = "http://127.0.0.1:1/missing.html";
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:1/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        // The failed page is replaced by about:blank, but Retry loads the failed url again, not
        // the blank page.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistory() {
        // Two history entries, so the first Back steps to index and is consumed.
        shadowOf(webView).pushEntryToHistory(PAGES + "/index.html");
        shadowOf(webView).pushEntryToHistory(PAGES + "/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(PAGES + "/index.html", webView.getUrl());
        // at the first page Back is the activity's own again
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // goBack ran only once, so the second Back did not step the WebView.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // once the renderer is gone Back is the activity's own too
        client.onRenderProcessGone(webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void downloadGoesToTheAppForItsTypeElseTheBrowser() {
        String url = "http://127.0.0.1:8765/episode1.mp3";
        // The download first opens as VIEW with its mime type, for an app that takes that type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", null, "audio/mpeg", 10);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // With resolution checked and only a browser registered for the plain browsable intent,
        // the typed intent finds no app. The download then goes to the browser without a type.
        shadowOf(app).checkActivities(true);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browserIntent, browser);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", null, "audio/mpeg", 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void geolocationPromptIsDeniedWhileGeolocationIsOff() {
        // The callback's arguments are joined into one string, so one assertion checks the origin
        // and both flags.
        final Object[] answer = new Object[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin + " " + allow + " " + retain;
                    }
                });
        assertEquals("http://127.0.0.1 false false", answer[0]);
    }

    @Test
    public void fixerRulesPerLinkKind() {
        // 5432: tel, sms, market
        assertEquals("tel:5550100", UriFixer.fix(Uri.parse(" TEL://555 0100"), 5432).toString());
        // toDialUri and then fix keep the star and encode the hash as %23.
        assertEquals("tel:*100%23", UriFixer.fix(UriUtils.toDialUri(Uri.parse("tel:*100#")), 5432).toString());
        // market gains its two slashes, the &amp; entity becomes a plain &, and the fragment is
        // dropped.
        assertEquals("market://details?id=a&b=c", UriFixer.fix(Uri.parse("market:details?id=a&amp;b=c#x"), 5432).toString());
        // 5418: mailto, geo keep their spaces, encoded
        assertEquals("mailto:a@b.c?subject=Hi%20there", UriFixer.fix(Uri.parse("mailto://a@b.c?subject=Hi there"), 5418).toString());
        // 5383: vnd.youtube, a bare video id
        assertEquals("vnd.youtube:abc", UriFixer.fix(Uri.parse("vnd.youtube://www.youtube.com/watch?v=abc&t=1"), 5383).toString());
        // A bare id with a query keeps only the id.
        assertEquals("vnd.youtube:abc", UriFixer.fix(Uri.parse("vnd.youtube://abc?feature=share"), 5383).toString());
        // the browser gets an address with a scheme
        assertEquals("http://127.0.0.1/a", UriFixer.fixForBrowser(Uri.parse("127.0.0.1/a")).toString());
    }
}
