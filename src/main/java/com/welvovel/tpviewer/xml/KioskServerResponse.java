package com.welvovel.tpviewer.xml;

import android.annotation.SuppressLint;

import com.welvovel.tpviewer.baseObjects.TabletPlanetApp;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one TabletPlanetApp with its publications from a kiosk response.
 * currentTag holds the innermost open container (app, publications, publication, resources,
 * resource or widgets). It sends each leaf field to the app, the current publication or the
 * current resource.
 */
public class KioskServerResponse extends DefaultHandler{
	private static final String APP_TAG = "app";
	private static final String PUBLICATIONS_TAG = "publications";
	private static final String PUBLICATION_TAG = "publication";
	private static final String RESOURCES_TAG = "resources";
	private static final String RESOURCE_TAG = "resource";
	private static final String WIDGETS_TAG = "widgets";
	
	private boolean insideElement = false;
	/** Variables para mantener el estado del parseo durante el parseo */
	private String currentValue = null;
	private String currentTag = null;
	private TabletPlanetApp app = null;
	private TabletPlanetPublication currentPublication = null;
	private TabletPlanetPublicationResource currentResource = null;
	
	
	public KioskServerResponse(){
		super();
	}
	
	/**
	 * Obtiene la app parseada
	 * @return TabletPlanetApp
	 */
	public TabletPlanetApp getApp(){
		return app;
	}
	
	/** 
	 * Limpia los datos de trabajo temporal 
	 */
	public void resetTempData(){
		app = null;
		currentTag = null;
		currentValue = null;
		currentPublication = null;
		currentResource = null;
	}
	
	
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {	
		insideElement = true;
		currentValue = null;
		if(localName.equals(APP_TAG)){
			currentTag = APP_TAG;
			app = new TabletPlanetApp();
		} else if(localName.equals(PUBLICATIONS_TAG)){
			currentTag = PUBLICATIONS_TAG;
		} else if(localName.equals(PUBLICATION_TAG)){
			currentTag = PUBLICATION_TAG;
			// A publication left open is reused rather than replaced; only the end of publication
			// clears it.
			if(currentPublication == null){
				currentPublication = new TabletPlanetPublication();
			}
		} else if(localName.equals(RESOURCES_TAG)){
			currentTag = RESOURCES_TAG;
		} else if(localName.equals(RESOURCE_TAG)){
			currentTag = RESOURCE_TAG;
			if(currentResource == null){
				currentResource = new TabletPlanetPublicationResource();
			}
		} else if(localName.equals(WIDGETS_TAG)){
			// Inside widgets, currentTag is WIDGETS_TAG, so leaf fields there match no owner and
			// are dropped.
			currentTag = WIDGETS_TAG;
		} 	
	}
	
	@SuppressLint("SimpleDateFormat") 
	public void endElement(String uri, String localName, String qName)throws SAXException {
		// Until the root app element has opened, app is null and every end tag is ignored.
		if(app != null){
			insideElement = false;
			if(localName.equals(APP_TAG)){
				currentTag = null;
				currentValue = null;
			} else if(localName.equals(PUBLICATION_TAG)){
				currentTag = PUBLICATIONS_TAG;
				//Añadimos la publicación a las disponibles:
				app.addPublication(currentPublication);
				currentPublication = null;
				currentValue = null;
			} else if(localName.equals(PUBLICATIONS_TAG)){
				// Closing a list puts the parent container back in currentTag. Fields after
				// publications then set app values, and fields after resources or widgets set
				// publication values.
				currentTag = APP_TAG;
				currentValue = null;
			} else if(localName.equals(RESOURCES_TAG)){
				currentTag = PUBLICATION_TAG;
				currentValue = null;
			} else if(localName.equals(RESOURCE_TAG)){
				currentTag = RESOURCES_TAG;
				//Añadimos el recurso a la publicación:
				if(currentPublication != null){
					currentPublication.addResources(currentResource);
				}
				currentResource = null;
				currentValue = null;
			} else if(localName.equals(WIDGETS_TAG)){
				currentTag = PUBLICATION_TAG;
				currentValue = null;
			} else if (localName.equals("id")) {
				//Puede estar en la app, en una publicación o en un recurso
				if( currentTag.equals(APP_TAG) )  {
					// An empty element leaves currentValue null, and parseInt then throws
					// NumberFormatException, which stops the whole parse. So does any value above
					// 2147483647.
					app.setId(Integer.parseInt(currentValue));
				} else if(currentTag.equals(PUBLICATION_TAG) && currentPublication != null){
					currentPublication.setId(Integer.parseInt(currentValue));
				} else if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setId(Integer.parseInt(currentValue));
				} 
			}else if (localName.equals("idBundle")) {
				//Puede estar en la app, o en una publicación
				if( currentTag.equals(APP_TAG) )  {
					app.setIdBundle(Integer.parseInt(currentValue));
				} else if(currentTag.equals(PUBLICATION_TAG) && currentPublication != null){
					currentPublication.setIdBundle(Integer.parseInt(currentValue));
				}
			} else if (localName.equals("platform")) {
				//Solo se guarda en la app
				if( currentTag.equals(APP_TAG) )  {
					app.setPlatform(Integer.parseInt(currentValue));
				} 
			} else if (localName.equals("domain")) {
				//Solo se guarda en la app
				if( currentTag.equals(APP_TAG) )  {
					app.setDomain(currentValue);
				} 
			} else if (localName.equals("title")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {
					currentPublication.setTitle(currentValue);
				} 
			} else if (localName.equals("subtitle")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {
					currentPublication.setSubtitle(currentValue);
				} 
			} else if (localName.equals("price")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {
					// Price is kept as raw text, with no number parsing.
					currentPublication.setPrice(currentValue);
				} 
			} else if (localName.equals("ios_purchase_item")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {
					currentPublication.setIosPurchaseItem(currentValue);
				} 
			} else if (localName.equals("baseUrl")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {
					currentPublication.setBaseUrl(currentValue);
				}
			} else if (localName.equals("creation")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {										
					// The expected text is a four-digit year, then a two-digit month and day. It
					// parses to midnight in the device's default time zone. The format is lenient
					// by default, so a month of 13 rolls into the next year.
					SimpleDateFormat formateadorDeFecha = new SimpleDateFormat("yyyy-MM-dd");												      		
					try {
						//El formato de fecha que nos vienen en el XML en "yyyy-MM-dd"
					    Date fecha = formateadorDeFecha.parse(currentValue);
					    currentPublication.setCreation(fecha);		     	    
					} catch (Exception e) {
						currentValue = null;
						e.printStackTrace();
					} 
				} 
			} else if (localName.equals("modification")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {															
					SimpleDateFormat formateadorDeFecha = new SimpleDateFormat("yyyy-MM-dd");												      		
					try {
						//El formato de fecha que nos vienen en el XML en "yyyy-MM-dd"
					    Date fecha = formateadorDeFecha.parse(currentValue);
					    currentPublication.setModification(fecha);		     	    
					} catch (Exception e) {
						currentValue = null;
						e.printStackTrace();
					} 					
				} 
			} else if (localName.equals("publicationDate")) {
				//Solo puede estar en una publicación
				if( currentTag.equals(PUBLICATION_TAG) && currentPublication != null)  {										
					SimpleDateFormat formateadorDeFecha = new SimpleDateFormat("yyyy-MM-dd");												      		
					try {
						//El formato de fecha que nos vienen en el XML en "yyyy-MM-dd"
					    Date fecha = formateadorDeFecha.parse(currentValue);
					    currentPublication.setPublicationDate(fecha);		     	    
					} catch (Exception e) {
						currentValue = null;
						e.printStackTrace();
					} 
				} 
			}  else if (localName.equals("idPublication")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setIdPublication(Integer.parseInt(currentValue));
				}
			} else if (localName.equals("action")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setAction(currentValue);
				} 
			} else if (localName.equals("key")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setKey(currentValue);
				}
			}else if (localName.equals("url")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setUrl(currentValue);
				}
			} else if (localName.equals("name")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setName(currentValue);
				} 
			}else if (localName.equals("type")) {				
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setType(currentValue);
				}
			} else if (localName.equals("retina")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					// Only the exact text "true" counts as true.
					currentResource.setRetina(currentValue.equals("true"));
				}
			}
			currentValue = null;
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node into several chunks, so they are joined here. currentValue
		// is cleared at every start and end tag, so it holds only the text of the element just
		// closed.
		if(insideElement){			
			if(currentValue == null){
				currentValue = new String(ch, start, length);
			} else {
				currentValue += new String(ch, start, length);
			}
		}
	}
}
