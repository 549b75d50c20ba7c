/*
 * Holds one app's numeric identifiers and domain, together with two lists: its publications and
 * its user groups, stored in the magazines field. Both constructors create the two lists empty, so
 * the add and lookup methods can be used straight after construction. Publications are added with
 * addPublication, returned as an array copy, or found by id with a linear scan. Groups are added
 * with addGroup and read back only as JSON, through getMagazinesAsJSON, which serializes each one
 * with its own toJSON.
 */
package com.welvovel.tpviewer.baseObjects;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TabletPlanetApp 
{
	protected int	 				id						= 0;
	protected int	 				idBundle				= 0;
	protected int					platform				= 0;
	
	protected String				domain					= null;
	
	//a contenedor de las publicaciones
	protected ArrayList<TabletPlanetPublication>		publications	= null;
	
	protected ArrayList<TabletPlanetUserGroup>			magazines		= null;
	
	public TabletPlanetApp()
	{
		id 			= 0;
		idBundle	= 0;
		platform	= 0;
		
		domain		= null;
		
		publications= new ArrayList<TabletPlanetPublication>();
		
		magazines	= new ArrayList<TabletPlanetUserGroup>();
	}
	
	public TabletPlanetApp(int id, int idBundle, int platform, String domain)
	{
		this.id 			= id;
		this.idBundle		= idBundle;
		this.platform		= platform;
		
		this.domain			= domain;
		
		publications= new ArrayList<TabletPlanetPublication>();
		
		magazines	= new ArrayList<TabletPlanetUserGroup>();
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************

	public String getDomain() {
		return domain;
	}
	
public void setDomain(String domain) 
{
	this.domain = domain;
}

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

public int getIdBundle() 
{
	return idBundle;
}

public void setIdBundle(int idBundle) 
{
	this.idBundle = idBundle;
}

public int getPlatform() 
{
	return platform;
}

public void setPlatform(int platform) 
{
	this.platform = platform;
}


/**
 * use to get attribute <i>publications</i>
 * @return
 */
public TabletPlanetPublication[] getPublications()
{
	// toArray copies the list into a fresh array sized to match, so callers can reorder or
	// overwrite the result without touching the stored list.
	return (publications!=null?publications.toArray(new TabletPlanetPublication[publications.size()]):null); 
}

/**
 * 
 * @return
 * @throws Exception
 */
public JSONObject getMagazinesAsJSON() throws Exception
{
	JSONObject		argsJSON		= null;

	// An empty group list returns null rather than an empty JSONObject, so callers must check for
	// null before reading the "magazines" key.
	if ((magazines.size()) == 0)
		argsJSON 		= null;

	else
	{
		argsJSON 		= new JSONObject();
		Iterator<TabletPlanetUserGroup> iter 	= magazines.iterator();

		while	(iter.hasNext())
		{
			TabletPlanetUserGroup currObject = iter.next();
			// accumulate stores the first group as a plain object and turns the key into an array
			// from the second group on: one group gives {"magazines":{...}}, two give
			// {"magazines":[{...},{...}]}.
			argsJSON.accumulate("magazines", currObject.toJSON());
		}
	}

	return argsJSON;
}

//***************************************************************
///	Metodos que insertan
//***************************************************************

/**
 * add a new publication
 * @param currpub
 */
public void addPublication(TabletPlanetPublication currpub)
{
	publications.add(currpub);
}

/**
 * 
 * @param id
 */
public TabletPlanetPublication getPublicationWithID(int id)
{
	// Scans in insertion order and returns the first publication whose id matches, so with
	// duplicate ids the earliest added wins; null means no match.
	Iterator iter = publications.iterator();
	
	while	(iter.hasNext())
	{
		TabletPlanetPublication currPub = (TabletPlanetPublication) iter.next();
		
		if(currPub.getId() == id)
			return currPub;
	}
		
	return null;
}

public void addGroup(TabletPlanetUserGroup currGroup)
{
	magazines.add(currGroup);
}

}
