/*
 * A serializable holder for one resource record, filled through its setters, with toJSON to pass
 * it on as JSON. The store item is transient, so a deserialized copy comes back with it null and
 * it must be set again.
 */
package com.welvovel.tpviewer.baseObjects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One resource of a publication or group (a cover, say), or a store item of the backend, which
 * names the store product in url.
 */
public class TabletPlanetPublicationResource implements Serializable
{
	/**
	 * Pinned, so a stream written before a compatible field change still deserializes.
	 */
	private static final long serialVersionUID = 1L;

	private int		id				= 0;
	private int		idPublication	= 0;
	private String	action			= null;
	private String	key				= null;
	private String	url				= null;
	private String	name			= null;
	private String	type			= null;
	private boolean	retina			= false;

	//precio y producto de la tienda, solo para suscripciones
	private transient GooglePlayStoreItem googleStoreItem = null;

	public void setId(int id) {
		this.id = id;
	}

	public void setIdPublication(int idPublication) {
		this.idPublication = idPublication;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRetina(boolean retina) {
		this.retina = retina;
	}

	public GooglePlayStoreItem getGoogleStoreItem() {
		return googleStoreItem;
	}

	public void setGoogleStoreItem(GooglePlayStoreItem googleStoreItem) {
		this.googleStoreItem = googleStoreItem;
	}

	/**
	 * Every field except the store item goes out. In org.json, putting a null value removes the
	 * key, so a string that is still null is simply absent from the result.
	 */
	public JSONObject toJSON()
			throws Exception
	{
		JSONObject argsJSON = new JSONObject();

		argsJSON.put("id",				id);
		argsJSON.put("idPublication",	idPublication);
		argsJSON.put("action",			action);
		argsJSON.put("key",				key);
		argsJSON.put("url",				url);
		argsJSON.put("name",			name);
		argsJSON.put("type",			type);
		argsJSON.put("retina",			retina);

		return argsJSON;
	}
}
