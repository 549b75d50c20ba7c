package com.welvovel.tpviewer.baseObjects;

import com.welvovel.tpviewer.core.DataStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One publication of an app. It holds its cover resources, the tar sections to fetch and the live
 * download state used for progress.
 */
public class TabletPlanetPublication implements Serializable 
{
	
	private static final long serialVersionUID		= 1L;
	
	private int		 	id							= 0;
	private int		 	idBundle					= 0;
	private String		title			 			= null;
	private String		subtitle					= null;

	//precio remoto
	private String		price						= null;
	
	//producto de compra en iTunes
	private String		iosPurchaseItem						= null;
	
	private String		baseUrl						= null;

	private Date 		creation			 		= null;
	private Date 		modification	 			= null;
	private Date 		publicationDate				= null;
	private Date 		expirationDate				= null;

	//true mientras iniciamos la descarga. La peticion al servidor
	private boolean		startingDownload			= false;
	
	//true mientras se esta descargando
	private boolean		downloading					= false;
	
	//true mientras se esta descargando pero en pausa
	private boolean		paused						= false;
	
	//bytes descargados
	private int 		amountDownloaded			= 0;
	
	//recursos de la publicacion
	private ArrayList<TabletPlanetPublicationResource>	resources	= null;
	
	//lista de secciones a descargar
	private ArrayList<TabletPlanetDownload>				downloads	= null;

	//***************************************************************
	///	Constructores
	//***************************************************************
	
	/**
	 * contructor simple
	 */
	public TabletPlanetPublication()
	{
		id 					= 0;
		idBundle 			= 0;
		title	 			= null;
		subtitle			= null;
		price				= null;
		iosPurchaseItem		= null;
		baseUrl				= null;
		creation 			= null;
		modification 		= null;
		publicationDate 	= null;
		expirationDate 		= null;

		// Only resources is created here. downloads stays null until setDownloads, and every
		// method that reads it checks for null.
		resources 			= new ArrayList<TabletPlanetPublicationResource>();
	}

	/**
	 * constructo
	 */
	public TabletPlanetPublication(	int 	id,
									int 	idBundle,
									String 	title	 			,
									String 	subtitle			,
									String	price				,
									String	iosPurchaseItem		,
									String	baseUrl				,
									Date  	creation			,
									Date 	modification		,
									Date	publicationDate		,
									Date	expirationDate		)
	{
		this.id 				= id;
		this.idBundle 			= idBundle;
		this.title	 			= title;
		this.subtitle 			= subtitle;
		this.price				= price;
		this.iosPurchaseItem	= iosPurchaseItem;
		this.baseUrl			= baseUrl;
		this.creation 			= creation;
		this.modification 		= modification;
		this.publicationDate 	= publicationDate;
		this.expirationDate 	= expirationDate;

		resources 			= new ArrayList<TabletPlanetPublicationResource>();
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	
	@Override
	public boolean equals (Object obj) 
	{
		boolean result = false;
	     
		// The classes must match exactly, so a subclass instance never equals this one. Only id
		// and idBundle count; title, dates and download state are ignored.
		if (obj == null || getClass() != obj.getClass()) 
		{
			result = false;
		} 
		else 
		{
			TabletPlanetPublication other = (TabletPlanetPublication) obj;

			//mismo id y mismo bundle
			if ((this.id == other.id) && (this.idBundle == other.idBundle))
				result = true;
		}
		
		return result;
	}
	
	@Override
	public int hashCode() 
	{
		int hashcode = 0;
		
		// Uses the same two fields as equals, so equal objects hash alike. Example: id 1 and
		// idBundle 2 give (1 + 161) * 23 + 2 = 3728.
		hashcode = (id + 161) * 23;
		hashcode += idBundle;
		
		return (hashcode);
	}
	
	
	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>publicationDate</i>
	 * @return
	 */
	
	public Date getPublicationDate() 
	{
		return publicationDate;
	}

	
	/**
	 * use to set attribute <i>publicationDate</i>
	 * @param publicationDate
	 */
	public void setPublicationDate(Date publicationDate) 
	{
		this.publicationDate = publicationDate;
	}

	
	/**
	 * use to get attribute <i>expirationDate</i>
	 * @return
	 */
	public Date getExpirationDate() 
	{
		return expirationDate;
	}

	
	/**
	 * use to set attribute <i>expirationDate</i>
	 * @param expirationDate
	 */
	public void setExpirationDate(Date expirationDate) 
	{
		this.expirationDate = expirationDate;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>baseUrl</i>
	 * @return
	 */
	public String getBaseUrl() 
	{
		return baseUrl;
	}

	
	/**
	 * use to set attribute <i>baseUrl</i>
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) 
	{
		this.baseUrl = baseUrl;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>creation</i>
	 * @return
	 */
	public Date getCreation() 
	{
		return creation;
	}

	
	/**
	 * use to set attribute <i>creation</i>
	 * @param creation
	 */
	public void setCreation(Date creation) 
	{
		this.creation = creation;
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
	 * use to get attribute <i>modification</i>
	 * @return
	 */
	public Date getModification() 
	{
		return modification;
	}
	
	
	/**
	 * use to set attribute <i>modification</i>
	 * @param modification
	 */
	public void setModification(Date modification) 
	{
		this.modification = modification;
	}
	
	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>price</i>
	 * @return
	 */
	public String getPrice() {
		return price;
	}

	
	/**
	 * use to set attribute <i>price</i>
	 * @param price
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	
	/**
	 * use to get attribute <i>iosPurchaseItem</i>
	 * @return
	 */
	public String getIosPurchaseItem() 
	{
		return iosPurchaseItem;
	}

	/**
	 * use to set attribute <i>iosPurchaseItem</i>
	 * @param iosPurchaseItem
	 */
	public void setIosPurchaseItem(String iosPurchaseItem) 
	{
		this.iosPurchaseItem = iosPurchaseItem;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>subtitle</i>
	 * @return
	 */
	public String getSubtitle() 
	{
		return subtitle;
	}

	
	/**
	 * use to set attribute <i>subtitle</i>
	 * @param subtitle
	 */
	public void setSubtitle(String subtitle) 
	{
		this.subtitle = subtitle;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>title</i>
	 * @return
	 */
	public String getTitle() 
	{
		return title;
	}

	
	/**
	 * use to set attribute <i>title</i>
	 * @param title
	 */
	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	/**
	 * use to get attribute <i>resources</i>
	 * @return
	 */
	public TabletPlanetPublicationResource[] getResources() 
	{
		// Returns a fresh array, so callers cannot change the internal list through it.
		return resources.toArray(new TabletPlanetPublicationResource[resources.size()]); 
	}

	
	/**
	 * add a new resource to the publication
	 * @param resource
	 */
	public void addResources(TabletPlanetPublicationResource resource) 
	{
		resources.add(resource);
	}	
	
	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	
	public String getCoverURL(boolean landscape)
	{
		// The flag picks the orientation key. The first resource with that key wins, and null
		// means there is no cover for that orientation.
		Iterator iter = resources.iterator();
		
		while	(iter.hasNext())
		{				
			TabletPlanetPublicationResource currResource = (TabletPlanetPublicationResource) iter.next();
			
			//si es la portada
			if(currResource.getKey().equals((landscape?"cover.landscape":"cover.portrait")))
				return currResource.getUrl();
		}
		
		return null;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	
	public String getRetinaCoverURL(boolean landscape)
	{
		Iterator iter = resources.iterator();
		
		while	(iter.hasNext())
		{				
			TabletPlanetPublicationResource currResource = (TabletPlanetPublicationResource) iter.next();
			
			//si es la portada
			if(currResource.getKey().equals((landscape?"cover.landscape":"cover.portrait")))
			{
				String veamos = currResource.getUrl();
				
				return(
							veamos.replace(	("." + currResource.getType()),
											("@2x." + currResource.getType())
							));
			}
		}
		
		return null;
	}

	// **************************************************************************
	// Estado de descarga
	// **************************************************************************
		
	public boolean	isStartingDownload() {
		return startingDownload;
	}
	
	public void setStartingDownload(boolean startingDownload) {
		this.startingDownload = startingDownload;
	}
	
	public boolean	isDownloading() {
		return downloading;
	}
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public boolean	isPaused() {
		return paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	
	public int getAmountDownloaded() {
		return amountDownloaded;
	}

	
	public void setAmountDownloaded(int amountDownloaded) {
		this.amountDownloaded = amountDownloaded;
	}
	
	/**
	 * amountDownloaded counts bytes across all sections and is not tied to any section's
	 * downloaded flag.
	 */
	public void addAmountDownloaded(int amount) {
		amountDownloaded += amount;
	}

	public boolean	isDownloaded()
	{
		boolean	downloaded	= false;
		
		//si esta en pausa: salimos false
		if(!downloading && !paused && !startingDownload && downloads!=null && downloads.size()!=0)
		{
			//comprobamos listado para ver si ya ha sido descargado
			Iterator iter1 	= downloads.iterator();
			
			while	(iter1.hasNext())
			{
				TabletPlanetDownload currDownload = (TabletPlanetDownload) iter1.next();
				
				if(!currDownload.isDownloaded())
				{
					downloaded = false;
					break;
				}
				else
				{
					downloaded = true;
				}
			}
		}
		
		return downloaded;
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	public float getTotalDownloaded()
	{
		// Converts bytes to megabytes by dividing by 1024 twice. Example: 3145728 bytes gives 3.0.
		return(amountDownloaded/1024f/1024f);
	}
	
	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	public float getTotalDownloadSize()
	{
		int totalSize = getTotalDownloadSizeAsBytes();
		return(totalSize/1024f/1024f);
	}
	
	//***************************************************************
	///	Metodos privados
	//***************************************************************
	private int getTotalDownloadSizeAsBytes()
	{
		int totalSize	= 0;
		
		if(downloads==null)
			totalSize	= 0;
		
		else
		{
			Iterator iterdown	= downloads.iterator();
		
			while	(iterdown.hasNext())
			{
				TabletPlanetDownload currDownload = (TabletPlanetDownload) iterdown.next();
				// Adds the sizes as set on each section, for instance by
				// getDownloadSizeFromServer. A section that was never sized counts as 0.
				totalSize	+= currDownload.getSize();
			}
		}
		
		return(totalSize);
	}
	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	
	public float getProgress()
	{
		float 	progress 	= 0f;
		int 	totalSize	= getTotalDownloadSizeAsBytes();
		
		// A zero total gives 0 instead of dividing by zero. Example: 524288 of 1048576 bytes gives
		// 0.5. Nothing here caps the result at 1.
		if(totalSize>0)
			progress = amountDownloaded / (float) totalSize;
		
		else
			progress = 0f;
		
		return(progress);
	}

	//***************************************************************
	///	Metodos que devuelven
	//***************************************************************
	
	public ArrayList<TabletPlanetDownload> getDownloads() {
		return downloads;
	}
	
	public void setDownloads(ArrayList<TabletPlanetDownload> downloads) {
		this.downloads = downloads;
	}
	
	public String getMainXMLPath()
	{
		// TABLET
		String dataURL = 	DataStore.shared().getServerURL() + "?service=printWidgetAsXML&id=" + this.getId() +
							"&layoutType=";
			
		// RETINA
		if(DataStore.shared().retina)
			dataURL +=	"retina";
		else
			dataURL +=	"normal";
		
		return dataURL;
	}
	
	//***************************************************************
	///	Conversion a JSON
	//***************************************************************
	private JSONArray getDownloadsAsJSON()
			throws Exception
	{
		JSONArray		argsJSON		= null;

		// Returns null, not an empty array, so toJSON leaves out the "downloads" key.
		if ((downloads == null) || (downloads.size() == 0))
			argsJSON 		= null;

		else
		{
			argsJSON 		= new JSONArray();
			
			Iterator<TabletPlanetDownload> iter 	= downloads.iterator();

			while	(iter.hasNext())
			{
				TabletPlanetDownload currObject = iter.next();
				argsJSON.put(currObject.toJSON());
			}
		} 
		
		return(argsJSON);
	}
	
	//***************************************************************
	///	Conversion a JSON
	//***************************************************************
	private JSONObject getResourcesAsJSON()
			throws Exception
	{
		JSONObject		argsJSON		= null;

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

			// The array is wrapped as {"resource": [...]}, and toJSON puts that object under
			// "resources".
			argsJSON.put("resource", jsArray);
		}
		
		return(argsJSON);
	}
	
	public JSONObject toJSON()
			throws Exception
	{
		JSONObject		argsJSON		= null;
		JSONArray		downloadArray		= null;
		JSONObject		resourcesObject		= null;
		
		argsJSON 		= new JSONObject();
		
		argsJSON.put("id",				getId());
		argsJSON.put("idBundle",		getIdBundle());
		argsJSON.put("price",			getPrice());
		argsJSON.put("title",			getTitle());
		argsJSON.put("subtitle",		getSubtitle());
		argsJSON.put("local",			false);
		// paused, downloading and jsbDownloaded are written as the strings "1" or "0", while local
		// is a JSON boolean, so readers must expect both forms.
		argsJSON.put("paused",			isPaused()==true?"1":"0");
		
		//formateo de boolean
		argsJSON.put("downloading",		isDownloading()==true?"1":"0");
		
		downloadArray = getDownloadsAsJSON();
		
		if(downloadArray!=null)
			argsJSON.put("downloads",	downloadArray);
		
		resourcesObject = getResourcesAsJSON();
		
		if(resourcesObject!=null)
			argsJSON.put("resources",	resourcesObject);
		
		// Each date is written only when set, so these keys may be absent.
		if(getModification()!=null)
			argsJSON.put("modification",	getModification());
		
		if(getCreation()!=null)
			argsJSON.put("creation",		getCreation());
		
		if(getPublicationDate()!=null)
			argsJSON.put("publicationDate",	getPublicationDate());
		
		argsJSON.put("bytesDownloaded",	getAmountDownloaded());
		
		// The total bytes of all sections, the same sum getProgress divides by.
		argsJSON.put("jsbTotalSize",	getTotalDownloadSizeAsBytes());
		argsJSON.put("jsbDownloaded",	isDownloaded()==true?"1":"0");
		

		return argsJSON;
	}
}
