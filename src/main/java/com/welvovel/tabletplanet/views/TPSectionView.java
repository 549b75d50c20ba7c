/*
 * Shows one section as a ViewGroup whose children are built from the section's portrait or
 * landscape layout, picked by the current screen orientation. setSection either tiles a background
 * bitmap for an empty layout or sets the background colour and rebuilds the children. onMeasure
 * and onLayout then place each child at its layout frame times mScaleFactor, so setSection must
 * run before the first measure. Lifecycle, centering, touch and pinch calls fan out to the
 * children, and each child is cast to TPLayoutElementViewInterface. goToOffset and updatePosition
 * convert between a fractional scroll position and this view's top, and drawHiResChilds works out
 * which children are visible and crops vector images to the visible part.
 */
package com.welvovel.tabletplanet.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.welvovel.ios.CGRect;
import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayout;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.widgetviewer.WidgetViewer;
import com.welvovel.tpviewer.analytics.RRTPVTrackingManager;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;
import java.util.Iterator;

public class TPSectionView extends ViewGroup {
	private TabletPlanetSection section=null;
	private boolean verbose=false;
	private boolean viewVerbose=false;
	private boolean memoryVerbose=false;
	/**
	 * Multiplies every frame coordinate in measure, layout, offset and hi-res drawing; 1 keeps
	 * layout units equal to pixels.
	 */
	float mScaleFactor=1.f;
	float mPivotX=0.f;
	float mPivotY=0.f;

	private boolean debugHitTest=false;
	/**
	 * Visible rect used by the last drawHiResChilds pass; null forces the next call to redraw, and
	 * resetHQ and resetDrawRect both clear it.
	 */
	private CGRect lastRect=null;
	private boolean debugInScreen=false;

	
	public TPSectionView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (memoryVerbose) NSLog.log(this, "onDetachedFromWindow()");
	}
	
	/**
	 * Looks the tile up by resource name at runtime, decodes it without density scaling and
	 * repeats it on both axes as the background.
	 */
	private void loadBitmapBG(){
	    Resources res = this.getContext().getResources();
	    int resId = res.getIdentifier("bg_tile", "drawable", this.getContext().getPackageName());
	    BitmapFactory.Options optionsbg = new BitmapFactory.Options();
		optionsbg.inPurgeable = true;
		optionsbg.inInputShareable = true;
		// 32 KB scratch buffer lent to the decoder.
		byte[] tempStorage = new byte[32 * 1024];
		optionsbg.inTempStorage = tempStorage;
		optionsbg.inDither = false;
		optionsbg.inScaled = false;
	    Bitmap bm = BitmapFactory.decodeResource(res, resId, optionsbg);
		BitmapDrawable TileMe = new BitmapDrawable(bm);
		TileMe.setTileModeX(Shader.TileMode.REPEAT);
		TileMe.setTileModeY(Shader.TileMode.REPEAT);
		this.setBackground(TileMe);
	}
	
	public TabletPlanetSection getSection(){
		return this.section;
	}
	
	/**
	 * Unscaled height of the layout for the current orientation; 0 when there is no section or no
	 * layout, and callers multiply it by mScaleFactor themselves.
	 */
	public float getSectionHeight(){
		float sectionHeight=0;
		if (this.section!=null){
			TabletPlanetLayout layout;
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) layout=this.section.getLandscapeLayout(); else layout=this.section.getPortraitLayout();
			if (layout!=null) sectionHeight=layout.getSize().height;
		}
		return sectionHeight;
	}
	
	/**
	 * Every child is cast to the interface, so a child that does not implement it throws
	 * ClassCastException; only WidgetViewer children get the touch-up, with a null event.
	 */
	public void propagateTouchUp(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof WidgetViewer) ((WidgetViewer)element).handleTouchUp(null);			
		}
	}
	
	public void propagateTouchDown(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof WidgetViewer) ((WidgetViewer)element).onDown(null);			
		}
	}
	
	public TPLayoutElementViewInterface hitTest(MotionEvent event){
		return this.hitTest(event, 0.f, 0.f);
	}
	
	/**
	 * Walks children from last to first, so the child added last wins where children overlap, and
	 * only four child types are hit-testable. The touch point is moved into this view's
	 * coordinates: x 500, left 100 and offsetX 50 give 350, which is tested against the child's
	 * bounds from getHitRect.
	 */
	public TPLayoutElementViewInterface hitTest(MotionEvent event,float offsetX,float offsetY){
		int numElements=this.getChildCount();
		for (int i=numElements-1;i>=0;i--){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof WidgetViewer || element instanceof TPlayoutElementEmbeddedVideoView || element instanceof TPLayoutElementAudio || element instanceof TPLayoutElementButtonView){
				Rect rect=new Rect();
				((View)element).getHitRect(rect);
				int xCorregido=(int)(event.getX()-this.getLeft()-offsetX);
				int yCorregido=(int)(event.getY()-this.getTop()-offsetY);
				if (this.debugHitTest){
					CGRect debugRect=new CGRect(rect);
					NSLog.log(this, "Hit:" + element.getClass().getSimpleName()+ "id:"+element.getLayoutElement().getId() + " offset:" + "{"+offsetX+","+offsetY+"}" + " point:" + "{"+xCorregido+","+ yCorregido+"}" + " " + debugRect.toStringRounded());
				}
				if (rect.contains(xCorregido,yCorregido)) return element;//view in touched point
			}
		}
		return null;
	}
	
	/**
	 * Requires a non-null section. An empty layout gets the tiled bitmap and no children;
	 * otherwise the optional colour string goes through Color.parseColor, which throws on an
	 * unknown format, and the children are rebuilt.
	 */
	public void setSection(TabletPlanetSection section){
		this.section=section;
		TabletPlanetLayout layout;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) layout=this.section.getLandscapeLayout(); else layout=this.section.getPortraitLayout();
		if (layout.isEmptyLayout()) this.loadBitmapBG();
		else{
			String bgColor;
			bgColor = layout.getBackgroundColor();
			if (bgColor!=null) this.setBackgroundColor(Color.parseColor(bgColor));	
			this.drawPage();	
		}
	}
	
	private void drawPage(){
		// Clears old children so a repeated setSection does not stack a second set of views.
		this.removeAllViews();
		
		TabletPlanetLayout layout;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) layout=section.getLandscapeLayout(); else layout=section.getPortraitLayout();
		if (layout!=null){
			ArrayList<TabletPlanetLayoutElement> layoutelements;
			layoutelements=layout.getLayoutElements();
			Iterator<TabletPlanetLayoutElement> i = layoutelements.iterator();
			while (i.hasNext()){
				TabletPlanetLayoutElement layoutElement = i.next();
				View view;
				// Each layout element builds its own view; null views are skipped, so the child
				// count can be lower than the element count.
				view=(View)layoutElement.getView(this.getContext());
				if (view!=null){//in case it's null we don't add it
					this.addView(view);
				}
			}
		}
	}
	
	/**
	 * offset is a fraction of the scaled section height and height is the viewport height. In page
	 * mode the page count is rounded up: 2500/1000 gives 2.5, so 3 pages, and offset 0.5 gives
	 * round(1.25)=1, so top -1000. Offset 0.9 gives page 2, so top -2000, and the page index is
	 * clamped to 0..pages-1.
	 */
	public void goToOffset(float offset,float height){
		float sectionHeight=this.getSectionHeight()*mScaleFactor;
		boolean pageEnable=this.section.isPageScroll();
		if (pageEnable){
			float numberOfPagesF=sectionHeight/height;
			int numberOfPages=(int)numberOfPagesF;
			if (numberOfPages<numberOfPagesF) numberOfPages++;
			int pageTuring=Math.round(offset*sectionHeight/height);
			if (pageTuring>=numberOfPages) pageTuring=numberOfPages-1;
			if (pageTuring<0) pageTuring=0;

			int calculatedOffset=(int)(pageTuring*height);
			this.setTop(-calculatedOffset);
		} else {
			// Free scroll moves by offset times the scaled height, with only an upper cap so the
			// bottom stays in view: 2500 and 1000 with offset 0.8 give 2000, capped to 1500.
			int maxYoffset=(int)(sectionHeight-height);
			int calculatedOffset=(int)(sectionHeight*offset);
			this.setTop(-Math.min(calculatedOffset,maxYoffset));
		}
	}
	
	/**
	 * Inverse of goToOffset: top -1000 on a 2500 section stores 0.4. The check skips the division
	 * when the height is 0.
	 */
	public void updatePosition(){
		float sectionHeight=this.getSectionHeight()*mScaleFactor;
		if (sectionHeight>0){
			DataStore.shared().verticalScrollMark=Math.abs(this.getTop()/sectionHeight);
		}
	}
	
	public void onStop(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			element.onStop();
		}
	}
	
	public void onResume(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			element.onResume();
		}
	}
	
	/**
	 * Only with propagateSelection does it record the selected id and scroll mark and post
	 * RRSectionSelected; the children are centered in either case.
	 */
	public void onCenterSection(boolean propagateSelection){
		if (propagateSelection){
			RRTPVTrackingManager.shared().centerSection(this.section);
			DataStore.shared().selectedSectionID=this.section.getId();
			this.updatePosition();
			DataStore.shared().postNotification("RRSectionSelected", section.getId());
			
		}
		this.onCenterElements();
	}
	
	public void onUncenterSection(){
		// Clearing lastRect here makes the next drawHiResChilds redraw even for an unchanged rect.
		this.resetHQ();
		this.onUnCenterElements();
	}
	
	private void onCenterElements(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			element.onCenter();
		}
	}
	
	private void onUnCenterElements(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			element.onUnCenter();
		}
	}
	
	public void closeAllSublayers(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof TPLayoutElementFloatingView) {
				((TPLayoutElementFloatingView)element).hideLayer();
			}
		}
	}
	
	/**
	 * Only vector image and WidgetViewer children hold HQ state to reset.
	 */
	public void resetHQ(){
		this.lastRect=null;
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof TPLayoutElementVectorImageView){
				((TPLayoutElementVectorImageView)element).resetHQ();
			}else if (element instanceof WidgetViewer){
				((WidgetViewer)element).resetHQ();
			}
		} 
	}
	
	public void resetDrawRect(){
		this.lastRect=null;
	}
	
	/**
	 * Marks every child as on screen without any visibility test, unlike drawHiResChilds.
	 */
	public void preLoadForScrollView(){
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface element;
			element=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (element instanceof TPLayoutElementViewInterface) {
				element.inScreen();
			}
		}
	}
	
	public void drawHiResChilds(CGRect visibleRect){
		// only redraw when the visible rect changed since the last call
		if (this.lastRect==null || !this.lastRect.rectEquals(visibleRect)){
			this.lastRect=visibleRect;
			
			int portViewWidth=(int)visibleRect.width;
			int portViewHeight=(int)visibleRect.height;
			
			// Origin of this view relative to the viewport: getTop -1000 and visibleRect.y 0 give
			// top -1000, so the viewport starts 1000 px into the section.
			float left=this.getLeft() - visibleRect.x;
			float top=this.getTop() - visibleRect.y;
			
			// Set for each child in the branch below; the cast at the start of the loop makes that
			// instanceof check true for every child, so the value always belongs to the current
			// child.
			boolean shouldDraw=false;
			
			int numElements=this.getChildCount();
			for (int i=0;i<numElements;i++){
				TPLayoutElementViewInterface element;
				element=(TPLayoutElementViewInterface)this.getChildAt(i);
				TabletPlanetLayoutElement layoutElement=element.getLayoutElement();
				float x = layoutElement.getFrame().x*mScaleFactor;
				float y = layoutElement.getFrame().y *mScaleFactor;
				float width = layoutElement.getFrame().width*mScaleFactor;
				float height = layoutElement.getFrame().height*mScaleFactor;

				//draw child if is in visible rect
				if (element instanceof TPLayoutElementViewInterface) {
					CGRect windowRect = new CGRect(x, y, width, height);
					CGRect visibleRect2 = new CGRect(left, -top, portViewWidth, portViewHeight);
					// When visibleRect2.x is positive, the child rect is shifted right by the same
					// amount before the intersect test.
					if (visibleRect2.x>0) windowRect.x+=visibleRect2.x;
					
					if (element.getLayoutElement().getId()!=null && this.debugInScreen) NSLog.log(this, "onDrawHQ:"+element.getClass().getSimpleName()+(windowRect.intersect(visibleRect2)?" + ":" - ")+element.getLayoutElement().getId()+" o:"+windowRect.toStringRounded()+" v:"+visibleRect2.toStringRounded());
					
					// Every pass tells each child whether it intersects the viewport, so children
					// can load or release content as they scroll in or out.
					if (windowRect.intersect(visibleRect2)) {
						shouldDraw=true;
						element.inScreen();

					} else{//get out of screen if needed
						shouldDraw=false;
						element.outScreen();
					}
				}
				
				if (element instanceof TPLayoutElementVectorImageView){
					if (shouldDraw){
						// Child position relative to the viewport; a child wholly right of or
						// below it, or wholly left of or above it, is not drawn, and the reason is
						// kept only for the optional log.
						float drawnX = x+left;
						float drawnY = y+top;
						
						Exception outBoundsEx = null;
	
						if (drawnX<portViewWidth && drawnY<portViewHeight){
							if ((drawnX+width)<0 || (drawnY+height)<0){
								try {
									throw new Exception("view outside bounds");
								} catch (Exception ex) {
									outBoundsEx = ex;
								}
							} else {
								float offsetX=0;
								float offsetY=y;//get picture offset
								float drawnWidth,drawnHeight;
								// Clips the left edge: drawnX -100 with width 600 gives offsetX
								// 100 and drawnWidth 500, capped to the viewport width.
								if (drawnX<0){
									offsetX=-drawnX;
									drawnWidth=width+drawnX;
									if (drawnWidth>portViewWidth) drawnWidth=portViewWidth;
								} else {
									if ((drawnX+width)>portViewWidth){
										drawnWidth=portViewWidth-drawnX;
									} else drawnWidth=width;
								}
								
								// A child starting above the viewport is cropped from the
								// viewport's y in section coordinates: y 800 and top -1000 give
								// drawnY -200, so a height of 600 gives offsetY 1000 and
								// drawnHeight 400. Otherwise the visible height is the space left
								// below drawnY, capped to the child's own height.
								if (drawnY<0){
									offsetY=-top;
									drawnHeight=height+drawnY;
									if (drawnHeight>portViewHeight) drawnHeight=portViewHeight;
								} else {
									drawnHeight=portViewHeight-drawnY;
									if (drawnHeight>height) drawnHeight=height;
								}
								if (drawnHeight>portViewHeight) drawnHeight=portViewHeight;
								
								try {
									CGRect frameCrop=new CGRect(offsetX,offsetY,drawnWidth,drawnHeight);
									CGRect frameFull=new CGRect(x,y,width,height);
									NSLog.log(this, ((TPLayoutElementVectorImageView)element).getLayoutDescription()+" "+frameFull.toStringRounded()+" "+frameCrop.toStringRounded()+" t:"+(int)top+" l:"+(int)left);
									// The vertical offset is measured into the image, so 1000 -
									// 800 = 200 px in the example above; the log line before it
									// runs on every draw.
									int xPortOffset=(int)(frameCrop.x-0);
									int yPortOffset=(int)(frameCrop.y-frameFull.y);
									
									((TPLayoutElementVectorImageView)element).drawWithRect(frameCrop,mScaleFactor,xPortOffset,yPortOffset);
								} catch (Exception ex){
									outBoundsEx = ex;
								}
							}
						} else {
							try {
								throw new Exception("view outside bounds");
							} catch (Exception ex) {
								outBoundsEx = ex;
							}
						}
						// Out-of-bounds cases and any exception from drawWithRect end here and are
						// only logged with viewVerbose, never rethrown.
						if (outBoundsEx != null && viewVerbose) NSLog.log(this, "view:"+((TPLayoutElementVectorImageView)element).getLayoutDescription()+" view out of bounds");
					}
				} else if (element instanceof WidgetViewer){
					((WidgetViewer)element).postRefresh();
				}
			}
		}
	}
	
	/**
	 * Ignores the parent's specs and sizes itself to the layout size times the scale, or 0x0
	 * without a layout. Children get plain pixel ints, which MeasureSpec reads as UNSPECIFIED mode
	 * with that size, and both branches pass the same values.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		TabletPlanetLayout layout;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) layout=this.section.getLandscapeLayout(); else layout=this.section.getPortraitLayout();
		if (layout!=null) {
			if (verbose) NSLog.log(this, "*** section:"+this.section.getId()+" width:"+(int)layout.getSize().width*mScaleFactor+" height:"+(int)layout.getSize().height*mScaleFactor);
			this.setMeasuredDimension((int)(layout.getSize().width*mScaleFactor),(int)(layout.getSize().height*mScaleFactor));
		} else this.setMeasuredDimension(0,0);
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface object;
			object=(TPLayoutElementViewInterface)this.getChildAt(i);
        	if (object instanceof WidgetViewer) ((View)object).measure((int)(object.getLayoutElement().getFrame().width*mScaleFactor), (int)(object.getLayoutElement().getFrame().height*mScaleFactor));
        	else ((View)object).measure((int)(object.getLayoutElement().getFrame().width*mScaleFactor), (int)(object.getLayoutElement().getFrame().height*mScaleFactor));
        }
	}
	
	/**
	 * Each non-GONE child goes to its frame times the scale. The frame is truncated to int before
	 * scaling, so x 10.6 at scale 2 lands at 20, not 21. WidgetViewer children are also marked for
	 * a fresh layout pass.
	 */
	protected void onLayout (boolean changed, int l, int t, int r, int b){//the scale affects the childs
        int w = r - l;
        int h = b - t;
		if (verbose) NSLog.log(this, "---> section:"+this.section.getId()+" w:"+w +" h:"+h);
		
        int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface object;
			View view;
			object=(TPLayoutElementViewInterface)this.getChildAt(i);
			view=(View)object;
			if (view.getVisibility()!=GONE){
				int x=(int)(object.getLayoutElement().getFrame().x);
				int y=(int)(object.getLayoutElement().getFrame().y);
				int width=(int)(object.getLayoutElement().getFrame().width);
				int height=(int)(object.getLayoutElement().getFrame().height);
				if (verbose) NSLog.log(this, "section:"+this.section.getId()+" element "+object.getLayoutElement().getType()+" {"+x+","+y+"},{"+width+","+height+"}");
				if (object instanceof WidgetViewer) {
					WidgetViewer view2 = (WidgetViewer)object;
					view2.layout((int)(x*mScaleFactor), (int)(y*mScaleFactor),(int)((x+width)*mScaleFactor), (int)((y+height)*mScaleFactor));
					view2.forceLayout();
				}else view.layout((int)(x*mScaleFactor), (int)(y*mScaleFactor),(int)((x+width)*mScaleFactor), (int)((y+height)*mScaleFactor));
			}
        }
	}

	public float getScale(){
		return mScaleFactor;
	}
	
	/**
	 * Only stores the factor; the caller must request measure, layout and redraw for it to take
	 * effect.
	 */
	public void setScale(float scale){
		mScaleFactor=scale;
	}

	/**
	 * Pinch events go only to WidgetViewer and YouTube children; this view's own mScaleFactor is
	 * not changed by them.
	 */
	public void onScaleBegin(ScaleGestureDetector detector) {
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface object;
			object=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (object instanceof WidgetViewer) {
				((WidgetViewer)object).onScaleBegin(detector);
			} else if (object instanceof TPLayoutElementYoutubeView) {
				((TPLayoutElementYoutubeView)object).onScaleBegin(detector);
			}
	    }		
	}
	
	public void onScale(ScaleGestureDetector detector) { //pass event to the scalable children
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface object;
			object=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (object instanceof WidgetViewer) {
				((WidgetViewer)object).onScale(detector);
			} else if (object instanceof TPLayoutElementYoutubeView) {
				((TPLayoutElementYoutubeView)object).onScale(detector);
			}
	    }	
	}
	
	/**
	 * WidgetViewer children also get a refresh once the pinch ends so they redraw at the final
	 * scale.
	 */
	public void onScaleEnd(ScaleGestureDetector detector) {		
		int numElements=this.getChildCount();
		for (int i=0;i<numElements;i++){
			TPLayoutElementViewInterface object;
			object=(TPLayoutElementViewInterface)this.getChildAt(i);
			if (object instanceof WidgetViewer) {
				((WidgetViewer)object).onScaleEnd(detector);
				((WidgetViewer)object).postRefresh();
			} else if (object instanceof TPLayoutElementYoutubeView) {
				((TPLayoutElementYoutubeView)object).onScaleEnd(detector);
			}
	    }
	}
}
