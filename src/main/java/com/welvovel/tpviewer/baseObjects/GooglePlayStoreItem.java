package com.welvovel.tpviewer.baseObjects;

import org.json.JSONObject;

/**
 * One product of the billing service's details list: its id and its price as the store shows it.
 */
public class GooglePlayStoreItem
{
	private String productID = null;
	private String price = null;

	public GooglePlayStoreItem(JSONObject details)
	{
		productID = details.optString("productId", null);
		price = details.optString("price", null);
	}

	public String getProductID() {
		return productID;
	}

	public String getPrice() {
		return price;
	}
}
