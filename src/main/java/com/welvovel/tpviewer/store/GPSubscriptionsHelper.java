/*
 * Connects to the Google Play in-app billing service and drives the subscription flows for a
 * StoreEnabledActivity. Binding starts in the constructor. When the service connects, the
 * subscription list is loaded through GPAsyncSubscriptionsGetter, whose result comes back through
 * setSubscriptions into DataStore and the activity. A purchase starts with buySubscription, which
 * launches Play's buy screen; the activity forwards the screen's result to onActivityResult, which
 * stores the receipt and clears the purchasing key. Restore and validate query owned items of both
 * types page by page, store each receipt, and announce progress through DataStore notifications.
 */
package com.welvovel.tpviewer.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.baseObjects.GooglePlayPurchaseReceipt;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSubscriptionsHelper 
{
	/**
	 * Set when the service connects and reset to null when it disconnects; billing calls made
	 * while it is null throw and end in their catch blocks.
	 */
	IInAppBillingService mService = null;
	StoreEnabledActivity context  = null;
	/**
	 * Non-null while a subscription fetch is running. It blocks a second fetch until
	 * setSubscriptions clears it.
	 */
	private GPAsyncSubscriptionsGetter starter = null;
	/**
	 * Whether the activity's subscriptionsReceived should get the result of the fetch that is
	 * running.
	 */
	private boolean notifyToActivity;
	
	public GPSubscriptionsHelper(StoreEnabledActivity context)
	{
		// With a null activity nothing is bound and every field keeps its default.
		if(context==null)return;
		this.context = context;
		notifyToActivity=false;
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so it binds only the Play Store's billing
		// service.
		serviceIntent.setPackage("com.android.vending");
		this.context.bindService(serviceIntent, mServiceConn, context.BIND_AUTO_CREATE);	
	}
	
	public void shutDown()
	{
		// Unbinds only if the service has connected. Clearing context makes a later
		// setSubscriptions skip the activity callbacks.
		if (mService != null) 
			context.unbindService(mServiceConn);
		context = null;
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() 
	{
	   @Override
	   public void onServiceDisconnected(ComponentName name) 
	   {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name,  IBinder service) 
	   {
	       // The first connection triggers the initial subscription load.
	       mService = IInAppBillingService.Stub.asInterface(service);
	       serviceDidConnect();
	   }
	};
	
	private void serviceDidConnect()
	{
		loadServerSubscriptions(false,false);
	}
	
	/**
	 * Returns true only when a fetch was started. It returns false if a fetch is already running,
	 * or if DataStore already holds a non-empty list and reload is false. For example, with three
	 * cached subscriptions and reload false, nothing is fetched.
	 */
	public boolean loadServerSubscriptions(boolean notifyToActivity,boolean reload)
	{
		if(starter!=null)return false;
		
		if(DataStore.shared().getSubscriptions()!=null&&DataStore.shared().getSubscriptions().size()!=0&&!reload)
		{
			return false;
		}
		else
		{
			starter = new GPAsyncSubscriptionsGetter(this);
			this.notifyToActivity=notifyToActivity;
			starter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			
			return true;
		}
	}
	
	public void setSubscriptions(ArrayList<TabletPlanetPublicationResource> result)
	{
		// The activity is told first, then DataStore is updated. A null result is stored as well
		// and replaces any cached list.
		if(notifyToActivity&&context!=null)context.subscriptionsReceived(result);
		DataStore.shared().setSubscriptions(result);
		notifyToActivity=false;
		
		// Clearing the marker lets the next loadServerSubscriptions call start a new fetch.
		starter = null;
		
		NSLog.log(this, (result!=null?result.size():0)+" subscriptions retrieved");
		if(result!=null)
		{
			for(TabletPlanetPublicationResource resource:result)
			{
				NSLog.log(this, resource.getGoogleStoreItem().getProductID() + " type:"+resource.getType());
			}
		}
		if(context!=null)context.didReceiveSubscriptions();
	}
	
	/**
	 * Asks Play, at billing API version 3, for details of the given product IDs as subscriptions.
	 * Any exception is logged and gives null.
	 */
	public Bundle checkSubscriptions(ArrayList<String> skuList)
	{
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		Bundle skuDetails = null;
		try
		{
			skuDetails = mService.getSkuDetails(3, context.getPackageName(), "subs", querySkus);
		}
		catch(Exception e)
		{
			NSLog.log(this, e.getLocalizedMessage());
		}
		return skuDetails;
	}
	
	public void restorePurchases()
	{
		// Receipts are cleared first so that only the purchases Play reports now remain. Because
		// && short-circuits, subscriptions are queried only if the in-app query succeeded, and
		// either failure posts the failed notification.
		DataStore.shared().postNotification("kRestorePurchasesStarted",null);
		DataStore.shared().resetReceipts();
		
		if(restorePurchases(null,"inapp") && restorePurchases(null,"subs"))
		{
			DataStore.shared().postNotification("kRestorePurchasesFinished",null);
		}
		else
		{
			DataStore.shared().postNotification("kRestorePurchasesFailed",null);
		}
	}
	
	public void validatePurchases()
	{
		// Same flow as restorePurchases, with its own notification names.
		DataStore.shared().postNotification("kValidatePurchasesStarted",null);
		DataStore.shared().resetReceipts();
		
		if(restorePurchases(null,"inapp") && restorePurchases(null,"subs"))
		{
			DataStore.shared().postNotification("kValidatePurchasesFinished",null);
		}
		else
		{
			DataStore.shared().postNotification("kValidatePurchasesFailed",null);
		}
	}
	
	/**
	 * Fetches one page of owned items of the given type, starting at continuation token ct (null
	 * for the first page), and stores each receipt. It recurses while Play returns a continuation
	 * token. Restored receipts pass true to checkAndStoreReceipt, whereas a new purchase passes
	 * false. Any exception, such as malformed JSON, returns false.
	 */
	private boolean restorePurchases(String ct,String type)
	{
		try
		{
			Bundle ownedItems = mService.getPurchases(3, context.getPackageName(),type, ct);
		
			if(ownedItems==null)return false;
		    int response = ownedItems.getInt("RESPONSE_CODE");
		    
		    if (response == BILLING_RESPONSE_RESULT_OK) 
		    {
		        ArrayList<String> purchaseDataList  = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		        String continuationToken 		    = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		       
		        for (int i = 0; i < purchaseDataList.size(); ++i) 
		        {
		        	String purchaseData = purchaseDataList.get(i);
		            GooglePlayPurchaseReceipt receipt = new GooglePlayPurchaseReceipt(new JSONObject(purchaseData));
		            DataStore.shared().checkAndStoreReceipt(receipt,true);
		        }
		        
		        if(continuationToken!=null)
		        {
		        	restorePurchases(continuationToken,type);
		        }
		    }
		    
		    return true;
	    }
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Request code for startIntentSenderForResult; StoreEnabledActivity compares against it to
	 * route the result back here.
	 */
	public static final int RC_BUY = 1001; 
	 
	public void buySubscription(String id)
	{
		// The fake store swaps in the static test product and buys it as an in-app item instead of
		// a subscription.
		if(fakeStore)id="android.test.purchased";
		// The purchasing key, set by the activity before this call, is sent as the developer
		// payload. Without a key the purchase is abandoned and the key is cleared.
		String developerPayload = DataStore.shared().getPurchasingKey();
		if(developerPayload==null)
		{
			finishPurchase(null);
			return;
		}
		
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), id, fakeStore?"inapp":"subs", developerPayload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			int rc = buyIntentBundle.getInt("RESPONSE_CODE");
			
			if(rc==BILLING_RESPONSE_RESULT_OK) 
			{
			    // The purchase result arrives later through the activity's onActivityResult.
			    context.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
			else
			{
				showDialogForError(rc);
				finishPurchase(null);
			}
		}
		catch(Exception e)
		{
			NSLog.log(this, e.getLocalizedMessage());
			finishPurchase(null);
		}
	}
	
	/**
	 * A null receipt only clears the purchasing key, while a real receipt is stored. In the fake
	 * store, the test product can also be consumed so it can be bought again.
	 */
	private void finishPurchase(GooglePlayPurchaseReceipt receipt)
	{
		if(receipt==null)
		{
			DataStore.shared().setPurchasingKey(null);
		}
		else
		{
			DataStore.shared().checkAndStoreReceipt(receipt,false);
		}
		
		if(fakeStore)
		{
			if(consumeFake)
			{
				String purchaseToken = "inapp:" + context.getPackageName() + ":android.test.purchased";
				try
				{
					int response = mService.consumePurchase(3, context.getPackageName(), purchaseToken);
					if(response==BILLING_RESPONSE_RESULT_OK)
					{
						NSLog.log(this, "Consuming fake product done");
					}
					else
					{
						NSLog.log(this, "Consuming fake product error with code:"+response);
					}
				}
				catch(Exception e)
				{
					NSLog.log(this, "Error consuming purchase");
				}
			}
		}
	}
	
	/**
	 * Maps a billing response code to the name of a string resource and posts it as a dialog
	 * notification, which StoreEnabledActivity's warning receiver shows. Unknown codes get the
	 * indeterminate-error message, the same as code 6.
	 */
	private void showDialogForError(int rc)
	{	
		switch (rc) 
		{
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailUserCancelled");
				break;
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailNoConnection");
				break;
				
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailWrongAPI");
				break;
				
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE :
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailItemUnavaliable");
				break;
				
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR :
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailDeveloperError");
				break;
				
			case BILLING_RESPONSE_RESULT_ERROR :
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailIndeterminateError");
				break;
				
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED :
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailAlreadyOwned");
				break;
				
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: 
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailNotOwned");
				break;
				
			default:
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kStoreFailIndeterminateError");
				break;
		}
	}
	
	/**
	 * Response codes of the Play in-app billing API version 3.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK 				      = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED 		   	  = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE      = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE      = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE 		  = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR 		  = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR 					  = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  	  = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		 	  = 8;
	
	/**
	 * Test switches: fakeStore buys the static test product, and consumeFake also consumes it
	 * after each purchase.
	 */
	private boolean fakeStore   = false;
	private boolean consumeFake = false;
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		   // If RESPONSE_CODE is absent it reads as 0, which is the OK code.
		   int responseCode         = data.getIntExtra("RESPONSE_CODE", 0);
		   String purchaseData      = data.getStringExtra("INAPP_PURCHASE_DATA");
		   String dataSignature     = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		   if (resultCode == Activity.RESULT_OK) 
		   {
		       try 
		       {
		    	   // Without purchase data nothing is stored, even on RESULT_OK.
		    	   if(purchaseData!=null)
		    	   {
		    		   GooglePlayPurchaseReceipt receipt = new GooglePlayPurchaseReceipt(new JSONObject(purchaseData));
		    		   finishPurchase(receipt);
		    		   
		    	   }
		          
		       }
		       catch (JSONException e) 
		       {
		            e.printStackTrace();
		       }
		    }
		    else if (resultCode == Activity.RESULT_CANCELED) 
		    {
		        NSLog.log(this, "Error purchasing with code:"+responseCode);
		        showDialogForError(responseCode);
		    }
		    
		    // Runs on every path, so the purchasing key is cleared after each buy attempt,
		    // including after a receipt was stored above.
		    finishPurchase(null);

	}
	
}
