package com.welvovel.ios;

import android.graphics.Rect;

/**
 * Origin and size of a rectangle in floats, as the layouts' "frame" gives it.
 */
public class CGRect {
	
	public float x = 0.f;
	public float y = 0.f;
	public float width = 0.f;
	public float height = 0.f;
	
	public CGRect( float x, float y, float width, float height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public CGRect( Rect rect ) {
		this( rect.left, rect.top, rect.width(), rect.height() );
	}
	
	/**
	 * Parses "{{10, 20}, {320, 480}}" into origin 10,20 and size 320 x 480. Any count other than
	 * four numbers leaves 0,0 0 x 0; a non-number throws NumberFormatException.
	 */
	public CGRect( String stringToConvert ) {
		String[] elements = stringToConvert.replaceAll( "[\\s{}]", "" ).split(",");
		if ( elements.length == 4 ) {
			this.x = Float.parseFloat(elements[0]);
			this.y = Float.parseFloat(elements[1]);
			this.width = Float.parseFloat(elements[2]);
			this.height = Float.parseFloat(elements[3]);
		}
	}
	
	public boolean pointInsideRect( float px, float py ) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}
	
	/**
	 * Like Rect.intersect: when the two overlap this rect becomes their intersection and true is
	 * returned; otherwise it is left as it is.
	 */
	public boolean intersect( CGRect other ) {
		float left = Math.max( x, other.x );
		float top = Math.max( y, other.y );
		float right = Math.min( x + width, other.x + other.width );
		float bottom = Math.min( y + height, other.y + other.height );
		if ( left < right && top < bottom ) {
			x = left;
			y = top;
			width = right - left;
			height = bottom - top;
			return true;
		}
		return false;
	}
	
	public boolean rectEquals( CGRect other ) {
		return other != null && x == other.x && y == other.y && width == other.width && height == other.height;
	}
	
	public String toStringRounded() {
		return "{{" + Math.round(x) + ", " + Math.round(y) + "}, {" + Math.round(width) + ", " + Math.round(height) + "}}";
	}
}
