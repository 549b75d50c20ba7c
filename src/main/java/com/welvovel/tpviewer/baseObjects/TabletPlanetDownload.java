/*
 * Describes one downloadable archive, with an id, a base directory, a server URL, a byte size and
 * a downloaded flag. getDownloadURL joins the server URL and base directory into a .tar address.
 * getDownloadSizeFromServer opens that address and stores the content-length header in size. Both
 * serverURL and baseDir must be set before either method is called. toJSON exports id, size,
 * serverURL and the downloaded flag.
 */
package com.welvovel.tpviewer.baseObjects;

import com.welvovel.ios.NSLog;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class TabletPlanetDownload implements Serializable
{

	/**
	 * Instances are Serializable, so changing this value makes previously serialized downloads
	 * unreadable.
	 */
	private static final long serialVersionUID = 12L;
	
	//id del download
	protected String	id					= null;
	
	protected String	baseDir				= null;
	protected String	serverURL			= null;

	/**
	 * tamaño en bytes de la url
	 */
	protected int		size				= 0;

	/**
	 * true si ya ha sido descargado
	 */
	protected boolean	downloaded			= false;
	
	/**
	 * Gates the NSLog calls in getDownloadSizeFromServer; it starts false and is private with no
	 * setter, so logging stays off.
	 */
	private boolean verbose = false;

	public TabletPlanetDownload()
	{
		id 			= null;
		baseDir		= null;
		size		= 0;
	}

	//***************************************************************
	///	Id
	//***************************************************************

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	//***************************************************************
	///	BaseDir
	//***************************************************************

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}


	//***************************************************************
	///	Size
	//***************************************************************

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	//***************************************************************
	///	Downloaded
	//***************************************************************

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}


	//***************************************************************
	///	ServerURL
	//***************************************************************

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	//se añada el tar
	public String getDownloadURL()
	{
		String url = null;
		
		if(serverURL!=null && baseDir!=null)
			url = (serverURL + "/" + baseDir + ".tar").replace("/sections/", "/");
		
		return (url);
	}
	
	public void getDownloadSizeFromServer() 
			throws Exception
	{
		String urlFinal = getDownloadURL();
		
		if(verbose)
			NSLog.log(this,urlFinal);
		
			URL 		uri					= new URL(urlFinal); 
			URLConnection 	ucon 				= uri.openConnection();

			ucon.connect();

			// The connection is used only to read this header. If the server omits content-length,
			// tamano is null, parseInt throws, and size keeps its old value.
			String tamano = ucon.getHeaderField("content-length");
			// The connection is let go as soon as the header is read.
			if (ucon instanceof HttpURLConnection)
				((HttpURLConnection) ucon).disconnect();

			// The length must fit in an int; a larger value makes parseInt throw and size stays
			// unchanged.
			setSize(Integer.parseInt(tamano));
			
			if(verbose)
				NSLog.log(this,"size:" + size);
	}

	/**
	 * baseDir is not exported, and "url" holds serverURL rather than the built .tar address.
	 */
	public JSONObject toJSON()
			throws Exception
	{
		JSONObject		argsJSON		= null;
		
		argsJSON 		= new JSONObject();

		argsJSON.put("id", 			getId());
		argsJSON.put("size", 		getSize());
		argsJSON.put("url", 		getServerURL());
		argsJSON.put("downloaded",	isDownloaded());
	
		return argsJSON;
	}
}
