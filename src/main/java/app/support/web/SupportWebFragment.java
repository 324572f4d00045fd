/*
 * Shows the support site in a WebView. onCreateView sets up the app bar through the host activity,
 * picks a cache mode from the network state, and installs clients. Pages under the support prefix
 * load in place behind a connecting screen until progress reaches 100, other links open in an
 * external viewer, and load errors switch to an error layout that shows the message and has a
 * retry button. The back key steps through WebView history before it leaves the screen.
 */
package app.support.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.permissions.PermissionRationaleListener;

/**
 * Web view for customer service
 */
public class SupportWebFragment extends Fragment {

	public WebView webView = null;
	public LinearLayout errorLayout = null;
	public ConstraintLayout connectingLayout = null;
	/**
	 * Set by onReceivedError, then read and cleared by the retry button.
	 */
	public String failedUrl = null;

	public SupportWebFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_support_web, container, false);

		FragmentActivity activity = getActivity();
		// Both casts need the activity to implement PermissionRationaleListener and extend
		// AppCompatActivity. The host receives onRationaleRequested, then onPermissionDenied with
		// the support title string.
		if ((activity instanceof PermissionRationaleListener) && (activity instanceof AppCompatActivity)) {
			((PermissionRationaleListener)activity).onRationaleRequested();
			((PermissionRationaleListener)activity).onPermissionDenied(getString(R.string.support_app_bar_title));
			ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		}



		errorLayout = (LinearLayout)root.findViewById(R.id.support_error_layout);
		connectingLayout = (ConstraintLayout)root.findViewById(R.id.connecting_layout);
		webView = (WebView)root.findViewById(R.id.support_webview);
		if (webView != null) {
			// Starts with the error layout hidden and the connecting layout shown before the first
			// load.
			setErrorVisible(false);

			try {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				if (getActivity() != null) {
					ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					// Counts as offline when there is no manager, no active network, or it is not
					// connected. Offline, LOAD_CACHE_ELSE_NETWORK lets cached pages show; online,
					// the default cache mode is used.
					if ((cm == null) || (cm.getActiveNetworkInfo() == null) || !cm.getActiveNetworkInfo().isConnected()) {
						webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					} else {
						webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					}
				}

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// Show the connecting layout while support pages load.
						if (url != null) {
							// Only pages under the support prefix bring the connecting layout
							// back.
							if (url.startsWith("https://support.example/hc/en-us")) {
								if (connectingLayout != null) {
									connectingLayout.setVisibility(View.VISIBLE);
								}
							}
						}
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true stops the WebView from loading the URL; an ACTION_VIEW
						// intent hands it to another app instead.
						if (!url.startsWith("https://support.example/hc/en-us")) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							return true;
						}
						return false;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);

						// Saved so the retry button can reload the page that failed.
						failedUrl = failingUrl;
						setErrorVisible(true);

						// Display error information in the error layout
						if (errorLayout != null) {
							TextView errorTextView = (TextView)errorLayout.findViewById(R.id.support_error_text);
							if (errorTextView != null) {
								errorTextView.setText(description);
							}
						}
					}
				});

				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						// Once the web content has finished loading, hide the connecting layout and show the page
						if (progress >= 100) {
							if ((connectingLayout != null) && (webView != null)) {
								connectingLayout.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);
							}
						}
						super.onProgressChanged(view, progress);
					}
				});
				webView.loadUrl("https://support.example/hc/en-us");
			}
			catch (NullPointerException npe) {
			}
		}

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN means one back press steps back one page, not two.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;

					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (webView.canGoBack()) {
								webView.goBack();
								return true;
							}
							// With no history left, returning false lets the activity handle back
							// and leave the screen.
							break;
					}
				}

				return false;
			}
		});

		Button retryButton = (Button)root.findViewById(R.id.support_retry_button);
		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setErrorVisible(false);
					// Retries the failed URL when it lies under the support prefix; otherwise
					// reloads the support home page.
					if ((failedUrl != null) && failedUrl.startsWith("https://support.example/hc/en-us")) {
						webView.loadUrl(failedUrl);
					}
					else {
						webView.loadUrl("https://support.example/hc/en-us");
					}
					failedUrl = null;
				}
			});
		}

		return root;
	}


	/**
	 * With true, clears the failed page by loading about:blank, hides the connecting layout and
	 * shows the error layout. With false, hides the error layout and shows the connecting layout.
	 */
	public final void setErrorVisible(boolean visible) {
		if (webView != null) {
			if (visible) {
				webView.loadUrl("about:blank");
			}
			webView.setVisibility(visible ? View.GONE : View.GONE);
		}
		if (connectingLayout != null) {
			connectingLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (errorLayout != null) {
			errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}
