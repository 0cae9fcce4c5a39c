/*
 * Checks the game's two web overlays, the embedded EmbedWebView and the singleton ActivityWebView,
 * along with opening pages in the browser. Each test drives Lua calls through GameTestHelper,
 * finds the WebView in the activity's content tree and inspects it through Robolectric shadows.
 * Answers to Lua are read with awaitEvent; a missing answer is shown by syncGL followed by
 * CallResult still at -1. A loopback HTTP server answers every path with the current cdnBody and
 * counts requests under /cdn/, which shows when the overlay really fetched.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanveria.app.ActivityWebView;
import com.lanveria.app.EmbedWebView;
import com.lanveria.iloveddz.uc.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** In-game web views, web pages and the terms of service. */
@RunWith(AppTestRunner.class)
public class WebViewTest {
	private HttpServer server;
	private String base;
	/**
	 * Written from the server's handler thread and read by the test thread, hence atomics.
	 */
	private final AtomicInteger cdnHits = new AtomicInteger();
	/**
	 * Swapped mid-test to tell a cached answer from a fresh fetch.
	 */
	private final AtomicReference<String> cdnBody = new AtomicReference<String>("version one");
	private GameTestHelper helper;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				if (ex.getRequestURI().getPath().startsWith("/cdn/")) {
					cdnHits.incrementAndGet();
				}
				// Every path gets the same 200 answer, so a page load does not fail on its own;
				// only /cdn/ requests are counted.
				byte[] body = cdnBody.get().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		helper = GameTestHelper.start();
		// the overlay is a singleton that Game.onDestroy releases; start each test without one
		ActivityWebView.releaseInstance();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void embeddedWebViewLoadsNavigatesAndCloses() throws Exception {
		String url = base + "/page.html";
		// Position and size are in pixels; the empty tip and context still count as given, which
		// NewWebView requires.
		helper.call("NewWebView", "{\"x\":100,\"y\":50,\"width\":640,\"height\":360,\"url\":\"" + url
				+ "\",\"tip\":\"\",\"context\":\"\"}");
		WebView web = findWebView();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The WebView sits in an inner layout whose padding places it: left and top padding are x
		// and y.
		View inner = (View) web.getParent();
		assertEquals(100, inner.getPaddingLeft());
		assertEquals(50, inner.getPaddingTop());
		EmbedWebView.instance.changeWebViewPosAndSize(10, 20, 320, 180);
		// Right and bottom padding fill the rest of the screen: 10 + 320 = 330 comes off the width
		// and 20 + 180 = 200 off the height.
		assertEquals(EmbedWebView.mScreenWidth - 330, inner.getPaddingRight());
		assertEquals(EmbedWebView.mScreenHeight - 200, inner.getPaddingBottom());
		// the app's own links are not left to the WebView
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lanveria://ddz/close"));

		helper.call("SetWebViewUrl", "{\"url\":\"" + base + "/two.html\"}");
		assertEquals(base + "/two.html", shadowOf(web).getLastLoadedUrl());

		// at the first page Lua hears State 0; with history the view goes back
		helper.clear("GoBackWebViewUrl");
		helper.call("GoBackWebView");
		assertEquals("{\"State\":0}", helper.awaitEvent("GoBackWebViewUrl", 2000));
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(base + "/two.html");
		helper.clear("GoBackWebViewUrl");
		helper.call("GoBackWebView");
		// With two history entries goBack runs once, and after syncGL CallResult is still -1,
		// showing that no State event was sent.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		syncGL();
		assertEquals(-1, helper.getInt("GoBackWebViewUrl", "CallResult", -1));

		helper.call("HideView");
		assertEquals(View.GONE, web.getVisibility());
		helper.call("ShowView", "{\"context\":\"help\"}");
		assertEquals(View.VISIBLE, web.getVisibility());

		// Back in the web view goes to the game
		int keys = helper.engineCount("nativeKeyDown");
		// Back pressed in the view reaches the engine's nativeKeyDown with key code 4,
		// KEYCODE_BACK. awaitEngine waits for the call count to rise because the call may arrive
		// later.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitEngine("nativeKeyDown", keys);
		assertEquals("4", helper.engine("nativeKeyDown"));

		// DelView removes and destroys the view; a later ShowView has nothing to show and creates
		// nothing.
		helper.call("DelView");
		assertNull(findWebView());
		assertTrue(shadowOf(web).wasDestroyCalled());
		helper.call("ShowView", "{\"context\":\"help\"}");
		assertNull(findWebView());
	}

	@Test
	public void embeddedWebViewWithoutUrlShowsFeedbackHtmlOrTheGivenHtml() throws Exception {
		// The feedback texts are stored first. With an empty URL, context faq or help picks one of
		// them, and any other context is loaded as HTML itself.
		helper.call("sendFeedbackInfo", "{\"faqhtml\":\"<p>faq</p>\",\"helphtml\":\"<p>help</p>\"}");
		helper.call("NewWebView", newWebView("", "faq"));
		assertEquals("<p>faq</p>", shadowOf(findWebView()).getLastLoadDataWithBaseURL().data);
		helper.call("NewWebView", newWebView("", "help"));
		assertEquals("<p>help</p>", shadowOf(findWebView()).getLastLoadDataWithBaseURL().data);
		helper.call("NewWebView", newWebView("", "<b>given</b>"));
		assertEquals("<b>given</b>", shadowOf(findWebView()).getLastLoadDataWithBaseURL().data);
		// ShowView with a context reloads the matching text into the current view.
		helper.call("ShowView", "{\"context\":\"faq\"}");
		assertEquals("<p>faq</p>", shadowOf(findWebView()).getLastLoadDataWithBaseURL().data);

		// tip and context are required: without them the old view goes and none is shown
		helper.call("NewWebView", "{\"x\":0,\"y\":0,\"width\":10,\"height\":10,\"url\":\"" + base + "\"}");
		assertNull(findWebView());
	}

	@Test
	public void activityWebViewTalksWithThePageAndLua() throws Exception {
		String url = base + "/act.html";
		// No height is given here, and the view is built all the same.
		helper.call("NewActivityWebView", "{\"x\":0,\"y\":0,\"width\":1280,\"url\":\"" + url + "\",\"tip\":\"\"}");
		WebView web = findWebView();
		// The activity overlay uses fixed resource ids for the view and its two layouts, so these
		// asserts check the nesting as well as the type.
		assertEquals(R.id.id_activity_webview, web.getId());
		assertEquals(R.id.id_activity_webview_innerlayout, ((View) web.getParent()).getId());
		assertEquals(R.id.id_activity_webview_outterlayout, ((View) web.getParent().getParent()).getId());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lanveria://ddz/close"));
		ActivityWebView.getInstance().changeWebViewPosAndSize(10, 20, 640, 360);
		// As for the embedded view, 650 = 10 + 640 and 380 = 20 + 360 come off the screen size as
		// right and bottom padding.
		assertEquals(ActivityWebView.mScreenWidth - 650, ((View) web.getParent()).getPaddingRight());
		assertEquals(ActivityWebView.mScreenHeight - 380, ((View) web.getParent()).getPaddingBottom());

		// a page load shows the loading tip (the string when Lua gives none)
		WebViewClient client = shadowOf(web).getWebViewClient();
		// onPageStarted shows a ProgressDialog with the tip, falling back to the loading string
		// resource for an empty tip; onPageFinished closes it.
		client.onPageStarted(web, url, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		assertEquals(helper.game.getString(R.string.lanveria_activity_webview_loading),
				shadowOf((ProgressDialog) loading).getMessage().toString());
		client.onPageFinished(web, url);
		assertTrue(!loading.isShowing());

		// The page reaches Java through the ActWorker bridge; js() calls its methods by
		// reflection, as a page script would.
		Object worker = shadowOf(web).getJavascriptInterface("ActWorker");
		// The events are cleared so each await sees only the answer to its own call.
		helper.clear("onJSActWorkerMethodBeenCalled");
		helper.clear("onJSModuleBeenCalled");
		helper.clear("onJSCloseBeenCalled");
		js(worker, "send", "hello");
		assertEquals("{\"param\":\"hello\"}", helper.awaitEvent("onJSActWorkerMethodBeenCalled", 2000));
		// module passes the text on because it holds md5; the payload's param is the text itself.
		js(worker, "module", "{\"md5\":\"a1\"}");
		assertEquals("{\"md5\":\"a1\"}",
				new JSONObject(helper.awaitEvent("onJSModuleBeenCalled", 2000)).getString("param"));
		js(worker, "close");
		// close sends no payload and is seen only as CallResult 1 on onJSCloseBeenCalled.
		awaitFailed("onJSCloseBeenCalled");

		helper.call("callActJSRenderMethodByLua", "{\"param\":\"it's\"}");
		// The Lua text is put in single quotes inside a javascript: URL, so its apostrophe is
		// escaped with a backslash.
		assertEquals("javascript:BOY.svrResponse('it\\'s')", shadowOf(web).getLastLoadedUrl());
		helper.call("callActJSSvrTimeout", "{\"param\":\"t1\"}");
		assertEquals("javascript:BOY.doSvrTimeout('t1')", shadowOf(web).getLastLoadedUrl());
		helper.call("SetActivityWebViewUrl", "{\"url\":\"" + base + "/b.html\"}");
		assertEquals(base + "/b.html", shadowOf(web).getLastLoadedUrl());

		helper.clear("GoBackWebViewUrl");
		helper.call("GoBackActivityWebView");
		assertEquals("{\"State\":0}", helper.awaitEvent("GoBackWebViewUrl", 2000));

		helper.call("DelActivityView");
		assertNull(findWebView());
		// once deleted, a new position changes nothing; without a tip a new view opens all the same
		ActivityWebView.getInstance().changeWebViewPosAndSize(10, 20, 640, 360);
		helper.call("NewActivityWebView", "{\"x\":0,\"y\":0,\"width\":1280,\"url\":\"" + url + "\"}");
		assertNotNull(findWebView());
	}

	@Test
	public void activityWebViewReportsLoadErrorsAndFiltersModuleCalls() throws Exception {
		String url = base + "/act.html";
		helper.call("NewActivityWebView", "{\"x\":0,\"y\":0,\"width\":1280,\"height\":720,\"url\":\"" + url
				+ "\",\"tip\":\"wait\"}");
		WebView web = findWebView();
		helper.clear("WebViewLoadUrlError");
		// Error code -2 and the description pass through unchanged: the user sees the load-failed
		// toast, and Lua gets the code, description and failing URL.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME", url);
		assertEquals(helper.game.getString(R.string.lanveria_activity_webview_load_activity_failed),
				ShadowToast.getTextOfLatestToast());
		JSONObject error = new JSONObject(helper.awaitEvent("WebViewLoadUrlError", 2000));
		assertEquals(-2, error.getInt("errorCode"));
		assertEquals("net::ERR_NAME", error.getString("description"));
		assertEquals(url, error.getString("failingUrl"));

		// module() passes only texts with "md5", and at most one a second
		Object worker = shadowOf(web).getJavascriptInterface("ActWorker");
		helper.clear("onJSModuleBeenCalled");
		// Text without md5 is dropped: syncGL followed by CallResult -1 shows that no event was
		// sent.
		js(worker, "module", "no hash here");
		syncGL();
		assertEquals(-1, helper.getInt("onJSModuleBeenCalled", "CallResult", -1));
		// Waiting just over a second puts the next calls outside the one-per-second window,
		// whatever the earlier call did to it.
		Thread.sleep(1100);
		js(worker, "module", "{\"md5\":\"first\"}");
		// Sent right after first, within the same second, so it is dropped.
		js(worker, "module", "{\"md5\":\"second\"}");
		assertEquals("{\"md5\":\"first\"}",
				new JSONObject(helper.awaitEvent("onJSModuleBeenCalled", 2000)).getString("param"));
		// Once the GL queue has drained, the section still holds first, showing that second never
		// overwrote it.
		syncGL();
		assertEquals("{\"md5\":\"first\"}",
				new JSONObject(helper.get("onJSModuleBeenCalled", "onJSModuleBeenCalled_result")).getString("param"));
	}

	@Test
	public void activityWebViewCachesVersionedCdnResources() throws Exception {
		helper.call("NewActivityWebView", "{\"x\":0,\"y\":0,\"width\":1280,\"url\":\"" + base + "/act.html\",\"tip\":\"\"}");
		WebView web = findWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		String cdn = base + "/cdn/";
		// without init() nothing is intercepted
		assertNull(client.shouldInterceptRequest(web, cdn + "img/a.png?FRONTVER=1"));
		js(shadowOf(web).getJavascriptInterface("ActWorker"), "init", cdn);

		// A png under the prefix with FRONTVER is fetched and saved under the hidden package
		// folder in external storage, keyed by its path below the prefix.
		assertEquals("version one", body(client.shouldInterceptRequest(web, cdn + "img/a.png?FRONTVER=1")));
		File saved = new File(android.os.Environment.getExternalStorageDirectory(),
				"." + helper.game.getPackageName() + "/user/activity/img/a.png");
		assertTrue(saved.exists());
		cdnBody.set("version two");
		// Same version: the saved copy answers, so the body is still version one and the count
		// stays 1; FRONTVER=2 then fetches again.
		assertEquals("version one", body(client.shouldInterceptRequest(web, cdn + "img/a.png?FRONTVER=1")));
		assertEquals(1, cdnHits.get());
		assertEquals("version two", body(client.shouldInterceptRequest(web, cdn + "img/a.png?FRONTVER=2")));
		assertEquals(2, cdnHits.get());

		// not a cached type, no version, or not under the CDN: left to the WebView
		assertNull(client.shouldInterceptRequest(web, cdn + "page.html?FRONTVER=1"));
		assertNull(client.shouldInterceptRequest(web, cdn + "img/b.png"));
		assertNull(client.shouldInterceptRequest(web, base + "/other/c.png?FRONTVER=1"));
		assertEquals(2, cdnHits.get());

		// with an APN proxy the fetch goes through it (the loopback server stands in for the proxy)
		js(shadowOf(web).getJavascriptInterface("ActWorker"), "init", "http://cdn.invalid/cdn/");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			assertEquals("version two", body(client.shouldInterceptRequest(web, "http://cdn.invalid/cdn/p.css?FRONTVER=1")));
		} finally {
			// Cleared in finally so no later request goes through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(3, cdnHits.get());
	}

	@Test
	public void openWebPageOpensTheBrowserAndTermsOpenTheTermsPage() throws Exception {
		// Drops intents queued during start-up so the next one read is the page's.
		shadowOf(helper.game).clearNextStartedActivities();
		helper.call("openWebPage", "{\"url\":\"" + base + "/news.html\"}");
		Intent page = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(base + "/news.html"), page.getData());

		// showTermsOfService opens a fixed terms page with ACTION_VIEW.
		helper.call("showTermsOfService");
		Intent terms = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://www.studio.example/mobile/termsofservice1.html", terms.getDataString());

		// no browser: a toast says so
		shadowOf(helper.game.getApplication()).checkActivities(true);
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing
		// handles an intent, and finally turns the check off again.
		try {
			helper.call("openWebPage", "{\"url\":\"" + base + "/news.html\"}");
		} finally {
			shadowOf(helper.game.getApplication()).checkActivities(false);
		}
		assertEquals(helper.game.getString(R.string.lanveria_browser_cannot_find), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(helper.game).getNextStartedActivity());
	}

	// ---- helpers ----

	/** Waits until what was queued for the GL thread so far has run. */
	private void syncGL() throws Exception {
		// Used before reading CallResult, to show that no event was sent.
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				return null;
			}
		});
	}

	/**
	 * Builds NewWebView parameters at the origin, 640 by 360, with an empty tip so the call is
	 * accepted.
	 */
	private String newWebView(String url, String context) throws Exception {
		JSONObject json = new JSONObject();
		json.put("x", 0).put("y", 0).put("width", 640).put("height", 360);
		json.put("url", url).put("tip", "").put("context", context);
		return json.toString();
	}

	/** The page's script calling a method of the JS bridge. */
	private static void js(Object worker, String method, String... args) throws Exception {
		// Every bridge method takes only strings, so the parameter types are String, once per
		// argument.
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = String.class;
		}
		Method m = worker.getClass().getMethod(method, types);
		// setAccessible lets reflection call the method even when the bridge class is not public.
		m.setAccessible(true);
		m.invoke(worker, (Object[]) args);
	}

	private WebView findWebView() {
		return find((ViewGroup) helper.game.findViewById(android.R.id.content));
	}

	private static WebView find(ViewGroup group) {
		// Walks the tree depth first starting from the last child, so the most recently added
		// WebView is found first.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) {
				return (WebView) child;
			}
			if (child instanceof ViewGroup && !(child instanceof WebView)) {
				WebView found = find((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void awaitFailed(final String event) throws Exception {
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls for up to two seconds until CallResult reads 1.
				return helper.getInt(event, "CallResult", -1) == 1;
			}
		}, 2000));
	}

	private void awaitEngine(final String nativeName, final int before) throws Exception {
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// True once the engine call count has risen past the count taken before the
				// action.
				return helper.engineCount(nativeName) > before;
			}
		}, 2000));
	}

	private static String body(WebResourceResponse response) throws Exception {
		// A null response means the request was not intercepted, which here fails the test.
		assertNotNull(response);
		InputStream is = response.getData();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// Reads the stream to its end in 1 KB chunks before decoding, so multi-byte characters are
		// not split.
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toString("UTF-8");
	}
}
