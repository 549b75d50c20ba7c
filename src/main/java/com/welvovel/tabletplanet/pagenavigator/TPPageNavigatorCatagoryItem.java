/*
 * Draws one category label in capitals, white when selected and dark grey otherwise, inset by a
 * fixed padding on both sides. getDesiredWidth measures the capitalised text into textRect, and
 * onDraw reuses that rectangle's height to centre the baseline, so the text is placed correctly
 * only after a width query. Lifting a finger from the view posts a category-selected notification
 * through the shared DataStore, carrying the name.
 */
package com.welvovel.tabletplanet.pagenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.welvovel.tpviewer.core.DataStore;

public class TPPageNavigatorCatagoryItem extends View {
	
	private String categoryName = null;
	
	private Paint mPaint = new Paint();
	private Rect textRect = new Rect();

	/**
	 * Pixels of space on each side of the text; getDesiredWidth counts it twice, so text 60 px
	 * wide yields a width of 130.
	 */
	private int padding = 35;
	
	private boolean isSelected = false;
	
	private boolean debug = false;
	
	public TPPageNavigatorCatagoryItem(Context context) {
		super(context);
		
		mPaint.setTextSize(17f);
		if (DataStore.shared().miriadBold!=null) {
			mPaint.setTypeface(DataStore.shared().miriadBold);
		}
	}
	
	public void selectCategoryItem(boolean value)
	{
		isSelected = value;
		invalidate();
	}
	
	public int getDesiredWidth()
	{
		int finalWidth = 0;
		if (categoryName != null)
		{
			// Measured as drawn, in capitals.
			String shown = this.categoryName.toUpperCase();
			mPaint.getTextBounds(shown, 0, shown.length(), textRect);

			int w = textRect.right - textRect.left;
			
			finalWidth = w + (padding*2); 
		}
		
		return finalWidth;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (debug)
        {
        	mPaint.setStyle(Paint.Style.STROKE);
        	mPaint.setStrokeWidth(1f);
        	mPaint.setColor(Color.RED);
        	//top line
        	canvas.drawLine(0, 1, getWidth(), 1, mPaint);
        	//bottom line
        	canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
        	
        	//diagonals
        	canvas.drawLine(0, 0, getWidth(), getHeight(), mPaint);
        	canvas.drawLine(0, getHeight(), getWidth(), 0, mPaint);

        	//verticals
        	canvas.drawLine(1, 0, 1, getHeight(), mPaint);
        	canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight(), mPaint);
        }
                
        if (this.categoryName != null)
        {
        	mPaint.setStyle(Paint.Style.FILL);
        	mPaint.setColor( isSelected ? Color.WHITE : Color.parseColor("#505050") );
        	// textRect was filled by getDesiredWidth; if that never ran, the rectangle is empty
        	// and h is 0.
        	int h = textRect.bottom - textRect.top;
        	// Puts the baseline half the text height below the middle, e.g. a view height of 40
        	// and a text height of 12 give y = 26.
        	int y = (getHeight()/2) + (h/2);
            canvas.drawText(this.categoryName.toUpperCase(), padding, y, mPaint);
        }
    }	
		
	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
    public boolean onTouchEvent (MotionEvent e)
    {
        // Masking drops the pointer index bits so the comparison also holds for multi-pointer
        // events.
        switch (e.getAction() & MotionEvent.ACTION_MASK)
        {
        	case MotionEvent.ACTION_UP:
        		DataStore.shared().postNotification("RRCategorySelected", getCategoryName());
        	break;
        }

    	// Consuming every event, including ACTION_DOWN, keeps the gesture routed here so the
    	// ACTION_UP arrives.
    	return true;
    }

}
