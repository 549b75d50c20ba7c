/*
 * A WebView that hands touches to the normal WebView handling only when it sits in a
 * TabletPlanetActivity, touch is enabled, and the event is not a single-finger touch inside
 * touchingRect. Any other event is reported as not handled.
 */
package com.welvovel.tabletplanet.customui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.welvovel.ios.CGRect;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;

public class ScalableWebView extends WebView {

  // Touch Events. Disable touch events for this view.
  private boolean touchEnabled = true;
  private CGRect touchingRect = new CGRect(0,800,800,200);

  public ScalableWebView(Context context) {
    super(context);
    
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Context context = this.getContext();
    if(context instanceof TabletPlanetActivity) 
    {
      // Single-finger touches inside touchingRect are swallowed
      if( !((event.getPointerCount() == 1) && touchingRect.pointInsideRect(event.getX(), event.getY())) && this.touchEnabled)
      {
        return super.onTouchEvent(event);
      }
      
    }
    // Returning false leaves the event unconsumed, so after a rejected down event this view gets
    // no more events from that gesture.
    return false;
  }
  public boolean isTouchEnabled() {
    return touchEnabled;
  }
  public void setTouchEnabled(boolean touchEnabled) {
    this.touchEnabled = touchEnabled;
  }
  
}
