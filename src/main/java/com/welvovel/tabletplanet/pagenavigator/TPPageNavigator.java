package com.welvovel.tabletplanet.pagenavigator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tpviewer.core.DataStore;

public class TPPageNavigator extends FrameLayout {

	/**
	 * Tags that let the receiver find the two containers again with findViewWithTag.
	 */
	private static final String kNavigatorContainerTag = "kNavigatorContainerTag";
	
	private static final String kCategoryContainerTag = "kCategoryContainerTag";
	
	private TabletPlanetWidget widget = null;
	
	private Paint mPaint = new Paint();
	private RectF mRectF = new RectF();
	
	/**
	 * The toolbar size copied in buildToolbarForWidget. dispatchDraw and the knob hit test use it,
	 * so it stays 0 until a widget is built.
	 */
	public int w = 0;
	public int h = 0;
	
	/**
	 * Knob geometry: a circle of radius 14 whose top sits 5 px below the view's top edge.
	 */
	private int yOffset = 5;
	private int circleRadius = 14;
	
	private Bitmap shadowInicio = null;
	private Bitmap shadowFin = null;
	
	private boolean extended = false;
	
	private boolean debug = false;
	
	private int kToolbarAnimationMS = 300;
	
	private int kCategoriesHeight = 40;
	
	private boolean verbose = false;
	
	public TPPageNavigator(Context context) {
		super(context);
		loadBitmapShadow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Registering here and unregistering on detach means selection is only synced while the
		// toolbar is shown. The single unregister call removes both filters.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("RRSectionSelected"));
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("RRCategorySelected"));
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
		super.onDetachedFromWindow();
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// "message" carries a section id or a category name, depending on the action.
			String message = intent.getStringExtra("message");
			if(action != null){
				 if(action.equals("RRSectionSelected")){
					TPPageNavigatorContainer footerContent = (TPPageNavigatorContainer) findViewWithTag(kNavigatorContainerTag);
					if(footerContent != null){
						footerContent.selectSection(message,false);
					}
					
					TPPageNavigatorCategoryContainer categoryContainer = (TPPageNavigatorCategoryContainer) findViewWithTag(kCategoryContainerTag);
					if(categoryContainer != null){
						// Sections that have no category of their own map to the category of an
						// earlier section.
						String currCat = getCategoryForSection(message);
						categoryContainer.selectCategory(currCat);
					}
				}else if(action.equals("RRCategorySelected")){
					TPPageNavigatorContainer footerContent = (TPPageNavigatorContainer) findViewWithTag(kNavigatorContainerTag);
					if(footerContent != null){
						// Choosing a category selects its first section and announces it as a
						// section change.
						String firstSection = getFirstSectionForCategory(message);
						if(firstSection != null){
							DataStore.shared().postNotification("RRSectionSelected", firstSection);
							footerContent.selectSection(firstSection,false);
						}
					}
					TPPageNavigatorCategoryContainer categoryContainer = (TPPageNavigatorCategoryContainer) findViewWithTag(kCategoryContainerTag);
					if(categoryContainer != null){
						categoryContainer.selectCategory(message);
					}
				}else{
					if(verbose){
						NSLog.log(this, "unknow action");
					}
				}
			}
		}
		
	};

	
	/**
	 * Returns the id of the first section, in widget order, whose category equals the argument. It
	 * returns null when there is no match or no widget. category must not be null.
	 */
	private String getFirstSectionForCategory(String category){
		String s = null;
		if(widget != null){
			int sectionCount = widget.sectionCount();
			for (int i = 0; i < sectionCount; i++) {
				TabletPlanetSection section = widget.sectionAtIndex(i);
				if(category.equals(section.getCategory())){
					return section.getId();
				}
			}
		}
		
		return s;
	}
	
	/**
	 * A section with no category takes the last non-null category seen before it. For example,
	 * with A("News"), B(null), C("Sport"), B maps to "News". An id that is not found gets the last
	 * category in the whole list.
	 */
	private String getCategoryForSection(String sectionID){
		if(widget != null){
			int sectionCount = widget.sectionCount();
			String s = null;
			for (int i = 0; i < sectionCount; i++) {
				TabletPlanetSection section = widget.sectionAtIndex(i);
				String thisCat = section.getCategory();
				if(thisCat != null){
					s = thisCat;
				}
				if(section.getId().equals(sectionID)){
					return s;
				}
			}
			return s;
		}
		return null;
	}
	
	
	/**
	 * A null widget is ignored. The view is as tall as the extended toolbar, and its top margin
	 * equals the screen height, so it starts fully off-screen.
	 */
	public void buildToolbarForWidget(TabletPlanetWidget widget){
		if(widget != null){
			this.widget = widget;
			// The context must be a TabletPlanetActivity, or this cast throws.
			Point displaySize = ((TabletPlanetActivity)getContext()).getDisplaySize();
			setLayoutParams(new FrameLayout.LayoutParams(displaySize.x, getExtendedHeightForOrientation()));
			((FrameLayout.LayoutParams) getLayoutParams()).topMargin = displaySize.y;
			w = displaySize.x;
			h = getExtendedHeightForOrientation();
			HorizontalScrollView toolbarView = new HorizontalScrollView(getContext());
			toolbarView.setLayoutParams(new FrameLayout.LayoutParams(displaySize.x, getExtendedHeightForOrientation()));
			((FrameLayout.LayoutParams) toolbarView.getLayoutParams()).topMargin = 18;
		
			// container para los items bottom
			TPPageNavigatorContainer footerContent = new TPPageNavigatorContainer(getContext());
			footerContent.setTag(kNavigatorContainerTag);
			footerContent.setWidget(widget);
			footerContent.h = h;
			toolbarView.addView(footerContent);
			String selectedID = ((TabletPlanetActivity)getContext()).getSelectedSectionID();
			// The initial selection comes from the activity, and the category strip below is
			// matched to it.
			footerContent.selectSection(selectedID, true);
			addView(toolbarView);
			
			HorizontalScrollView categories = new HorizontalScrollView(getContext());
			categories.setOverScrollMode(0);
			categories.setHorizontalScrollBarEnabled(false);
			categories.setLayoutParams(new FrameLayout.LayoutParams(displaySize.x, kCategoriesHeight));
			((FrameLayout.LayoutParams) categories.getLayoutParams()).topMargin = getExtendedHeightForOrientation() - kCategoriesHeight;
			categories.setBackgroundColor(Color.parseColor("#202020"));
			
			TPPageNavigatorCategoryContainer categoryContainer = new TPPageNavigatorCategoryContainer(getContext());
			categoryContainer.h = kCategoriesHeight;
			categoryContainer.setWidgetCategories(widget);
			categoryContainer.setTag(kCategoryContainerTag);
			categoryContainer.selectCategory(getCategoryForSection(selectedID));
			categories.addView(categoryContainer);
			
			addView(categories);
		}
	}
	
	/**
	 * Because the view starts just below the screen, sliding up by getCurrentHeight leaves exactly
	 * that much showing, for example 145 px in portrait on KitKat or later.
	 */
	public void showToolbar(){
		FrameLayout layout  = (FrameLayout) ((TabletPlanetActivity)getContext()).findViewById(android.R.id.content);
		if(layout != null){
			layout.addView(this);
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationYBy(-getCurrentHeight());
		}
	}
	
	/**
	 * Slides back down by the current height, and the end listener then removes the view from its
	 * parent.
	 */
	public void hideToolbar(){
		FrameLayout layout  = (FrameLayout) ((TabletPlanetActivity)getContext()).findViewById(android.R.id.content);
		if(layout != null){
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationYBy(getCurrentHeight()).setListener(new customAnimationListener(this){
				@Override
				public void onAnimationEnd(Animator animation) {
				   
					try{
						if(targetView != null){
							FrameLayout layout = (FrameLayout) targetView.getParent();
							if(layout != null){
								layout.removeView(targetView);
								targetView = null;
							}
						}
					}catch (Exception e) {
						
					}
				   
				}
			});
		}
	}
	
	private int getCurrentHeight(){
		return extended?getExtendedHeightForOrientation():getNormalHeightForOrientation();
	}
	
	
	private int getExtendedHeightForOrientation(){
		// Extended height is 370 in landscape and 400 in portrait.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?370:400;
	}
	
	private int getNormalHeightForOrientation(){
		// Normal height is 137 or 145 on KitKat and later, and 185 or 193 before, for landscape
		// and portrait respectively.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?137:185:Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 145 : 193 ;
	}
	
	
	/**
	 * The extra slide for the extended state. In portrait on KitKat: 400 - 145 - 48 = 207, so
	 * showExtended targets -(145 + 207) = -352. Before KitKat it is 400 - 193 = 207, so the target
	 * is -400.
	 */
	private int getExtendedDiff(){
		int value = getExtendedHeightForOrientation() - getNormalHeightForOrientation();
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
		    value -= 48;
		 }
		return value;
	}
	
	
	/**
	 * The drawables are found by name at runtime. inScaled = false keeps their pixel size
	 * unchanged by screen density.
	 */
	private void loadBitmapShadow(){
		
		Resources resources = getContext().getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPurgeable = true;
    	options.inInputShareable = true;
        options.inTempStorage=new byte[32 * 1024];
        options.inDither = false;
        options.inScaled = false;
        
    	int resourceInicio = resources.getIdentifier("shadow_inicio", "drawable", getContext().getPackageName());
    	shadowInicio = BitmapFactory.decodeResource(resources, resourceInicio,options);
    	int resourceFin = resources.getIdentifier("shadow_fin", "drawable", getContext().getPackageName());
    	shadowFin = BitmapFactory.decodeResource(resources,resourceFin,options);
    	
	}
	
	/**
	 * The background is painted before super.dispatchDraw so the scroll views draw on top of it.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		if(debug){
			mPaint.setStyle(Paint.Style.STROKE);
    		mPaint.setStrokeWidth(2);
    		mPaint.setColor(Color.GREEN);
    		canvas.drawLine(0, 1, w, 1, mPaint); // top
    		canvas.drawLine(0, h - 1, w, h - 1, mPaint ); // bottom
    		canvas.drawLine(0, 0, w, h, mPaint ); 
    		canvas.drawLine(0, h, w, 0, mPaint );
    		
    		canvas.drawLine(1, 0, 1, h, mPaint );
    		canvas.drawLine(w-1, 0, w-1, h, mPaint );
		}
		
		if(shadowInicio != null){
			mRectF.set(0,0,w,30);
			canvas.drawBitmap(shadowInicio, null, mRectF, null);
		}
		
		if( shadowFin != null ){
			mRectF.set(w-38,0,w,30);
			canvas.drawBitmap(shadowFin, null, mRectF, null);
		}
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#151515"));
		// The knob's centre is (w - 14, 19), and the dark body starts at y = 17, so the circle
		// overlaps the body's top edge.
		canvas.drawCircle(w-circleRadius, circleRadius + yOffset, circleRadius, mPaint);
		mRectF.set(0, yOffset+12, w, h);
		canvas.drawRect(mRectF, mPaint);
		
		mPaint.setShadowLayer(0, 0, 0, 0);
		
		mPaint.setColor(Color.parseColor("#CCCCCC"));
		canvas.drawCircle(w-circleRadius, circleRadius + yOffset, circleRadius - 4, mPaint);
		
		mPaint.setColor(Color.parseColor("#151515"));
		// A 4 px high bar from w - 20 to w - 8 forms the minus sign.
		mRectF.set(w - circleRadius*2 + 8, circleRadius - 2 + yOffset, w - 8 , circleRadius + 2 + yOffset);
		canvas.drawRect(mRectF, mPaint);
		if(!extended){
			// Only when collapsed, a vertical bar crosses the horizontal one to form a plus sign.
			mRectF.set(w - circleRadius -2 , yOffset + 8 , w - circleRadius + 2 , circleRadius * 2 - 8 + yOffset );
			canvas.drawRect(mRectF, mPaint);
		}
		
		if(shadowInicio != null){
			int offset = 6;
			// In portrait this shadow spans y = 354 to 384, just above the category strip.
			mRectF.set(0,getExtendedHeightForOrientation()-kCategoriesHeight - offset, w, getExtendedHeightForOrientation()-kCategoriesHeight - offset + 30 );
			canvas.drawBitmap(shadowInicio, null, mRectF, null);
		}
		
		super.dispatchDraw(canvas);
	}
	
	
	/**
	 * Single-pointer touches are consumed so they don't reach views underneath, while
	 * multi-pointer events return false. A press inside the 42 px square at the top right toggles
	 * the extended state.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		int n = event.getPointerCount();
		if(n == 1){
			final int action = event.getAction();
			int eventType = action & MotionEvent.ACTION_MASK;
			
			switch( eventType){
				case MotionEvent.ACTION_DOWN:{
					float x = event.getX();
					float y = event.getY();
					
					RectF pointingRect =  new RectF(w - circleRadius*3, 0, w, circleRadius *3 );
					if(pointingRect.contains(x, y)){
						swapExtended();
					}
					
				}break;
			}
			
			
			result = true;
		}
		return result;
	}
	
	private void swapExtended(){
		if(extended){
			hideExtended();
		}else{
			showExtended();
		}
	}
	
	/**
	 * extended flips only in onAnimationEnd. Until the slide finishes, the knob symbol and
	 * getCurrentHeight keep their old values. The slides go to where the extended or normal
	 * toolbar rests, so a second tap during a slide ends in the same place.
	 */
	private void showExtended(){
		if(!extended){
			
			// translationY sets an absolute target rather than adding to the current offset.
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationY(-getNormalHeightForOrientation() - getExtendedDiff()).setListener(new customAnimationListener(this){
				@Override
				public void onAnimationEnd(Animator animation) {
					extended = true;
					targetView = null;
					invalidate();
				}
			});
		
		}
	}

	
	private void hideExtended(){
		
		if(extended){
		
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationY(-getNormalHeightForOrientation()).setListener(new customAnimationListener(this){
				@Override
				public void onAnimationEnd(Animator animation) {
				   extended = false;
				   targetView = null;
				   invalidate();
				}
			});
		
		}
	}

	/**
	 * Carries the toolbar view into the animation end callbacks, which clear it once used.
	 */
	public class customAnimationListener extends AnimatorListenerAdapter{
		protected View targetView = null;
		public customAnimationListener(View view){
			super();
			targetView = view;
		}
		
	}
	
	
	public boolean isExtended() {
		return extended;
	}

	/**
	 * When detached, only the flag changes, with no animation. When attached, the flag changes
	 * when the slide finishes.
	 */
	public void setExtended(boolean value) {
		if(getParent() != null){
			if (value) {
				showExtended();
			}else{
				hideExtended();
			}
		}else{
			extended = value;
		}
		
	}
}
