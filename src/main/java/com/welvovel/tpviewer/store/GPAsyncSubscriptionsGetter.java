/*
 * Background task that fetches the subscription resources configured on the backend and keeps only
 * those Google Play also knows. It posts a command to the server, parses the XML reply with
 * BackendStoreItemsParser, and asks the helper for Play subscription details, using each
 * resource's url as the product ID. Each returned Play item is attached to its matching resource,
 * and the matched list is handed back to the helper on the main thread. The result is null when
 * the backend list is empty, when Play gives no response or a non-zero one, when nothing matches,
 * or when any step throws.
 */
package com.welvovel.tpviewer.store;

import android.os.AsyncTask;
import android.os.Bundle;

import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.baseObjects.GooglePlayStoreItem;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;
import com.welvovel.tpviewer.core.DataStore;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GPAsyncSubscriptionsGetter extends AsyncTask<Void, Void, ArrayList< TabletPlanetPublicationResource> > 
{
	/**
	 * Held weakly so that a running task does not keep the helper alive; both doInBackground and
	 * onPostExecute do nothing once it has been collected.
	 */
	private final WeakReference<GPSubscriptionsHelper> helperWeak;
	/**
	 * Collects only the resources that matched a Play item; storeItemToResource fills it.
	 */
	ArrayList< TabletPlanetPublicationResource> resultArray  = null;
	private boolean verbose=true;
	
	public GPAsyncSubscriptionsGetter(GPSubscriptionsHelper helper) 
	{
		helperWeak = new WeakReference<GPSubscriptionsHelper>(helper);
		resultArray  = new ArrayList<TabletPlanetPublicationResource>();      
	}
	
	@Override
	protected ArrayList<TabletPlanetPublicationResource>  doInBackground(Void... params)
	{
		ArrayList<TabletPlanetPublicationResource> result = null;
		// This local strong reference keeps the helper alive for the rest of the background work.
		GPSubscriptionsHelper helper =  helperWeak.get();
		if(helper==null)return null;
		try
		{
			String resourcesURL = DataStore.shared().getServerURL() +  "?command=getResoucesByAppDomainAndKey&idApp=" + DataStore.shared().getAppDomain() + "&key=suscription";
			DefaultHttpClient httpClient = new DefaultHttpClient();   
		    HttpPost httpPost = new HttpPost(resourcesURL);
		    HttpResponse httpResponse;
		    
		    httpResponse = httpClient.execute(httpPost);
		    HttpEntity httpEntity = httpResponse.getEntity();
		    String xml = EntityUtils.toString(httpEntity); 
		    SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// external entities are resolved to empty content
			xr.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			BackendStoreItemsParser resourcesSR = new BackendStoreItemsParser();
			xr.setContentHandler(resourcesSR); 
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
	        xr.parse(new InputSource(is));
	        is.close();
	       
	        ArrayList<TabletPlanetPublicationResource> storeItems = resourcesSR.getStoreItems();
	        if(storeItems.size()==0)
	        {
	        	NSLog.log(this, "There is no storeItems on backend");
	        	return result;
	        }
	        
	        // Play is queried by product ID, and the backend stores that ID in each resource's url
	        // field.
	        ArrayList<String> skuList = new ArrayList<String>();
	        for(TabletPlanetPublicationResource resource:storeItems)
	        {
	        	skuList.add(resource.getUrl());
	        }
	        
	        Bundle skuDetails = helper.checkSubscriptions(skuList);
	        if(skuDetails==null)
	        {
	        	NSLog.log(this, "Empty Google Play response");
	        	return result;
	        }
	        
	        // A response code of 0 is the billing API's OK code; any other value ends the task
	        // with null.
	        int response = skuDetails.getInt("RESPONSE_CODE");
	        if (response!=0) 
	        {
	        	NSLog.log(this, "Response Code:" + response+ " from Google Play");
	        	return result;
	        }
	        
	        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	        
	        for (String thisResponse : responseList) 
	        {
	        	// Each entry is one product as JSON text. Malformed JSON throws JSONException,
	        	// which lands in the catch below.
	        	JSONObject object 		   = new JSONObject(thisResponse);
	        	GooglePlayStoreItem storeItem = new GooglePlayStoreItem(object);
	        	storeItemToResource(storeItem,storeItems);
	        }
	        
	        // An empty match list yields null rather than an empty list, so the helper sees the
	        // same value as for a failed fetch.
	        if(resultArray.size()>0)
	        {
	        	result = resultArray;
	        }
		}
		catch(Exception e)
		{
			// Every exception, whether from the network, parsing or billing, is only logged, and
			// the task returns null.
			NSLog.log(this, "can't download server subscriptions");
		}
		
		return result;
	}
	
	/**
	 * Finds the first resource whose url equals the Play product ID, attaches the Play item, adds
	 * the resource to resultArray and removes it from storeItems. Returning right after the
	 * removal stops the for-each loop from continuing over a modified list. The removal also means
	 * a resource is matched at most once. A Play item with no matching url is dropped.
	 */
	private void storeItemToResource(GooglePlayStoreItem storeItem,ArrayList<TabletPlanetPublicationResource> storeItems)
	{
		for(TabletPlanetPublicationResource resource:storeItems)
		{
			if(resource.getUrl().equals(storeItem.getProductID()))
			{
				resource.setGoogleStoreItem(storeItem);
				resultArray.add(resource);
				storeItems.remove(resource);
				return;
			}
		}
		
	}
	
	@Override
	protected void onPostExecute(ArrayList<TabletPlanetPublicationResource>  result)
	{
		// Runs on the main thread. The helper receives null or the matched list, and it also
		// clears its running-task marker there.
		GPSubscriptionsHelper helper =  helperWeak.get();
		if(helper!=null)
		{
			helper.setSubscriptions(result);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		if(verbose)NSLog.log(this,"onCancelled");
		
	}

}
