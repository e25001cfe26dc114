package com.melrivel.loa;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView records no postUrl: this one keeps the body and shows the url as loaded.
 */
@Implements(WebView.class)
public class PostUrlShadow extends ShadowWebView {
	byte[] postData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		this.postData = postData;
		loadUrl(url);
	}
}
