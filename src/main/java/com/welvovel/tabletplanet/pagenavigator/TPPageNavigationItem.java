/*
 * Draws one page tile for the navigator strip: the section's thumbnail cover, its title, two
 * divider lines and its description, all painted in dispatchDraw with no child views. setSection
 * and setLandscape have to come first, because commit() and dispatchDraw both read the section and
 * the orientation. commit() starts a TPAsyncImageLoader, which hands the decoded picture back
 * through setImageBitmap. Selection dims the cover and changes text and line colours. A finished
 * tap broadcasts "RRSectionSelected" with the section id.
 */
package com.welvovel.tabletplanet.pagenavigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welvovel.ios.CGSize;
import com.welvovel.tabletplanet.asynctasks.TPAsyncImageLoader;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayout;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageViewInterface;
import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TPPageNavigationItem extends ViewGroup implements TPLayoutElementAsyncImageViewInterface {

	// imagen principal
	private Bitmap bitmap = null;
	/**
	 * Non-null while a thumbnail load is pending. commit() only starts a load when this is null,
	 * and setImageBitmap or cleanUp clear it.
	 */
	private TPAsyncImageLoader task = null;
	private RectF mRectF = new RectF();
	private Paint mPaint = new Paint();
	
	/**
	 * Shared by title and description. dispatchDraw sets its size on each pass, 18 for the title
	 * and 14 for the description.
	 */
	TextPaint textPaint = new TextPaint();
	
	private boolean async = false;
	private boolean isLandscape = false;
	private boolean debug = false;
	
	private TabletPlanetSection section = null;
	private boolean isSelected = false;
	
	protected Paint debugPaint = null;
	
	/**
	 * These offsets are added in turn to nextYOffset in dispatchDraw. The maxSize values are the
	 * clip heights that cut off extra title and description lines.
	 */
	private int titleOffset = 15;
	private int firstLinetOffset = 10;
	private int maxSizeForTitle = 30;
	
	private int iconsOffset = 5;
	
	private int secondLineOffset = 18;
	
	private int descriptionOffset = 16;
	private int maxSizeForSubtitle = 60;
	
	public TPPageNavigationItem(Context context) {
		super(context);
		if(debug){
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(Color.RED);
		}
	}
	
	/**
	 * Posting lets callers on any thread change selection, while isSelected itself is only read
	 * and written on the UI thread.
	 */
	public void selectSection(final boolean selected ){
		post(new Runnable() {
			
			@Override
			public void run() {
				selectSectionPrimitive(selected);
			}
		});
	}
	
	private void selectSectionPrimitive(boolean selected){
		if(selected != isSelected ){
			isSelected = selected;
			invalidate();
		}
	}
	
	/**
	 * Left empty because nothing is laid out as a child; the whole tile is painted in
	 * dispatchDraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	
	}

	@Override
	public void setImageBitmap(Bitmap pic) {
		task = null;
		// The first picture is kept only while the view is attached; a later picture, or one that
		// arrives after detaching, is dropped.
		if(getParent() != null && bitmap == null){
			bitmap = pic;
			invalidate();
		}
	}

	public void setAsync(boolean value ){
		async = value;
	}

	/**
	 * Returns the text after the last dot, so "sec/thumb.png" gives "png", and a path with no dot
	 * gives null.
	 */
	private String getExtension(String path){
		String fileNameArray[] = path.split("\\.");
		String ext = null;
		if(fileNameArray.length > 1){
			ext = fileNameArray[fileNameArray.length -1];
		}
		return ext;
	}
	
	/**
	 * Cancels any pending load and frees the cover; task is null afterwards, so a later commit()
	 * can start a new load.
	 */
	public void cleanUp(){
		if(task != null){
			task.cancel(true);
			task = null;
		}
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	
	/**
	 * The cover size in pixels also sets the text wrap width and the divider length.
	 */
	private CGSize sizeForCover(){
		if(isLandscape){
			return new CGSize(180,135);
		}else{
			return new CGSize(108,144);
		}
	}
	
	private int offsetXForCover(){
		int offset = 10;
		if(isLandscape){
			offset = 9;
		}
		return offset;
	}
	
	private int offsetYForCover(){
		int offset = 0;
		if(isLandscape){
			
		}
		return offset;
	}

	public void commit(){
		TabletPlanetLayout layout;
		if(task == null && section != null){
			if(isLandscape){
				layout = section.getLandscapeLayout();
			}else{
				layout = section.getPortraitLayout();
			}
			final String path = layout.getPageThumb();
			if(path != null){
				String hi = section.getAbsoluteDir() + "/" + path;
				String extension = getExtension(hi);
				if(DataStore.shared().retina && extension != null){
					// The extension is quoted and anchored at the end of the path, and
					// quoteReplacement keeps any "$" or "\" in it literal.
					String test = hi.replaceAll("\\." + Pattern.quote(extension) + "$", Matcher.quoteReplacement("@2x." + extension));
					File testFile =new File(test);
					if(testFile.exists()){
						hi = test;
					}
				}
				task = new TPAsyncImageLoader( this );
				task.setDensityDpi(DataStore.shared().getDensityDpi());
				if(async){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hi);
				}
				else{
					task.execute(hi);
				}												
			}
		}
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int nextYOffset = offsetYForCover();
		// Portrait gives the cover rect (10, 0, 118, 144); landscape gives (9, 0, 189, 135).
		mRectF.set(offsetXForCover(), nextYOffset, offsetXForCover() + sizeForCover().width, offsetYForCover() + sizeForCover().height);
		if(bitmap != null){
			// Unselected covers draw at half alpha. The reset to 255 afterwards keeps later
			// strokes with mPaint fully opaque.
			if(!isSelected){
				mPaint.setAlpha(128);
			}
			canvas.drawBitmap(bitmap, null, mRectF, mPaint);
		}
		mPaint.setAlpha(255);
		
		if(debug){
			canvas.drawLine(0, 1, getWidth(), 1, debugPaint); // top
    		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, debugPaint ); // bottom
    		canvas.drawLine(0, 0, getWidth(), getHeight(), debugPaint ); 
    		canvas.drawLine(0, getHeight(), getWidth(), 0, debugPaint );
    		
    		canvas.drawLine(1, 0, 1, getHeight(), debugPaint);
    		canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight(), debugPaint);
    		
    		
		}
		
		if(DataStore.shared().miriadRegular != null){
			textPaint.setTypeface(DataStore.shared().miriadRegular);
		}
		textPaint.setTextSize(18);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(isSelected?Color.WHITE:Color.parseColor("#505050") );
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        // Portrait: 0 + 144 + 15 = 159. Landscape: 0 + 135 + 15 + 1 = 151.
        nextYOffset += (int) (sizeForCover().height + titleOffset);
        if(isLandscape){
        	nextYOffset++;
        }
        
        canvas.save();
        // A line spacing of 0.8 tightens a wrapped title; the clip below hides anything past 30
        // px.
        StaticLayout titleText = new StaticLayout(section.getTitle(), textPaint, (int) sizeForCover().width, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1f, false);
		canvas.translate(offsetXForCover(), nextYOffset );
		canvas.clipRect(new Rect(0, 0, (int) sizeForCover().width, maxSizeForTitle));
		titleText.draw(canvas);
		canvas.restore();
        
		// getHeight is the full wrapped height, not the clipped one, so a long title still pushes
		// the dividers down.
		nextYOffset += titleText.getHeight();
		nextYOffset += firstLinetOffset;
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(isSelected?Color.parseColor("#CCCCCC"):Color.parseColor("#505050") );
		canvas.drawLine(offsetXForCover(), nextYOffset, offsetXForCover() + (int)sizeForCover().width, nextYOffset, mPaint);
		
		// The two dividers end up 5 + 18 = 23 px apart.
		nextYOffset += iconsOffset;
		nextYOffset += secondLineOffset;
		
		canvas.drawLine(offsetXForCover(), nextYOffset, offsetXForCover() + (int)sizeForCover().width, nextYOffset, mPaint);
		
		nextYOffset += descriptionOffset;
		
		textPaint.setTextSize(14);
		canvas.save();
        StaticLayout subTitleText = new StaticLayout(section.getDescription(), textPaint, (int) sizeForCover().width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
		canvas.translate(offsetXForCover(), nextYOffset );
		canvas.clipRect(new Rect(0, 0, (int) sizeForCover().width, maxSizeForSubtitle));
		subTitleText.draw(canvas);
		canvas.restore();
		
		
	}




	public TabletPlanetSection getSection() {
		return section;
	}

	public void setSection(TabletPlanetSection section) {
		this.section = section;
		
	}

	


	public boolean isLandscape() {
		return isLandscape;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}
	
	


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every action consumes ACTION_DOWN, which is what lets the later
		// ACTION_UP reach this view.
		final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	
                break;
            
            case MotionEvent.ACTION_MOVE:
            	
                break;

            case MotionEvent.ACTION_UP: 
            	DataStore.shared().postNotification("RRSectionSelected", section.getId());
            	
                break;
        }
		return true;
	}

	public boolean checkIsSelected(){
		return isSelected;
	}
	
}
