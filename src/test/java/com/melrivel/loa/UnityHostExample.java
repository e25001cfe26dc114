package com.melrivel.loa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does Unity's part under Robolectric. It opens the game's Activity, creates the
 * plug-in's WebViewBridge and calls Init, or Init_PostURL when given a body, then hands each link
 * to the WebView's client as the browser engine would.
 *
 * mvn -q test -Dtest=UnityHostExample -Durl=URL [-Dpost=BODY] [-Dhidden=true] [-Dlinks=URL,URL]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlShadow.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewBridge bridge = new WebViewBridge();
		String url = System.getProperty("url");
		String post = System.getProperty("post");
		boolean visible = !Boolean.getBoolean("hidden");
		if (post == null) {
			bridge.Init(activity, "WebViewObject", url, visible, true, false, true);
		} else {
			bridge.Init_PostURL(activity, "WebViewObject", url, visible, post.getBytes(UTF_8), false, 600, 400);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = visible
				? dialog.findViewById(activity.getResources().getIdentifier("webView_main", "id", activity.getPackageName()))
				: ReflectionHelpers.getField(bridge, "_mWebView");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		for (String link : System.getProperty("links", "").split(",")) {
			if (!link.isEmpty() && client.shouldOverrideUrlLoading(webView, link) && webView.getUrl() != null) {
				client.onPageFinished(webView, webView.getUrl());
			}
		}
		System.out.println(visible ? "The dialog shows: " + webView.getUrl() : "The hidden WebView shows: " + webView.getUrl());
	}
}
