package com.welvovel.tpviewer.baseObjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the product bought and the developer payload
 * the purchase was started with.
 */
public class GooglePlayPurchaseReceipt
{
	private String productID = null;
	private String developerPayload = null;

	public GooglePlayPurchaseReceipt(JSONObject purchaseData) throws JSONException
	{
		productID = purchaseData.getString("productId");
		developerPayload = purchaseData.optString("developerPayload", null);
	}

	public String getProductID() {
		return productID;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
