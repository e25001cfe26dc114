/*
 * Drives the plug-in the way Unity does, calling WebViewBridge's Init, Init_PostURL, LoadURL,
 * SetMargins, Destory and onActivityResult on a fresh Activity, then checking the dialog, its
 * views and the WebView clients it installs. The clients' callbacks are invoked by hand in place
 * of the browser engine, and what reached the game is read back from the log lines that
 * UnityPlayer writes under its tag. A visible page is found through the most recent dialog's views
 * by resource name, and a hidden one through the bridge's private field. Each test builds its own
 * Activity and bridge, so no state carries between tests.
 */
package com.melrivel.loa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the plug-in does, through WebViewBridge as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlShadow.class)
public class WebViewBridgeTest {
	/**
	 * Two distinct pages, so a test can tell whether a navigation was followed (URL becomes B) or
	 * only reported (URL stays A).
	 */
	private static final String A = "https://example.com/a", B = "https://example.com/b";
	private Activity activity;
	private WebViewBridge bridge;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		bridge = new WebViewBridge();
	}

	/**
	 * Each entry has the form "object.method(message)", as UnityPlayer logs it, e.g.
	 * "go.OnWebCall(close)".
	 */
	private List<String> unityCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) calls.add(item.msg);
		return calls;
	}

	private WebViewDialog dialog() {
		return (WebViewDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Resolves the id by name at run time, so the views are found in the same way the dialog looks
	 * up its own layout.
	 */
	private <T extends View> T view(String name) {
		return dialog().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private WebView hiddenWebView() {
		// A page opened with the fourth Init argument false has no dialog, so the bridge's private
		// "_mWebView" field is the only way to reach it; renaming that field breaks these tests.
		return ReflectionHelpers.getField(bridge, "_mWebView");
	}

	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	/**
	 * Sends a full down/up pair and reports only whether the down event was consumed; idling the
	 * main looper lets any posted dismiss run before the caller asserts.
	 */
	private boolean pressBack() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		boolean handled = dialog().dispatchKeyEvent(down);
		dialog().dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	@Test
	public void initShowsPageInSizedFullscreenDialogWithOnlyCloseButton() {
		bridge.Init(activity, "go", A, true, false, false, true);
		WebViewDialog first = dialog();
		assertTrue(first.isShowing());
		assertEquals(A, ((WebView) view("webView_main")).getUrl());
		float density = activity.getResources().getDisplayMetrics().density;
		View content = (View) view("layout_top").getParent();
		// With density 2.0 the expected width is the screen width minus (int)(200.5f) = 200
		// pixels.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() - (int) (100 * density + 0.5f),
				content.getLayoutParams().width);
		assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, view("layout_top").getVisibility());
		assertEquals(View.VISIBLE, view("button_backtogame").getVisibility());
		for (String button : new String[] {"button_home", "button_back", "button_forward", "button_refresh"})
			assertEquals(View.INVISIBLE, view(button).getVisibility());

		// Calling Init again must dismiss the first dialog and destroy its WebView rather than
		// stack a second one.
		WebView firstWebView = view("webView_main");
		bridge.Init(activity, "go", B, true, false, false, true);
		assertFalse(first.isShowing());
		assertTrue(shadowOf(firstWebView).wasDestroyCalled());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void linksAreReportedAndFollowedAndMiServerPagesReported() {
		bridge.Init(activity, "go", A, true, false, false, true);
		WebView webView = view("webView_main");
		// In the dialog the client claims the link and loads it itself, so the page moves to B.
		assertTrue(client(webView).shouldOverrideUrlLoading(webView, B));
		assertEquals(B, webView.getUrl());
		client(webView).onPageFinished(webView, B);
		client(webView).onPageFinished(webView, "https://example.com/mi_server/c");
		// Three events yield two messages, so a followed link must not produce a duplicate report.
		assertEquals(List.of("go.OnWebCall(" + B + ")", "go.OnWebCall(https://example.com/mi_server/c)"), unityCalls());
	}

	@Test
	public void closeButtonReturnsToGameOrQuitsTheApp() {
		bridge.Init(activity, "go", A, true, false, false, true);
		view("button_backtogame").performClick();
		assertFalse(dialog().isShowing());
		assertEquals(List.of("go.OnWebCall(close)"), unityCalls());
		assertFalse(activity.isFinishing());

		// Sixth argument true: closing must finish the owning Activity and send no close message,
		// hence the count of one at the end.
		bridge.Init(activity, "go", A, true, false, true, true);
		WebViewDialog quitting = dialog();
		// The button is taken before the second bridge opens its dialog, because dialog()
		// afterwards returns that newer one; the quit must still finish only the first Activity.
		View quit = view("button_backtogame");
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		new WebViewBridge().Init(other, "go", B, true, false, false, true);
		quit.performClick();
		assertFalse(quitting.isShowing());
		assertTrue(activity.isFinishing());
		assertFalse(other.isFinishing());
		assertEquals(1, unityCalls().size());
	}

	@Test
	public void backKeyWalksHistoryThenClosesOnlyWithAccessBackAndNoTopBar() {
		// Back closes the dialog only with the fifth argument true and the seventh false; the two
		// Init calls below each flip one of them and the dialog stays open.
		bridge.Init(activity, "go", A, true, true, false, false);
		WebView webView = view("webView_main");
		shadowOf(webView).pushEntryToHistory(A);
		shadowOf(webView).pushEntryToHistory(B);
		pressBack();
		assertEquals(A, webView.getUrl());
		assertTrue(dialog().isShowing());
		pressBack();
		assertFalse(dialog().isShowing());

		bridge.Init(activity, "go", A, true, true, false, true);
		pressBack();
		assertTrue(dialog().isShowing());
		bridge.Init(activity, "go", A, true, false, false, false);
		pressBack();
		assertTrue(dialog().isShowing());
	}

	@Test
	public void backKeyIsIgnoredInFullScreen() {
		// Sixth argument true (full screen) makes the dialog refuse the back key entirely: the
		// event is not consumed and history stays at B.
		bridge.Init_PostURL(activity, "go", A, true, new byte[0], true, 300, 200);
		WebView webView = view("webView_main");
		shadowOf(webView).pushEntryToHistory(A);
		shadowOf(webView).pushEntryToHistory(B);
		assertFalse(pressBack());
		assertEquals(B, webView.getUrl());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void javaScriptAlertIsConfirmedByItsOkButton() {
		bridge.Init(activity, "go", A, true, false, false, true);
		WebView webView = view("webView_main");
		List<JsResult> confirmed = new ArrayList<>();
		// The receiver collects the result only when the alert confirms it, so an empty list
		// before the click shows nothing confirmed early.
		JsResult result = new JsResult(confirmed::add);
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, A, "hello", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(activity.getResources().getIdentifier("AlerDlgTitle", "string", activity.getPackageName())),
				shadowOf(alert).getTitle().toString());
		assertEquals("hello", shadowOf(alert).getMessage().toString());
		// Not cancelable, so the page's alert can be ended only through the OK button.
		assertFalse(shadowOf(alert).isCancelable());
		assertEquals(activity.getString(activity.getResources().getIdentifier("ok", "string", activity.getPackageName())),
				alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(confirmed.isEmpty());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(result), confirmed);
		assertTrue(result.getResult());
	}

	@Test
	public void hiddenPageReportsNavigationsWithoutFollowingThem() {
		bridge.Init(activity, "go", A, false, false, false, false);
		WebView webView = hiddenWebView();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(webView.getParent());
		assertEquals(A, webView.getUrl());
		// Hidden mode still claims the link but does not load it: the URL stays A and the link is
		// only reported.
		assertTrue(client(webView).shouldOverrideUrlLoading(webView, B));
		assertEquals(A, webView.getUrl());
		assertEquals(List.of("go.OnWebCall(" + B + ")"), unityCalls());

		// A second hidden Init replaces the WebView: the old one is destroyed and the field holds
		// a new one at B.
		bridge.Init(activity, "go", B, false, false, false, false);
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertEquals(B, hiddenWebView().getUrl());
	}

	@Test
	public void postDialogIsSizedTransparentAndWithoutTopBar() {
		byte[] body = "a=1".getBytes(UTF_8);
		bridge.Init_PostURL(activity, "go", A, true, body, false, 300, 200);
		WindowManager.LayoutParams params = dialog().getWindow().getAttributes();
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		// The window must show a transparent background and omit the top bar, unlike the Init
		// dialog.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) shadowOf(dialog().getWindow()).getBackgroundDrawable()).getColor());
		assertEquals(View.GONE, view("layout_top").getVisibility());
		WebView webView = view("webView_main");
		assertEquals(A, webView.getUrl());
		// The shadow's captured postData shows the body was sent through postUrl, not a plain
		// load.
		assertArrayEquals(body, ((PostUrlShadow) Shadow.extract(webView)).postData);

		bridge.Init_PostURL(activity, "go", B, true, body, false, 300, 200);
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void hiddenPostReportsNavigations() {
		byte[] body = "a=1".getBytes(UTF_8);
		// Width and height are 0 here because no dialog is made for a hidden page.
		bridge.Init_PostURL(activity, "go", A, false, body, false, 0, 0);
		WebView webView = hiddenWebView();
		assertNull(ShadowDialog.getLatestDialog());
		assertArrayEquals(body, ((PostUrlShadow) Shadow.extract(webView)).postData);
		assertTrue(client(webView).shouldOverrideUrlLoading(webView, B));
		assertEquals(A, webView.getUrl());
		assertEquals(List.of("go.OnWebCall(" + B + ")"), unityCalls());
	}

	@Test
	public void loadUrlLoadsInTheDialogAndBecomesHome() {
		// Before Init there is no dialog; the call must not fail.
		bridge.LoadURL(B);
		bridge.Init(activity, "go", A, true, false, false, true);
		WebView webView = view("webView_main");
		bridge.LoadURL(B);
		assertEquals(B, webView.getUrl());
		webView.loadUrl("https://example.com/c");
		// Home returns to B, not the initial A, so LoadURL also resets the home page.
		view("button_home").performClick();
		assertEquals(B, webView.getUrl());
	}

	@Test
	public void setMarginsLaysTheContentOut() {
		bridge.SetMargins(1, 2, 3, 4);
		bridge.Init(activity, "go", A, true, false, false, true);
		// Only the call after Init takes effect; the four values become the content's left, top,
		// right and bottom edges as given.
		bridge.SetMargins(10, 20, 110, 220);
		View content = (View) view("layout_top").getParent();
		assertEquals(List.of(10, 20, 110, 220), List.of(content.getLeft(), content.getTop(), content.getRight(), content.getBottom()));
	}

	@Test
	public void destoryDestroysTheWebViewAndDismisses() {
		// With nothing open, Destory only logs under the tag "test".
		bridge.Destory();
		assertEquals("Destory _viewDialog == NULL", ShadowLog.getLogsForTag("test").get(0).msg);
		bridge.Init(activity, "go", A, true, false, false, true);
		WebView webView = view("webView_main");
		bridge.Destory();
		assertNull(webView.getParent());
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertFalse(dialog().isShowing());
		// After Destory the old WebView is detached, so LoadURL must not reach it and its URL
		// stays A.
		bridge.LoadURL(B);
		assertEquals(A, webView.getUrl());

		bridge.Init(activity, "go", A, false, false, false, false);
		WebView hidden = hiddenWebView();
		bridge.Destory();
		assertTrue(shadowOf(hidden).wasDestroyCalled());
	}

	@Test
	public void fileInputOpensPickerAndResultReachesThePage() {
		// Without a pending file chooser, results are declined with false.
		assertFalse(bridge.onActivityResult(1, Activity.RESULT_OK, null));
		bridge.Init(activity, "go", A, true, false, false, true);
		WebView webView = view("webView_main");
		assertFalse(bridge.onActivityResult(1, Activity.RESULT_OK, null));
		List<Uri> received = new ArrayList<>();
		Uri file = Uri.parse("content://files/1");

		shadowOf(webView).getWebChromeClient().openFileChooser(received::add, "", "");
		// The chooser starts a GET_CONTENT picker for any openable type with request code 1, which
		// onActivityResult then matches.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("*/*", picker.intent.getType());
		assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertTrue(bridge.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file)));

		shadowOf(webView).getWebChromeClient().openFileChooser(received::add, "", "");
		// A cancelled result hands null to the page even when data is attached, as the list's
		// second entry shows.
		assertTrue(bridge.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(file)));
		assertEquals(Arrays.asList(file, null), received);
		// Each chooser callback is answered once; a later result finds none pending and is
		// declined.
		assertFalse(bridge.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file)));
	}

	@Test
	public void navigationBarWalksHistoryAndReloads() {
		// Built directly with these arguments, the dialog shows the four navigation buttons that
		// Init hides.
		new WebViewDialog(activity, "go", A, true, false, false, false, true).show();
		WebView webView = view("webView_main");
		for (String button : new String[] {"button_home", "button_back", "button_forward", "button_refresh"})
			assertEquals(View.VISIBLE, view(button).getVisibility());
		shadowOf(webView).pushEntryToHistory(A);
		shadowOf(webView).pushEntryToHistory(B);
		view("button_back").performClick();
		assertEquals(A, webView.getUrl());
		view("button_forward").performClick();
		assertEquals(B, webView.getUrl());
		view("button_refresh").performClick();
		// Refresh calls reload exactly once rather than loading the URL anew.
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}
}
