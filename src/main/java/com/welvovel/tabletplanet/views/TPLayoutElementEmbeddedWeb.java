/*
 * Hosts a scalable WebView that shows the element's "url", either a remote http/https address or a
 * file relative to the element's directory. The page loads on the first inScreen and is blanked on
 * onUnCenter, and the frame shows or hides itself on local broadcasts whose message equals the
 * element's id. The first measure pass pins the WebView to the authored frame size, and later
 * passes scale it to the measured width. HTML5 full-screen video requests are caught in the chrome
 * client, and the video URI is handed to a full-screen activity or an embedded video view.
 * setLayoutElement must run before inScreen or measuring, since both read element.
 */
package com.welvovel.tabletplanet.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.activities.TPFullScreenVideoViewActivity;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.customui.ScalableWebView;
import com.welvovel.tpviewer.core.DataStore;

import java.lang.reflect.Field;

@SuppressLint("SetJavaScriptEnabled")
public class TPLayoutElementEmbeddedWeb extends FrameLayout implements TPLayoutElementViewInterface {

	protected TabletPlanetLayoutElement element = null;
	private ScalableWebView webview = null;
	private TPlayoutElementEmbeddedVideoView videoView = null;

	private boolean verbose = false;
	private String viewBackground = null;
	private boolean visibleAtLaunch = true;
	/**
	 * True until the first onMeasure, which sets the initial layout; every later pass rescales
	 * instead.
	 */
	private boolean start = true;
	
	private String layerID = null;
	
	/**
	 * Keeps inScreen from loading more than once per centering; onUnCenter clears it.
	 */
	private boolean autoStarted = false;

	/**
	 * Reacts only when the broadcast message equals this element's id, so an element without an id
	 * ignores every broadcast.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = intent.getStringExtra("message");
			if (action != null) {
				if (action.equals("RRShowElementWithKeyNotification")) {
					if (element.getId() != null && element.getId().equals(message)) {
						if (verbose)
							NSLog.log(this,"show object" + element.getId());
						showObject();
					}
				} else if (action.equals("RRHideElementWithKeyNotification")) {
					if (element.getId() != null && element.getId().equals(message)) {
						if (verbose)
							NSLog.log(this,"hide object" + element.getId());
						hideObject();
					}
				} else {
					if (verbose)
						NSLog.log(this, "unknow action");
				}
			}
		}
	};

	public TPLayoutElementEmbeddedWeb(Context context) {
		super(context); 
		// Created here so that setLayoutElement can configure it, for example its touch handling
		// and user agent.
		webview = new ScalableWebView(context);
		webview.setWebChromeClient(new MyWebChromeClient());		
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setAllowFileAccess(true);
		// Local files may load, but scripts in file URLs may reach neither other files nor any
		// other origin.
		webview.getSettings().setAllowFileAccessFromFileURLs(false);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Transparent, so the frame's background colour from "background" shows through.
		webview.setBackgroundColor(0x00000000);
		webview.setPadding(0, 0, 0, 0);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setSupportZoom(false);
		addView(webview);
	}

	@Override
	protected void onAttachedToWindow() {
		// One receiver gets two filters; the single unregister on detach removes both
		// registrations.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).
		registerReceiver(mMessageReceiver, new IntentFilter("RRShowElementWithKeyNotification"));
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).
		registerReceiver(mMessageReceiver, new IntentFilter("RRHideElementWithKeyNotification"));
		super.onAttachedToWindow();
	}

	@Override
	public void cleanUp() {
		// Once webview is null, loadURL and unLoadURL skip the web part.
		if (webview != null) {
			removeView(webview);
			webview.freeMemory();
			webview = null;
		}
		if (videoView != null) {
			videoView.outScreen();
			videoView.cleanUp();
			removeView(videoView);
			videoView = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
		cleanUp();
		super.onDetachedFromWindow();
	}

	private void loadURL() {
		String url = element.getValueForKey("url");
		if (url != null) {
			String checkHTML = url.substring(0, Math.min(url.length(), 7));
			String absolutePath = "";
			if (checkHTML.equals("http://") || url.startsWith("https://")) {
				absolutePath = url;
			} else {
				absolutePath = "file://" + element.getAbsolutePath() + "/" + url;
			}
			if (verbose)
				NSLog.log(this, "Load URL:" + absolutePath);
			if (webview != null) {
				webview.loadUrl(absolutePath);
			}
		}
	}

	private void unLoadURL() {
		if (webview != null) {
			// Loading a blank page stops the content while keeping the WebView for a later reload.
			webview.loadUrl("about:blank");
			webview.freeMemory();
		}
		if (videoView != null) {
			videoView.outScreen();
			videoView.cleanUp();
			removeView(videoView);
			videoView = null;
		}
	}

	private void showObject() {
		// Alpha is restored because hideObject sets it to 0.
		if (getVisibility() != View.VISIBLE) {
			this.setAlpha(1.0f);
			setVisibility(View.VISIBLE);
			loadURL();
		}
	}

	private void hideObject() {
		if (getVisibility() != View.GONE) {
			this.setAlpha(0.0f);
			setVisibility(View.GONE);
		}
		// The page is unloaded even when the view was already gone.
		unLoadURL();
	}

	@Override
	public void removing() {

	}

	@Override
	public void inScreen() {
		// With visibleAtLaunch false nothing loads here; a show broadcast loads it later.
		if(!autoStarted){
			autoStarted = true;
			if (visibleAtLaunch) {
				if (getVisibility() == View.GONE) {
					showObject();
				} else {
					loadURL();
				}
			}
		}
	}

	@Override
	public void outScreen() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onCenter() {
	}

	@Override
	public void onUnCenter() {
		// Re-arms inScreen; a view hidden at launch returns to hidden, others just drop their
		// page.
		autoStarted = false;
		if (!visibleAtLaunch) {
			hideObject();
		} else {
			unLoadURL();
		}
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Later passes scale by measured width over authored width, e.g. 512 / 1024 gives 0.5,
		// around the view's centre pivot, which matches Gravity.CENTER.
		if (start) {
			start = false;
			if (webview != null) {
				webview.setInitialScale(100);
				webview.setLayoutParams(new FrameLayout.LayoutParams((int) element.getFrame().width,(int) element.getFrame().height, Gravity.CENTER));
			}
		} else {
			float viewportWidth = MeasureSpec.getSize(widthMeasureSpec);
			float viewauthorWidth = element.getFrame().width;
			float scale = viewportWidth/viewauthorWidth;
			if (verbose)
				NSLog.log(this, "setScale:"+ scale);
			if (webview != null) {
				webview.setScaleX(scale);
				webview.setScaleY(scale);
			}
		}
		if (videoView != null) {
			// The video view always keeps the authored frame size and is measured with the frame's
			// own specs.
			videoView.setLayoutParams(new FrameLayout.LayoutParams((int) element.getFrame().width,(int) element.getFrame().height, Gravity.CENTER));
			videoView.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setViewBackground(String value) {
		viewBackground = value;
	}

	@Override
	public String getViewBackground() {
		return viewBackground;
	}

	@Override
	public void setVisibleAtLaunch(boolean value) {
		visibleAtLaunch = value;
	}

	@Override
	public boolean getVisibleAtLaunch() {
		return visibleAtLaunch;
	}

	@Override
	public TabletPlanetLayoutElement getLayoutElement() {
		return element;
	}

	@Override
	public void setLayoutElement(TabletPlanetLayoutElement value) {
		element = value;
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
		// unknown strings.
		String backgroundValue = element.getValueForKey("background");
		if (backgroundValue != null) {
			viewBackground = backgroundValue;
		}
		String visibleAtLaunchValue = element.getValueForKey("visibleAtLaunch");
		if (visibleAtLaunchValue != null) {
			visibleAtLaunch = visibleAtLaunchValue.equals("true");
		}
		String contentTouchEnabledValue = element.getValueForKey("contentTouchEnabled");
		if (contentTouchEnabledValue != null) {
			webview.setTouchEnabled(contentTouchEnabledValue.equals("true"));
		}
		
		
		if (viewBackground != null) {
			setBackgroundColor(Color.parseColor(viewBackground));
		}
		String agent = element.getValueForKey("android_agent");
		if(agent!=null){
			if(webview!=null && webview.getSettings()!=null){
				webview.getSettings().setUserAgentString(agent);
			}
		}
	}

	@Override
	public String getLayoutDescription() {
		String path =  element.getValueForKey("url");
		// Returns the last path segment: "a/b/page.html" gives "page.html", and a url without '/'
		// is returned whole, since -1 + 1 is 0.
		return path.substring(path.lastIndexOf('/') + 1);
 	}
	
	@Override
    public void setDebug(boolean value) {
    	
    }
	
	@Override
	public void setLayerID(String id) {
		layerID = id;
	}

	@Override
	public String getLayerID() { 
		return layerID;
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Any failure in the reflection leaves mUri null, and then the request is only
			// dismissed.
			Uri mUri = null;
			if (view instanceof FrameLayout) {
				// read the video URI from the platform's private HTML5 full screen view
				try {
					Class<?> chromeClientClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");					
					Field field = chromeClientClass.getDeclaredField("this$0");
					field.setAccessible(true);
					// The focused child of the full-screen frame is the video surface; "this$0" is
					// its enclosing instance, and mUri is read from the superclass of that
					// enclosing type.
					Object outerInstance = field.get(((FrameLayout) view).getFocusedChild());
					Field uriField = field.getType().getSuperclass().getDeclaredField("mUri");
					uriField.setAccessible(true);
					mUri = (Uri) uriField.get(outerInstance);
				} catch (Exception e) {
					mUri = null;
				}
			}
			if (mUri != null) {
				openRemoteVideo(mUri);
			}
			// Tells the WebView the custom view is already gone, so the page's own full-screen
			// view is never shown.
			callback.onCustomViewHidden();
		}
	}

	
	private boolean interceptFullScreen = false;
	private void openRemoteVideo(Uri mUri) {	
		// When intercepting, cleanUp first removes the WebView, then a child video view is built
		// from a new element carrying the id plus "_HTML5video", the same frame, autoplay and the
		// URI.
		if(interceptFullScreen){
			if (videoView == null) {
				cleanUp();
				videoView = new TPlayoutElementEmbeddedVideoView(getContext());
				TabletPlanetLayoutElement cElement = new TabletPlanetLayoutElement();
				cElement.setId(element.getId() + "_HTML5video");
				cElement.setFrame(element.getFrame());
				cElement.setType("embeddedVideo");
				cElement.addValueForKey("true", "autoplay");
				String urlPath = mUri.toString();
				cElement.addValueForKey(urlPath, "url");
				videoView.setLayoutElement(cElement);
				addView(videoView);
				videoView.inScreen();
			}
		}else if (!interceptFullScreen) {
			// Otherwise the URI goes to a full-screen activity as the "url" extra, and the page is
			// reloaded.
			String urlPath = mUri.toString();
			Intent i = new Intent(getContext(), TPFullScreenVideoViewActivity.class);
			i.putExtra("url",urlPath);
			getContext().startActivity(i);
			loadURL();
		}
	}
}
