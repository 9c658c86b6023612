/*
 * Shows a web page inside a WebView and decides, for each navigation, whether the WebView loads it
 * or an outside app gets it. The activity builds the WebView in onCreate and installs two inner
 * clients. The chrome client answers geolocation prompts, and the view client routes links by
 * scheme, tracks loading for the toolbar spinner and swaps a failed main page for a retry dialog.
 * State is shared through fields: currentUrl, loading, resumed and the pending geolocation
 * callback. onRequestPermissionsResult finishes the geolocation flow after the runtime permission
 * request.
 */
package com.mivorio.dev476632.app481810;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587545917_9b34d63f59 extends MivorioActivity {
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult checks before
	 * answering the pending geolocation callback.
	 */
	static private String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int unusedIndex = -1;
	private int savedIndex = -1;
	/**
	 * When true, SMS links are not sent to the SMS intent, and any URI the WebView cannot load
	 * goes to the external browser.
	 */
	private boolean handleCustomSchemes = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so the
	 * spinner still appears if the menu is created mid-load.
	 */
	private boolean loading = false;
	/**
	 * Holds the last non-blank URL whose load started, so refresh and Retry aim at the real page
	 * rather than about:blank.
	 */
	private String currentUrl;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;
	/**
	 * The geolocation answer arrives later, from the rationale dialog or
	 * onRequestPermissionsResult, so the callback and origin wait here until then.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; the error dialog is shown only while this is set.
	 */
	private boolean resumed;

	/**
	 * Calls a no-argument WebView method by name through reflection; any lookup, access or
	 * invocation failure is swallowed, so a missing method does nothing. A null webView (after
	 * onRenderProcessGone) is skipped.
	 */
	private void callWebViewMethod(final String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	final class AppWebChromeClient extends WebChromeClient {
		private AppWebChromeClient() {
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
											long estimatedDatabaseSize, long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 3 MB estimate gets a 6 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		/**
		 * If geolocation is off, every prompt is denied. If both location permissions are held,
		 * the origin is allowed at once. Otherwise the callback is parked and permission is
		 * requested, first through a rationale dialog when the system asks for one.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Website_1587545917_9b34d63f59.this.geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website_1587545917_9b34d63f59.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website_1587545917_9b34d63f59.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Third argument false means the decision is not remembered for the origin, so
					// the next prompt asks again.
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// The system wants a rationale when the user denied the permission before.
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Website_1587545917_9b34d63f59.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(
									Website_1587545917_9b34d63f59.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 matches the check in
									// onRequestPermissionsResult, which then invokes geoCallback.
									ActivityCompat.requestPermissions(Website_1587545917_9b34d63f59.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default:
								    // do nothing
								}
							}
						};
						// Dismissing the dialog by back or by touching outside also denies, so the
						// page is not left waiting for an answer.
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}

						};
						new android.support.v7.app.AlertDialog.Builder(Website_1587545917_9b34d63f59.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					} else {
						ActivityCompat.requestPermissions(Website_1587545917_9b34d63f59.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation turned off for this screen: deny without asking.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class AppWebViewClient extends WebViewClient {
		/**
		 * The last URL this client routed; an intercepted about:blank replays it. It starts empty.
		 */
		String lastUrl = "";

		private AppWebViewClient() {
		}

		/**
		 * Records the URI as lastUrl before trying, even if the launch then fails. Returns true
		 * only if startActivity did not throw; on failure it shows the toast unless errorMessageId
		 * is 0.
		 */
		private boolean launchAction(final String action, final Uri uri, final int errorMessageId) {
			this.lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				Website_1587545917_9b34d63f59.this.startActivity(intent);
				return true;
			} catch (final Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as launchAction, but the intent comes from IntentUtils.createSmsIntent and
		 * failure always shows the generic message.
		 */
		private boolean launchUri(final Uri uri, final String scheme) {
			this.lastUrl = uri.toString();
			try {
				final Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				Website_1587545917_9b34d63f59.this.startActivity(intent);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (Website_1587545917_9b34d63f59.this.refreshItem != null) {
				// A null action view puts back the refresh item's normal icon in place of the
				// ProgressBar.
				android.support.v4.view.MenuItemCompat.setActionView(Website_1587545917_9b34d63f59.this.refreshItem, null);
			}
			// Flushes cookies gathered during the load to persistent storage.
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page that handleLoadError loads leaves canGoBack
			// false, so the back key closes the screen instead of stepping to the failed entry.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the page that failed, which Retry and
			// refresh reload.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Legacy callback; both overloads pass the failing URL to the same handler.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			// This overload also fires for subresources; handleLoadError ignores any URL that is
			// not currentUrl.
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Reacts only when the main page failed. For example, a broken image URL differs from
		 * currentUrl and is ignored. The page is replaced with about:blank, but currentUrl
		 * survives because onPageStarted skips blank.
		 */
		private void handleLoadError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// Notify the user only while the activity is in the foreground
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Website_1587545917_9b34d63f59.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Reloads the page that failed, since currentUrl was not overwritten
							// by the blank page.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// After destroy the field is nulled; callWebViewMethod, onKeyDown, refresh and
			// onSaveInstanceState all check for null. Returning true tells the system the app
			// handled the crash, so the app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when the link was handled outside the WebView (or swallowed) and false to
		 * let the WebView load it. Checks run in order: app links, fixed schemes, the
		 * custom-scheme branch, the asset root, about:blank, then ordinary URLs.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Website_1587545917_9b34d63f59.this, uri)) {
					// A failed app link only shows a toast; the WebView still does not load it.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				launchAction(Intent.ACTION_DIAL, UriFixer.fix(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriFixer.fix(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriFixer.fix(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriFixer.fix(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriFixer.fix(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriFixer.fix(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Every URI reaching here is either loaded in the WebView (if it can handle it) or
			// sent to the browser after UriFixer.fixForBrowser.
			if (handleCustomSchemes) {
				Uri correctedUri = null;
				String correctedUrl = null;
				try {
					if (UriUtils.isWebViewUri(uri)) {
						lastUrl = url;
						return false;
					}
					correctedUri = UriFixer.fixForBrowser(uri);
					correctedUrl = correctedUri.toString();
					try {
						IntentUtils.openInBrowser(view.getContext(), correctedUrl);
					} catch (final ActivityNotFoundException x) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = correctedUrl;
					return true;
				} catch (final Exception e) {
					if (UriUtils.isWebViewUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (correctedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(correctedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = correctedUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = url;
					return true;
				}
			}
			// The asset root is loaded by the WebView itself.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank navigation replays lastUrl. If the previous link was tel:123, handleUrl
			// reopens the dialer; an http link is loaded again in the WebView. The replayed URI is
			// not about:blank, so this does not recurse again.
			if ("about:blank".equalsIgnoreCase(url)) {
				final Uri uriLast = Uri.parse(lastUrl);
				if (uriLast != null) {
					final String lastScheme = uriLast.getScheme();
					final boolean knownScheme = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if (knownScheme) {
						handleUrl(view, uriLast);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Ordinary pages: remember the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Null or empty URLs are swallowed and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}

    /**
     * Swaps the refresh icon for a ProgressBar; does nothing until onCreateOptionsMenu has set
     * refreshItem.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
    }

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1587545917_9b34d63f59_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}



	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Clients and settings are set before anything loads. The page source is chosen in priority
	 * order: an asset path from the intent extra, then saved WebView state, then the default URL
	 * resource.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Website_1587545917_9b34d63f59_activity_title);

		// Must run before the getInstance calls in onPageFinished, onResume and onPause.
		CookieSyncManager.createInstance(this);

		webView = this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		// Turns on the WebView setting only when the same flag the chrome client checks is set.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under this package's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later, mixed content uses compatibility mode and third-party cookies
			// are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom-related settings, while the on-screen zoom buttons stay hidden
		// either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {
				// Downloads go to whatever app handles the URL and MIME type; if none exists, the
				// URL opens in the browser.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException x) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}

		});

		String url = "";
		final Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev476632.app481810.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Website_1587545917_9b34d63f59" + url;
			webView.loadUrl(url);
			// Returning here skips restoring saved state, so an explicit page in the intent wins
			// over it.
			return;
		}

		// Restore saved state
		if (savedInstanceState != null) {
			// Restores the back/forward list saved in onSaveInstanceState instead of loading the
			// default page.
			webView.restoreState(savedInstanceState);
			return;
		}
		webView.loadUrl(getString(R.string.Website_1587545917_9b34d63f59_webview_content));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// A load may have started before the menu existed, so the spinner is applied here when
		// loading is still true.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
            showLoadingIndicator();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back steps through WebView history first; with a null webView or no history it falls to
		// the default behavior.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (this.webView != null) {
				// Loading currentUrl rather than calling reload matters after an error, when the
				// WebView sits on about:blank and reload would only reload the blank page.
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing, and clears resumed so no error dialog opens in
		// the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Handles only request code 1 while a callback is pending. An empty result array (an
		// interrupted request) counts as denied, and any denial blocks access: [GRANTED, DENIED]
		// gives false.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			this.geoCallback.invoke(this.geoOrigin, allGranted, false);
			// Cleared so a later result cannot answer the same prompt twice.
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView history that onCreate restores when no intent page is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
