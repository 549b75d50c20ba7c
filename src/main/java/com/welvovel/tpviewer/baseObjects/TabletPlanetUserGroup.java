package com.welvovel.tpviewer.baseObjects;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user group stored in an app's magazines list and serialized through
 * TabletPlanetApp.getMagazinesAsJSON.
 */
public class TabletPlanetUserGroup 
{
	int				id				= 0;
	int 			idBundle 		= 0;

	String 			name 			= null;
	String 			description 	= null;
	
	boolean			active			= false;
	boolean 		anonymous 		= false;
	
	/**
	 * Here downloads is a plain count, not a list of sections as in TabletPlanetPublication.
	 */
	int 			downloads 		= 0;
	
	//recursos del grupo
	private ArrayList<TabletPlanetPublicationResource>	resources	= null;
	
	//a contenedor de aplicaciones
	private ArrayList<TabletPlanetApp>	apps			= null;

	//***************************************************************
	///	Constructores
	//***************************************************************
	
	/**
	 * contructor simple
	 */
	public TabletPlanetUserGroup()
	{
		// Only resources is created here; apps stays null until setApps.
		resources 	= new ArrayList<TabletPlanetPublicationResource>();
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>id</i>
	 * @return
	 */
	public int getId() 
	{
		return id;
	}

	
	/**
	 * use to set attribute <i>id</i>
	 * @param id
	 */
	public void setId(int id) 
	{
		this.id = id;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>idBundle</i>
	 * @return
	 */
	public int getIdBundle() 
	{
		return idBundle;
	}

	
	/**
	 * use to set attribute <i>idBundle</i>
	 * @param idBundle
	 */
	public void setIdBundle(int idBundle) 
	{
		this.idBundle = idBundle;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>name</i>
	 * @return
	 */
	public String getName() 
	{
		return name;
	}

	
	/**
	 * use to set attribute <i>name</i>
	 * @param name
	 */
	public void setName(String name) 
	{
		this.name = name;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>description</i>
	 * @return
	 */
	public String getDescription() 
	{
		return description;
	}

	
	/**
	 * use to set attribute <i>description</i>
	 * @param description
	 */
	public void setDescription(String description) 
	{
		this.description = description;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>active</i>
	 * @return
	 */
	public boolean isActive() 
	{
		return active;
	}

	
	/**
	 * use to set attribute <i>active</i>
	 * @param active
	 */
	public void setActive(boolean active) 
	{
		this.active = active;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>anonymous</i>
	 * @return
	 */
	public boolean isAnonymous() 
	{
		return anonymous;
	}

	
	/**
	 * use to set attribute <i>anonymous</i>
	 * @param anonymous
	 */
	public void setAnonymous(boolean anonymous) 
	{
		this.anonymous = anonymous;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>downloads</i>
	 * @return
	 */
	public int getDownloads() 
	{
		return downloads;
	}

	
	/**
	 * use to set attribute <i>downloads</i>
	 * @param downloads
	 */
	public void setDownloads(int downloads) 
	{
		this.downloads = downloads;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>resources</i>
	 * @return
	 */
	public ArrayList<TabletPlanetPublicationResource> getResources() 
	{
		// Returns the live list, so changes the caller makes also change this group.
		return resources;
	}

	
	/**
	 * use to set attribute <i>resources</i>
	 * @param resources
	 */
	public void setResources(ArrayList<TabletPlanetPublicationResource> resources) 
	{
		// Stores the given list itself. After setResources(null), addResource throws
		// NullPointerException, while toJSON treats null like an empty list.
		this.resources = resources;
	}


	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>apps</i>
	 * @return
	 */
	public ArrayList<TabletPlanetApp> getApps() 
	{
		// May be null, since nothing in this class creates the list.
		return apps;
	}

	
	/**
	 * use to set attribute <i>apps</i>
	 * @param apps
	 */
	public void setApps(ArrayList<TabletPlanetApp> apps) 
	{
		this.apps = apps;
	}
	
	
	//***************************************************************
	///	Metodos que insertan
	//***************************************************************
	
	public void addResource(TabletPlanetPublicationResource resource) 
	{
		resources.add(resource);
	}	
	
	

	//***************************************************************
	///	Metodos privados
	//***************************************************************
	private JSONObject getResourcesAsJSON()
			throws Exception
	{
		JSONObject		argsJSON		= null;

		// Null or empty gives null, so toJSON leaves out "resources". Otherwise the shape is
		// {"resource": [...]}, the same as in TabletPlanetPublication.
		if ((resources == null) || (resources.size() == 0))
			argsJSON 		= null;

		else
		{
			argsJSON 		= new JSONObject();
			
			JSONArray jsArray 	= new JSONArray();
			Iterator<TabletPlanetPublicationResource> iter 	= resources.iterator();

			while	(iter.hasNext())
			{
				TabletPlanetPublicationResource currObject = iter.next();
				jsArray.put(currObject.toJSON());
			}

			argsJSON.put("resource", jsArray);
		}
		
		return(argsJSON);
	}
	
	//***************************************************************
	///	Conversion a JSON
	//***************************************************************
	public JSONObject toJSON()
			throws Exception
	{
		JSONObject		argsJSON		= null;
		JSONObject		resourcesObject		= null;
		
		argsJSON 		= new JSONObject();
		
		argsJSON.put("id",			getId());
		argsJSON.put("idBundle",	getIdBundle());
		argsJSON.put("name",		getName());
		argsJSON.put("description",	getDescription());
		// active and anonymous are written as JSON booleans here, unlike the "1"/"0" strings
		// TabletPlanetPublication uses for its flags. apps is not written.
		argsJSON.put("active",		isActive());
		argsJSON.put("anonymous",	isAnonymous());
		argsJSON.put("downloads",	getDownloads());
	
		resourcesObject = getResourcesAsJSON();
		
		if(resourcesObject!=null)
			argsJSON.put("resources",	resourcesObject);
		
		return argsJSON;
	}

}
