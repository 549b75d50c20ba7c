/*
 * SAX handler that turns a resources XML document into a list of publication resources. Each
 * resource element starts a new object. Each child element's text is set on that object when the
 * child closes. The finished object is added to the list when the resource element closes. The
 * three callbacks share currentValue, currentResource and the list, with text buffered between a
 * start event and the matching end event.
 */
package com.welvovel.tpviewer.store;

import android.annotation.SuppressLint;

import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BackendStoreItemsParser extends DefaultHandler
{
	private boolean insideElement;
	private String currentValue;
	private ArrayList<TabletPlanetPublicationResource> resources;
	private TabletPlanetPublicationResource currentResource;
	
	private String currentTag;
	
	private static final String RESOURCES_TAG = "resources";
	private static final String RESOURCE_TAG  = "resource";
	
	public BackendStoreItemsParser()
	{
		insideElement   = false;
		currentValue    =  null;
		currentTag      =  null;
		resources       =  null;
		currentResource =  null;
	}
	
	/**
	 * Returns null when no resources element has been seen. It keeps returning the same list until
	 * resetTempData clears it.
	 */
	public ArrayList<TabletPlanetPublicationResource> getStoreItems()
	{
		return resources;
	}
	
	public void resetTempData()
	{
		resources	    = null;
		currentTag      = null;
		currentValue    = null;
		currentResource = null;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException
	{
		insideElement = true;
		// Clearing the buffer here drops whitespace collected after the parent tag opened, so only
		// the text of the element that closes next is kept.
		currentValue = null;
		if(localName.equals(RESOURCES_TAG))
		{
			currentTag = RESOURCES_TAG;
			if(resources==null)resources = new ArrayList<TabletPlanetPublicationResource>();
			
		}
		else if(localName.equals(RESOURCE_TAG))
		{
			currentTag = RESOURCE_TAG;
			if(currentResource == null)currentResource = new TabletPlanetPublicationResource();
			
		}

	}
	
	@SuppressLint("SimpleDateFormat")
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		insideElement = false;
		// Child elements outside any resource are ignored, and so is the closing resources tag,
		// because no resource is open at that point.
		if(currentResource==null)return;
		
		if(localName.equals(RESOURCES_TAG))
		{
			currentTag = null;
			currentValue = null;
			return;
		}
		else if(localName.equals(RESOURCE_TAG))
		{
			currentTag = RESOURCES_TAG;
			// Adding the object and then nulling currentResource makes the next resource element
			// build a fresh object instead of overwriting this one.
			resources.add(currentResource);
			currentResource=null;
			currentValue=null;
			return;
		}
		else if(localName.equals("id"))
		{
			// Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
			// that ends the whole parse.
			currentResource.setId(Integer.parseInt(currentValue));
		}
		else if(localName.equals("idPublication"))
		{
			currentResource.setIdPublication(Integer.parseInt(currentValue));
		}
		else if(localName.equals("action"))
		{
			currentResource.setAction(currentValue);
		}
		else if(localName.equals("key"))
		{
			currentResource.setKey(currentValue);
		}
		else if(localName.equals("url"))
		{
			currentResource.setUrl(currentValue);
		}
		else if(localName.equals("name"))
		{
			currentResource.setName(currentValue);
		}
		else if(localName.equals("type"))
		{
			currentResource.setType(currentValue);
		}
		else if(localName.equals("retina"))
		{
			// Only the exact text "true" sets the flag; values such as "TRUE" or "1" give false.
			currentResource.setRetina(currentValue.equals("true")?true:false);
		}
		currentValue=null;
	}
		
	public void characters(char ch[], int start, int length) throws SAXException
	{
		// SAX may deliver one element's text in several chunks, so the chunks are concatenated.
		// Text after a closing tag is skipped because insideElement is false then.
		if(insideElement)
		{
			if (currentValue == null)
	        {
		          currentValue = new String(ch, start, length);   
	        }
	        else
	        {
	         	 currentValue += new String(ch, start, length);
	        }
		}
	}
	
}
