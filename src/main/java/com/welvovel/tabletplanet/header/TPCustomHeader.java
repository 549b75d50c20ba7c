/*
 * A 56-pixel header bar that slides down over the top of the activity's content frame and back up.
 * It draws a dark background, a half-size logo, and separator lines between text buttons laid out
 * from left to right. The constructor sizes the bar and parks it above the frame. showHeader adds
 * it to the frame and animates it into view, and hideHeader animates it out and then removes it.
 * Measuring, layout and drawing all start after the logo and advance by each button's desired
 * width.
 */
package com.welvovel.tabletplanet.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tpviewer.core.DataStore;

public class TPCustomHeader extends ViewGroup{
	
	/**
	 * Duration in milliseconds of both the show and the hide animation.
	 */
	private int kToolbarAnimationMS = 300;
	
	/**
	 * When true, dispatchDraw adds green guide lines around the bar and across its diagonals.
	 */
	private boolean debug=false;
	private Paint mPaint = new Paint();
	private RectF mRectF=new RectF();
	
	/**
	 * Drawn at half its pixel size. Half its width also sets where the first button starts.
	 */
	private Bitmap logo = null;
	private int kOffsetButtons = 0;
	private int kLeftOffset = 10;
	
	private int kOffsetForLine = 10;
	
	public TPCustomHeader(Context context) {
		super(context);
		
		Point displaySize = ((TabletPlanetActivity) this.getContext()).getDisplaySize();
		FrameLayout.LayoutParams params = null;
		// The bar is the full display width and the fixed height from getCurrentHeight.
		params = new FrameLayout.LayoutParams( displaySize.x, getCurrentHeight());
		

		// The params are set before the margin is written into them. A negative top margin of one
		// bar height puts the bar just above the frame, so the show animation brings it into view.
		setLayoutParams(params);
		
		((FrameLayout.LayoutParams) getLayoutParams()).topMargin=  -getCurrentHeight();
		
		
		// Software layer, so the shadow layer set in dispatchDraw is drawn around the background
		// rectangle.
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		loadLogo();
		
		addbuttons();
	}
	
	
	/**
	 * Keeps the view it acts on, so the end-of-animation callback can reach and detach it.
	 */
	public class customAnimationListener extends AnimatorListenerAdapter{
		protected View targetView = null;
		public customAnimationListener(View v) {
			this.targetView=v;
			
		}
		
	}
	
	/**
	 * Must be called while the header has no parent, because addView of a view that already has a
	 * parent throws. translationYBy is relative, so one show followed by one hide moves the
	 * translation from 0 to 56 and back to 0.
	 */
	public void showHeader(){
		FrameLayout layoutContent = (FrameLayout) ((TabletPlanetActivity) this.getContext()).findViewById(android.R.id.content);
		if( layoutContent != null ){
			layoutContent.addView(this);
			
			// The animator is shared, so the listener a hideHeader left on it is taken off.
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationYBy(getCurrentHeight()).setListener(null);
		}
	}
	public void hideHeader(){
		FrameLayout layoutContent = (FrameLayout) ((TabletPlanetActivity) this.getContext()).findViewById(android.R.id.content);
		if( layoutContent != null ){
			
			animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(kToolbarAnimationMS).translationYBy(-getCurrentHeight()).setListener(new customAnimationListener(this){
				
				@Override
				public void onAnimationEnd(Animator animation) {
					 // The parent is looked up when the animation ends. Removing the header there
					 // lets a later showHeader add it again.
					 FrameLayout layout = (FrameLayout) this.targetView.getParent();
					  
			        layout.removeView(this.targetView);
			        this.targetView= null;
			      
					
				}
				
			});
		}
	}
	
	/**
	 * EXPLORER navigation gets one button; any other type gets two.
	 */
	private void addbuttons(){
		if( DataStore.shared().getNavigationType() == DataStore.Navigation.EXPLORER){
			TPCustomHeaderButton tpXplorer = new TPCustomHeaderButton(getContext());
			tpXplorer.setText("EXPLORER");
			addView(tpXplorer);
		}else {
			TPCustomHeaderButton quiosco = new TPCustomHeaderButton(getContext());
			quiosco.setText("TIENDA");
			addView(quiosco);
			
			TPCustomHeaderButton biblioteca = new TPCustomHeaderButton(getContext());
			biblioteca.setText("BIBLIOTECA");
			addView(biblioteca);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		 
		 
		 Point displaySize = ((TabletPlanetActivity) this.getContext()).getDisplaySize();
		 
		 
		 // The incoming specs are ignored, and the bar always takes the display width by 56.
		 setMeasuredDimension(displaySize.x,getCurrentHeight());
		 
		
		 
		 int count = getChildCount();

		 for (int i = 0; i < count; i++) {
			 TPCustomHeaderButton child = (TPCustomHeaderButton) getChildAt(i);
			 // Each button gets its text width and the bar height less 6. Those 6 pixels below the
			 // background are left for its shadow.
			 child.measure(child.getDesiredWidth(), getCurrentHeight() - 6);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int count = getChildCount();


		// For example, a 200-pixel-wide logo gives 100 + 10 + 0 = 110 as the first button's left
		// edge.
		int currentX = (logo.getWidth()/2) + kLeftOffset + kOffsetButtons;
		
		for (int i = 0; i < count; i++) {
			 TPCustomHeaderButton child = (TPCustomHeaderButton) getChildAt(i);
			 
			 if( child.getVisibility() == View.GONE)
				 continue;
			 
			 int widthChild = child.getDesiredWidth();
			 
			 child.layout(currentX, 0, 
					 currentX + widthChild , getCurrentHeight() - 6);

			 // Each button is followed by a one-pixel gap. With the first button from 110 to
			 // 110+w, dispatchDraw draws the first separator at x = 110+w.
			 currentX+= (widthChild + 1);
			 
		}

	}
	
	/**
	 * A fixed height used for sizing, for the starting margin and for the distance of both
	 * animations.
	 */
	private int getCurrentHeight(){
		return 56;
	}
	
	
	
	/**
	 * The logo is found by the drawable name "logo" in this package's resources.
	 */
	private void loadLogo() {
		  Resources res = getContext().getResources();

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inPurgeable=true;
			options.inInputShareable=true;
			options.inTempStorage = new byte[32 * 1024];
			options.inDither=false;
			
			// No density scaling, so the bitmap keeps its file's pixel size, which dispatchDraw
			// then halves.
			options.inScaled=false;

		  int resourceLogo = res.getIdentifier("logo", "drawable", this.getContext().getPackageName());
		  logo = BitmapFactory.decodeResource(res, resourceLogo,options);
		 
		
	}
	

	
	/**
	 * Background, logo and separators are painted first, and the buttons are drawn over them at
	 * the end.
	 */
	protected void dispatchDraw(Canvas canvas) {
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// Draw debug lines
		if( debug){
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(2);
			mPaint.setColor(Color.GREEN);
			canvas.drawLine(0, 1, getWidth(), 1,mPaint);
			
			canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1,mPaint);
			
			canvas.drawLine(0, 0,getWidth(), getHeight(),mPaint);
			canvas.drawLine(0, getHeight(),getWidth(), 0,mPaint);
			
			
			canvas.drawLine(1, 0,1, getHeight(),mPaint);
			canvas.drawLine(getWidth() - 1, 0,getWidth()-1, getHeight(),mPaint);
			
		}
		
		// The shadow blurs 4 pixels around the background, which is drawn 6 pixels short of the
		// bottom to make room for it.
		mPaint.setShadowLayer(4, 0, 0, Color.BLACK);
		
		mRectF.set(0,0,getWidth(),getHeight()-6);
		
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.parseColor("#151515"));
		
		canvas.drawRect(mRectF, mPaint);
		
		// draw the image if it exists
		if(logo != null){
			
			int logoHeight = logo.getHeight()/2;
			int logoWidth = logo.getWidth()/2;
			// For example, a logo 60 pixels tall is drawn 30 tall with top (56 − 6 − 30) / 2 = 10,
			// centring it in the background.
			int logoTop = (getHeight() - 6 - logoHeight)/2;
			mRectF.set(kLeftOffset, logoTop, kLeftOffset + logoWidth, logoTop + logoHeight);
			canvas.drawBitmap(logo, null, mRectF, null);
		}
		
		// Separators are one pixel wide, and without anti-aliasing they stay sharp.
		mPaint.setAntiAlias(false);  // make lines sharpers
		int count = getChildCount();
		
		if( count > 0){
			 // There is no separator after the last button, so two buttons give one line.
			 count = count -1;
			 mPaint.setStyle(Style.STROKE);
			 mPaint.setColor(Color.parseColor("#999999"));
			 mPaint.setStrokeWidth(1);
			 int currentX = (logo.getWidth()/2) + kLeftOffset + kOffsetButtons;
			 for (int i = 0; i < count; i++) {
				 
				 TPCustomHeaderButton child = (TPCustomHeaderButton) getChildAt(i);
				 
				 if( child.getVisibility() == View.GONE)
					 continue;
				 
				int widthChild = child.getDesiredWidth();
				
				currentX+=widthChild;
				
				// The line is inset 10 pixels from the top and bottom of the 50-pixel background,
				// running from y = 10 to y = 40.
				canvas.drawLine(currentX, kOffsetForLine, currentX, getHeight() - 6 - kOffsetForLine,mPaint);
			}
		}

		super.dispatchDraw(canvas);
		
	}

	

	 

}
