/*
 * Tests the VideoPlayer plugin through a Cordova PluginManager built from plugin.xml under
 * Robolectric, recording every result the plugin sends. setUp must run first to build the web view
 * and plugin manager. show then issues a show action with a fixed URL and box, and returns the
 * newest dialog. The tests check placement, the completion callback, closing by a later show or
 * destory, calls from another thread, and error results.
 */
package jp.gardera.cordova.plugin.videoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Xml;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

/** Runs each job as a Cordova app does: the JavaScript bridge's exec, with the feature that plugin.xml registers. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {

	/**
	 * Holds "callbackId STATUS message" in send order; tests compare it whole, so any extra result
	 * fails them.
	 */
	private final List<String> sent = new ArrayList<String>();
	private PluginManager pluginManager;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ConfigXmlParser parser = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative, so tests must run from the directory holding plugin.xml.
		xml.setInput(new FileReader("plugin.xml"));
		parser.parse(xml);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				// getStatus gives an index into Status.values(), which turns it back into a name
				// such as OK.
				sent.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
			}
		};
		// init registers the parsed plugin entries, so exec can find "VideoPlayer" by that feature
		// name.
		webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
		pluginManager = webView.getPluginManager();
	}

	private Dialog show(String callbackId) {
		// The second argument is the box as x, y, width, height.
		pluginManager.exec("VideoPlayer", "show", callbackId, "[\"file:///movie.mp4\", [10, 20, 200, 100]]");
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showPlacesThePlayerAndReportsDoneWhenPlaybackEnds() {
		Dialog first = show("first");
		Dialog dialog = show("second");
		// Opening the second player closes the first one's dialog.
		assertFalse(first.isShowing());
		assertTrue(dialog.isShowing());
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// Robolectric's display is 320 x 470 px: the box's centre less the display's centre.
		assertArrayEquals(new int[] {10 + 100 - 160, 20 + 50 - 235, 200, 100}, new int[] {p.x, p.y, p.width, p.height});
		// The content view's first child is the player's layout, and the VideoView is that
		// layout's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) layout.getChildAt(0);
		assertEquals("file:///movie.mp4", shadowOf(video).getVideoURIString());
		assertTrue(sent.isEmpty());
		// Completion is fired by hand; Done goes only to the latest show's callback, not to
		// "first".
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(List.of("second OK Done"), sent);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void destoryClosesThePlayerAndSendsNothing() throws InterruptedException {
		// With no player open, destory must neither fail nor send a result.
		pluginManager.exec("VideoPlayer", "destory", "none", "[]");
		Dialog dialog = show("shown");
		pluginManager.exec("VideoPlayer", "destory", "closing", "[]");
		assertFalse(dialog.isShowing());
		// From Cordova's bridge thread, players open on the UI thread and, in order, a new show and a destory close them.
		Thread bridge = new Thread(() -> {
			show("bridge");
			show("bridgeAgain");
			pluginManager.exec("VideoPlayer", "destory", "bridgeClosing", "[]");
		});
		bridge.start();
		bridge.join();
		// Runs the work queued on the main looper so the posted opens and closes finish before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The shown dialogs are those of "shown", "bridge" and "bridgeAgain"; all must be closed.
		assertEquals(List.of(false, false, false), ShadowDialog.getShownDialogs().stream().map(Dialog::isShowing).toList());
		assertTrue(sent.isEmpty());
	}

	@Test
	public void unknownActionAndMissingLayoutAreReportedAsErrors() {
		pluginManager.exec("VideoPlayer", "play", "unknown", "[]");
		pluginManager.exec("VideoPlayer", "show", "noLayout", "[\"file:///movie.mp4\"]");
		assertNull(ShadowDialog.getLatestDialog());
		// PluginManager sends INVALID_ACTION when execute returns false and JSON_EXCEPTION when it
		// throws JSONException, here because the box argument is missing.
		assertEquals(List.of("unknown INVALID_ACTION Invalid action", "noLayout JSON_EXCEPTION JSON error"), sent);
	}
}
