/*
 * A header text button that takes its width from its upper-case text plus 20 pixels of padding on
 * each side. While it is pressed it draws a darker fill and grey text. touched is set on down and
 * cleared on up or cancel, and each change asks for a redraw. A release posts the notification
 * "RRExitWidgetViewer" through DataStore.
 */
package com.welvovel.tabletplanet.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.welvovel.tpviewer.core.DataStore;

public class TPCustomHeaderButton extends View {

	private String text = null;
	private Paint mPaint = new Paint();
	private Rect textRect = new Rect();
	private RectF mRectF=new RectF();
	
	
	private int padding = 20;
	private boolean touched = false;
	
	private boolean debug=false;
	public TPCustomHeaderButton(Context context) {
		super(context);
		
		mPaint.setTextSize(15);
		
		// The bold typeface is used only when DataStore already holds it; otherwise the paint
		// keeps its default.
		if( DataStore.shared().miriadBold != null)
			mPaint.setTypeface( DataStore.shared().miriadBold);
		
	}

	public int getDesiredWidth(){
		
		int desiredWidht = 0;
		if( this.text != null)
		{
			// Measured as drawn, in capitals.
			String shown = this.text.toUpperCase();
			mPaint.getTextBounds(shown, 0, shown.length(), textRect);
			
			// For example, text bounds 80 pixels wide give a desired width of 120.
			desiredWidht = (textRect.right - textRect.left)  + (padding * 2);
			
		}
		
		return desiredWidht;
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		
		 super.dispatchDraw(canvas);
		 // Draw debug lines
		 if( debug){
				mPaint.setStyle(Style.STROKE);
				mPaint.setStrokeWidth(1);
				mPaint.setColor(Color.RED);
				canvas.drawLine(0, 1, getWidth(), 1,mPaint);
				
				canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1,mPaint);
				
				canvas.drawLine(0, 0,getWidth(), getHeight(),mPaint);
				canvas.drawLine(0, getHeight(),getWidth(), 0,mPaint);
				
				
				canvas.drawLine(1, 0,1, getHeight(),mPaint);
				canvas.drawLine(getWidth() - 1, 0,getWidth()-1, getHeight(),mPaint);
				
			}
			
		 if( this.touched){
			 mPaint.setStyle(Style.FILL);
			 mPaint.setColor(Color.parseColor("#252525"));
			 
			 mRectF.set(0,0, getWidth(), getHeight());
			 canvas.drawRect(mRectF, mPaint);
		 }
		 
		if( this.text == null)
			return;
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setColor(this.touched ? Color.parseColor("#808080") : Color.WHITE);
		
		 
		// textRect is filled only by getDesiredWidth, which the header calls while measuring and
		// laying out before drawing.
		int textHeight = textRect.bottom - textRect.top;
		// Baseline near the vertical centre: a height of 50 and text 11 tall give 25 + 5 = 30.
		int y = getHeight() / 2 + textHeight/2;
		canvas.drawText(this.text.toUpperCase(), padding, y, mPaint);
		
	}

	
	
	
	
	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Masking with 0xff keeps the action code and drops the pointer index bits.
		if((event.getAction()&0xff) == MotionEvent.ACTION_DOWN){
			
				this.touched=true;
				
				// Invalidate
				this.invalidate();
				
				
		}else 
		if((event.getAction()&0xff) == MotionEvent.ACTION_UP){
			this.touched=false;
			this.invalidate();
			
			//Do action
			this.doAction();
			
		}else
		if((event.getAction()&0xff) == MotionEvent.ACTION_CANCEL){
			this.touched=false;
			this.invalidate();
		}
		// Always consuming the event keeps the rest of the gesture, up to the up event, coming to
		// this button.
		return true;
	}

	private void doAction(){
		// Every button posts this same notification, whatever its text.
		DataStore.shared().postNotification("RRExitWidgetViewer", null);
	}
}
