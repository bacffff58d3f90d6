/*
 * Shows a web page in a WebView, taking the page address and header title from the launching
 * intent's extras. While each page loads, the WebView stays hidden behind a progress bar. A load
 * error swaps in a bundled empty page and shows a dialog that closes the activity. onCreate wires
 * the views, the client and the close button, then initWebView applies the settings and starts the
 * load.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import fr.belvoto.telechat.R;

import java.lang.reflect.Method;

public class InsideBrowserSPG extends Activity {

	private ProgressBar progress;
	private WebView browser;
	private TextView tvTitle;
	private ImageView close;

	private String url;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cgu);
		// The launching intent must carry extras. The urlInside value is loaded and title is shown
		// in the header.
		final Bundle bundle = getIntent().getExtras();
		url = bundle.getString("urlInside");
		title = bundle.getString("title");

		progress = findViewById(R.id.progressBar);
		tvTitle = findViewById(R.id.title);
		browser = findViewById(R.id.cguWebView);
		close = findViewById(R.id.cgv_back);

		browser.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
		tvTitle.setText(title);

		// Tries to turn off the legacy WebView cache through reflection. Any failure, such as the
		// class being absent, is swallowed and the page still loads.
		try {
			Class<?> classCacheManager = Class.forName("android.webkit.CacheManager");
			Method m = classCacheManager.getDeclaredMethod("setCacheDisabled", boolean.class);
			m.setAccessible(true);
			m.invoke(null, true);
		} catch (Throwable e) {
			// Do Nothing.
		}

		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hides the WebView at every page start, including redirects, and onPageFinished
				// shows it again, so partly loaded content is never visible.
				browser.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
				
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with the bundled empty page so the WebView's own error
				// content is not left behind the dialog.
				browser.loadUrl("file:///android_asset/empty.html");

				AlertDialog alertDialog = new AlertDialog.Builder(
						InsideBrowserSPG.this).create();
				alertDialog.setTitle(getString(R.string.error));
				alertDialog.setMessage(getString(R.string.error_parse));
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Confirming the dialog also finishes the activity, so a failed
								// load always ends in leaving the screen.
								dialog.dismiss();
								finish();
							}
						});

				// If the dialog cannot be shown, the exception is only printed and the activity
				// stays open on the empty page.
				try {
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

				super.onReceivedError(view, errorCode, description, failingUrl);

			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.INVISIBLE);
				browser.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initWebView();

	}

	private void initWebView(){
		browser.setHorizontalScrollBarEnabled(false);
		final WebSettings ws = browser.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setLoadsImagesAutomatically(true);
		// Caching is turned off here and through LOAD_NO_CACHE as well, which matches the
		// reflective disable in onCreate.
		ws.setAppCacheEnabled(false);
		ws.setGeolocationEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		browser.requestFocus(View.FOCUS_DOWN);

		browser.loadUrl(url);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	      // Report the activity stop to Analytics
	      GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key finishes the activity. Repeats from a held key and
		// all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
