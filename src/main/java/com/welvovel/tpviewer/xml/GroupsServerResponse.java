package com.welvovel.tpviewer.xml;

import android.annotation.SuppressLint;

import com.welvovel.tpviewer.baseObjects.TabletPlanetApp;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;
import com.welvovel.tpviewer.baseObjects.TabletPlanetUserGroup;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one TabletPlanetApp from a groups response. currentTag holds the
 * innermost open container (groups, group, resources or resource). It sends each leaf field, such
 * as id or name, to the app, the current group or the current resource.
 */
public class GroupsServerResponse extends DefaultHandler{
	private static final String GROUPS_TAG = "groups";
	private static final String GROUP_TAG = "group";
	private static final String RESOURCES_TAG = "resources";
	private static final String RESOURCE_TAG = "resource";
	
	private boolean insideElement = false;
	/** Variables para mantener el estado del parseo durante el parseo */
	private String currentValue = null;
	private String currentTag = null;
	private TabletPlanetApp app = null;
	private TabletPlanetUserGroup currentGroup = null;
	private TabletPlanetPublicationResource currentResource = null;
	
	
	public GroupsServerResponse(){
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
		currentGroup = null;
		currentResource = null;
	}
	
	
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {	
		insideElement = true;
		currentValue = null;
		if(localName.equals(GROUPS_TAG)){
			currentTag = GROUPS_TAG;
			app = new TabletPlanetApp();
		} else if(localName.equals(GROUP_TAG)){
			currentTag = GROUP_TAG;
			// A group left open is reused rather than replaced; only the end of group clears it.
			if(currentGroup == null){
				currentGroup = new TabletPlanetUserGroup();
			}
		} else if(localName.equals(RESOURCES_TAG)){
			currentTag = RESOURCES_TAG;
		} else if(localName.equals(RESOURCE_TAG)){
			currentTag = RESOURCE_TAG;
			if(currentResource == null){
				currentResource = new TabletPlanetPublicationResource();
			}
		}	
	}
	
	@SuppressLint("SimpleDateFormat") 
	public void endElement(String uri, String localName, String qName)throws SAXException {
		// Until the root groups element has opened, app is null and every end tag is ignored.
		if(app != null){
			insideElement = false;
			if(localName.equals(GROUPS_TAG)){
				currentTag = null;
				currentValue = null;
			} else if(localName.equals(GROUP_TAG)){
				// Closing a container puts its parent back in currentTag, so fields after it still
				// reach the right owner. For example, an id placed after the last group is taken
				// as the app id.
				currentTag = GROUPS_TAG;
				//Añadimos el grupo a los disponibles:
				app.addGroup(currentGroup);
				currentGroup = null;
				currentValue = null;
			} else if(localName.equals(RESOURCES_TAG)){
				// Between resources and resource, currentTag is RESOURCES_TAG, so fields there are
				// dropped. After resources closes they go to the group again.
				currentTag = GROUP_TAG;
				currentValue = null;
			} else if(localName.equals(RESOURCE_TAG)){
				currentTag = RESOURCES_TAG;
				//Añadimos el recurso al grupo:
				if(currentGroup != null){
					currentGroup.addResource(currentResource);
				}
				currentResource = null;
				currentValue = null;
			} else if (localName.equals("id")) {
				//Puede estar en la app, en un grupo o en un recurso
				if( currentTag.equals(GROUPS_TAG) )  {
					// An empty element leaves currentValue null, and parseInt then throws
					// NumberFormatException, which stops the whole parse. So does a value above
					// 2147483647.
					app.setId(Integer.parseInt(currentValue));
				} else if(currentTag.equals(GROUP_TAG) && currentGroup != null){
					currentGroup.setId(Integer.parseInt(currentValue));
				} else if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setId(Integer.parseInt(currentValue));
				} 
			} else if (localName.equals("idBundle")) {
				//Puede estar en la app, o en un grupo
				if( currentTag.equals(GROUPS_TAG) )  {
					app.setIdBundle(Integer.parseInt(currentValue));
				} else if(currentTag.equals(GROUP_TAG) && currentGroup != null){
					currentGroup.setIdBundle(Integer.parseInt(currentValue));
				}
			} else if (localName.equals("platform")) {
				//Solo se guarda en la app
				if( currentTag.equals(GROUPS_TAG) )  {
					app.setPlatform(Integer.parseInt(currentValue));
				} 
			} else if (localName.equals("domain")) {
				//Solo se guarda en la app
				if( currentTag.equals(GROUPS_TAG) )  {
					app.setDomain(currentValue);
				} 
			} else if (localName.equals("name")) {
				//Puede estar en un grupo o en un recurso
				if(currentTag.equals(GROUP_TAG) && currentGroup != null){
					currentGroup.setName(currentValue);
				} else if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setName(currentValue);
				} 
			} else if (localName.equals("description")) {
				//Solo puede estar en un grupo
				if( currentTag.equals(GROUP_TAG) && currentGroup != null)  {
					currentGroup.setDescription(currentValue);
				} 
			} else if (localName.equals("active")) {
				//Solo puede estar en un grupo
				if( currentTag.equals(GROUP_TAG) && currentGroup != null)  {
					// Only the exact text "true" counts as true; "TRUE" or " true" give false.
					currentGroup.setActive(currentValue.equals("true"));
				} 
			} else if (localName.equals("anonymous")) {
				//Solo puede estar en un grupo
				if( currentTag.equals(GROUP_TAG) && currentGroup != null)  {
					currentGroup.setAnonymous(currentValue.equals("true"));
				} 
			} else if (localName.equals("downloads")) {
				//Solo puede estar en un grupo
				if( currentTag.equals(GROUP_TAG) && currentGroup != null)  {
					currentGroup.setDownloads(Integer.parseInt(currentValue));
				} 
			} else if (localName.equals("idPublication")) {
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
			}else if (localName.equals("type")) {				
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setType(currentValue);
				}
			} else if (localName.equals("retina")) {
				//Solo puede estar en un recurso
				if(currentTag.equals(RESOURCE_TAG) && currentResource != null){
					currentResource.setRetina(currentValue.equals("true"));
				}
			}
			currentValue = null;
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several chunks, so they are joined here. currentValue
		// is cleared at every start and end tag, so it holds only the text of the element just
		// closed. insideElement is false after an end tag, which keeps whitespace between closing
		// tags out.
		if(insideElement){			
			if(currentValue == null){
				currentValue = new String(ch, start, length);
			} else {
				currentValue += new String(ch, start, length);
			}
		}
	}
}
