/*
 * A button that paints a translucent progress bar behind its text, filling a fraction of its width
 * set by setProgress and inset by three base units times the scale.
 */
package com.welvovel.tpviewer.customUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;

public class ProgressButton extends Button {
	
	private Paint progressPaint = null;
	private RectF progressRect = null;
	
	private float progress = .5f;
	private float scale = 1.0f;
	
	private float offsetx = 3;
	private float offsety = 3;
	
	public ProgressButton(Context context) {
		super(context,null);
		
		progressRect = new RectF(0,0,0,0);
		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(0x2200AEEF);
		this.getBackground().setAlpha(125);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// Example: width 100, progress 0.5, scale 1 gives a bar from x = 3 to 47; at progress 0
		// the right edge is negative and nothing is drawn.
		float ancho = getWidth() * progress;
		float r = ancho - offsetx * scale;
		if ( r > offsetx * scale){
			progressRect.set(offsetx * scale, offsety * scale, r, getHeight() - (offsety * scale));
			canvas.drawRect(progressRect, progressPaint);
		}
		super.onDraw(canvas);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public float getProgress() {
		return progress;
	}
		
	public void setProgress(float progress) {
		// Redraws only when the value changes.
		if (this.progress != progress){
			this.progress = progress;
			invalidate();
		}
	}
	
}
