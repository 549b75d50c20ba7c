/*
 * Collects one TabletPlanetDownload per sectionData element of a SAX stream, each stamped with the
 * server URL given to the constructor. startElement opens a download, characters accumulates the
 * element text, and endElement copies the id, baseDir and contentLength values into it before
 * adding it to the list that getDownloads returns.
 */
package com.welvovel.tpviewer.xml;

import com.welvovel.tpviewer.baseObjects.TabletPlanetDownload;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublicationDownloadsFileParser extends DefaultHandler {
	private static final String SECTION_DATA = "sectionData";
	
	/** Variables para mantener el estado del parseo durante el parseo */
	private TabletPlanetDownload currentDownload = null;
	private boolean insideElement = false;
	private String currentValue = null;
	private String currentTag = null;
	private String serverURL = null;
	
	protected ArrayList<TabletPlanetDownload> downloads = null;
	
	public PublicationDownloadsFileParser(String serverURL){
		super();
		this.serverURL = serverURL;
	}
	
	/** 
	 * Limpia los datos de trabajo temporal 
	 */
	public void resetTempData(){
		currentTag = null;
		currentValue = null;
	}
	
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {	
		insideElement = true;
		currentValue = null;
		if(localName.equals(SECTION_DATA)){
			currentTag = SECTION_DATA;
			// The list is created lazily, so getDownloads returns null if no sectionData was seen;
			// resetTempData does not clear it, so reusing the parser appends to the earlier
			// results.
			if(downloads == null){
				downloads = new ArrayList<TabletPlanetDownload>();
			}
			currentDownload = new TabletPlanetDownload();
			currentDownload.setServerURL(serverURL);							
		} 	
	}

	public void endElement(String uri, String localName, String qName)throws SAXException {
		// Clearing the flag here keeps text that follows a closing tag, such as whitespace before
		// the next element, out of currentValue.
		insideElement = false;
		if(localName.equals(SECTION_DATA)){
			currentTag = null;
			currentValue = null;
			if(currentDownload != null){
				downloads.add(currentDownload);
			}
			currentDownload = null;
		} else if (localName.equals("id")) {
			// Child values are only applied inside sectionData, because currentTag goes back to
			// null when that element ends.
			if( currentTag != null && currentTag.equals(SECTION_DATA) ) {
				currentDownload.setId(currentValue);
			}
		}else if (localName.equals("baseDir")) {
			if( currentTag != null && currentTag.equals(SECTION_DATA) )  {
				currentDownload.setBaseDir(currentValue);
			}
		} else if(localName.equals("contentLength")){
			if( currentTag != null && currentTag.equals(SECTION_DATA) )  {
				// The text must be a decimal integer, for example "2048" gives size 2048.
				currentDownload.setSize(Integer.parseInt(currentValue));
			}
		}
		currentValue = null;
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(insideElement){			
			// The parser may deliver one text node in several calls, so the pieces are
			// concatenated.
			if(currentValue == null){
				currentValue = new String(ch, start, length);
			} else {
				currentValue += new String(ch, start, length);
			}
		}
	}
	
	public ArrayList<TabletPlanetDownload> getDownloads() {
		return downloads;
	}

	public void setDownloads(ArrayList<TabletPlanetDownload> downloads) {
		this.downloads = downloads;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}


}
