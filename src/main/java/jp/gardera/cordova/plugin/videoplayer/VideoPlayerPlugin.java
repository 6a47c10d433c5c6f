/*
 * Plays a video from a URL inside a dialog window placed over a given screen rectangle, driven by
 * the Cordova actions "show" and "destory". The single dialog field is set and cleared only inside
 * Runnables run on the UI thread, so a queued close from destory runs before a later show builds
 * its dialog. When playback completes, the stored context gets an OK result "Done" and the dialog
 * is dismissed.
 */
package jp.gardera.cordova.plugin.videoplayer;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlayerPlugin extends CordovaPlugin {

	private VideoView videoView;
	
	private CallbackContext callbackContext = null;
	
	private Dialog dialog = null;
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	public boolean execute(String action, JSONArray args, CallbackContext context) throws JSONException {
		if (action.equals("show")) {
			this.show(action, args, context);
			return true;
		} else if (action.equals("destory")) {
			this.destory(action, args, context);
			return true;
		}
		// Any other action name returns false, which Cordova reports to JavaScript as an invalid
		// action.
		return false;
	}
	
	private void show(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// Only one player dialog is kept, so a new show closes any earlier one first.
		// Cordova calls execute on its bridge thread: the dialog is handled, in order, on the UI thread.
		this.destory(action, args, callbackContext);
		
		// The args are [url, [x, y, width, height]]; a missing or mistyped entry throws
		// JSONException after the close of any earlier dialog has already been queued.
		String strUrl = args.getString(0);
		JSONArray arLayout = args.getJSONArray(1);
		int inX = arLayout.getInt(0);
		int inY = arLayout.getInt(1);
		int inWidth = arLayout.getInt(2);
		int inHeight = arLayout.getInt(3);
		
		//動画
		Uri url = Uri.parse(strUrl);
		
		this.callbackContext = callbackContext;
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		//ダイアログ
		dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		
		//動画再生画面
		final LinearLayout layout = new LinearLayout(cordova.getActivity());
		
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		
		//動画
		videoView = new VideoView(cordova.getActivity());
		videoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		videoView.setVideoURI(url);
		videoView.start();
		layout.addView(videoView);
		
		//ウインドウの位置とサイズを決める
		Display d = cordova.getActivity().getWindowManager().getDefaultDisplay(); 
		int disp_width = d.getWidth();
		int disp_height = d.getHeight();
		
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		
		// The rectangle's top-left corner becomes the offset of its center from the display
		// center: on a 1080-wide display with inX 100 and inWidth 400, p.x = 100 - 540 + 200 =
		// -240.
		p.x = inX - (disp_width / 2) + (inWidth / 2);
		p.y = inY - (disp_height / 2) + (inHeight / 2);
		p.width = inWidth;
		p.height = inHeight;
		
		dialog.setContentView(layout);
		dialog.show();
		// These new params replace the window attributes after the window is shown.
		dialog.getWindow().setAttributes(p);
		
		//再生終了後に閉じる
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// This result carries no keep-callback flag, so it is the final result for this
				// show call.
				callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, "Done"));
				dialog.dismiss();
				// Clearing the field turns a later destory into a no-op.
				dialog = null;
			}
		});
			}
		});
		
	}
	
	private void destory(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// If no dialog is open, nothing happens.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
			}
		});
	}
}
