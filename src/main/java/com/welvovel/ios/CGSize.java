/*
 * Holds a float width and height, built from numbers, from another size, or from text such as "{3,
 * 4}".
 */
package com.welvovel.ios;

public class CGSize {
	
	public float width = 0.f;
	public float height = 0.f;
	
	public CGSize( float width, float height ) {
		this.width = width;
		this.height =  height;
	}
	
	public CGSize( CGSize size ) {
		this.width = size.width;
		this.height = size.height;
	}
	
	/**
	 * Whitespace and braces are stripped, then the text is split on commas: "{3, 4}" becomes
	 * "3,4", giving width 3 and height 4. With other than two parts both stay 0; a non-numeric
	 * part makes Float.parseFloat throw.
	 */
	public CGSize( String stringToConvert ) {
		stringToConvert = stringToConvert.replaceAll("\\s","");
		stringToConvert = stringToConvert.replaceAll( "\\{", "" );
		stringToConvert = stringToConvert.replaceAll( "\\}", "" );
		
		String[] elements = stringToConvert.split(",");
		if ( elements.length == 2 ) {
			this.width = Float.parseFloat(elements[0]);
			this.height = Float.parseFloat(elements[1]);
		}
	}
}
