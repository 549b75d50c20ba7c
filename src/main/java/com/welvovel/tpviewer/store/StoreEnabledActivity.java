/*
 * Base activity that adds the subscription store to a screen when DataStore enables in-app
 * subscriptions. In that case it creates a GPSubscriptionsHelper and listens for local broadcasts
 * that show the subscription picker or start purchase validation. In every case it shows a warning
 * dialog for K_SHOW_DIALOG_KEY broadcasts. The picker lists each subscription with its Play price,
 * plus a final restore entry, and a choice goes to buttonPressedOnDialog, which buys or restores.
 * Play's buy result comes back through onActivityResult to the helper, and a JSInterface can
 * request a fresh subscription list whose reply is forwarded in subscriptionsReceived.
 */
package com.welvovel.tpviewer.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.custom.ActivityBroadcastReceiver;
import com.welvovel.tpviewer.enterprise.JSInterface;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class StoreEnabledActivity extends Activity
{
	/**
	 * Null when subscriptions are disabled, and again after onDestroy.
	 */
	private GPSubscriptionsHelper appstoreHelper=null;
	private ActivityBroadcastReceiver storeEnabledReceiver = null;
	private ActivityBroadcastReceiver warningReceiver = null;
	private SecureRandom random = new SecureRandom();
	/**
	 * The caller waiting for a forced subscription load; only one caller may wait at a time.
	 */
	private JSInterface intf=null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(DataStore.shared().getInAppSubscriptionsEnabled())
		{
			appstoreHelper = new GPSubscriptionsHelper(this);
			  
			storeEnabledReceiver = new ActivityBroadcastReceiver()
			{
				public void onReceive(Context context, android.content.Intent intent)
				{
					String action=intent.getAction();
					if(action!=null)
					{
						if(action.equals("kValidatePurchases"))
						{
							validatePurchases();
						}
						else if(action.equals("K_SHOW_SUBSCRIPTION_DIALOG_KEY"))
						{
							ArrayList< TabletPlanetPublicationResource> subs = DataStore.shared().getSubscriptions();
							
							CharSequence[] items=null;
							// Example: with two subscriptions the array has three items. Indices 0
							// and 1 show names with %@ replaced by the Play price, and index 2 is
							// the restore entry, which matches the index checks in
							// buttonPressedOnDialog.
							if(subs!=null && subs.size()>0)
							{
								items = new String[subs.size()+1];
								for(int i=0;i<subs.size();i++)
								{
									String text = subs.get(i).getName();
									text = text.replace("%@", subs.get(i).getGoogleStoreItem().getPrice());
									items[i]=text;
								}
								items[subs.size()] = getString(DataStore.shared().getStringResource("kRestoreBuysSubscriptionButtonTitle"));
							}
							else
							{
								items = new String[]{getString(DataStore.shared().getStringResource("kRestoreBuysSubscriptionButtonTitle"))};
							}
						
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_DARK);
							builder.setTitle(getString(DataStore.shared().getStringResource("kTextForSubscriptionMessage")));
							 
							builder.setItems(items, new DialogInterface.OnClickListener() 
							{
								   public void onClick(DialogInterface dialog, int which) 
								   {
									   buttonPressedOnDialog(which);
								   }
							});
								
							AlertDialog alert = builder.create();
					        Window window = alert.getWindow();
					        // On KitKat and later the dialog window is made non-focusable while it
					        // is shown. It then takes the activity's system UI visibility before
					        // focus is allowed again, so it uses the same bar visibility as the
					        // activity.
					        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
					        {
					            window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
					            window.setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
					            
					        } 
					        else 
					        {
					        	 window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
					        }
					        
					        alert.show();
					        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
					        {
					        	window.getDecorView().setSystemUiVisibility( getWindow().getDecorView().getSystemUiVisibility());
					        	window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
					        }
						}
					}
			     }
			     
			};
	   
			storeEnabledReceiver.setActivity(this);
	   		// Receivers are registered on the application context's LocalBroadcastManager, so they
	   		// receive only broadcasts sent within this app, and they must be unregistered in
	   		// onDestroy.
	   		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(storeEnabledReceiver,new IntentFilter("K_SHOW_SUBSCRIPTION_DIALOG_KEY"));
	   		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(storeEnabledReceiver,new IntentFilter("kValidatePurchases"));
	   	}

		// K_SHOW_DIALOG_KEY: the message names the string resource to show
		warningReceiver = new ActivityBroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				// The message extra is a string resource name, and the dialog appears only when
				// DataStore resolves it to a positive id.
				int messageID = DataStore.shared().getStringResource(intent.getStringExtra("message"));
				if(messageID > 0)
				{
					new AlertDialog.Builder(getActivity())
						.setTitle(RCustomGetter.getTitleForWarningMessage())
						.setMessage(messageID)
						.setPositiveButton(RCustomGetter.getButtonOKTitle(), null)
						.show();
				}
			}
		};
		warningReceiver.setActivity(this);
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(warningReceiver,new IntentFilter("K_SHOW_DIALOG_KEY"));

		super.onCreate(savedInstanceState);
	}
	
	public void onDestroy()
	{
		if(storeEnabledReceiver!=null)LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(storeEnabledReceiver);
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(warningReceiver);
		// Unbinds the billing service if it was connected.
		if(appstoreHelper!=null)appstoreHelper.shutDown();
		appstoreHelper=null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the buy flow's request code is passed on, and only while a helper exists.
		if(requestCode == GPSubscriptionsHelper.RC_BUY && appstoreHelper!=null) 
		{
			appstoreHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public boolean loadServerSubscriptions(JSInterface sender)
	{
		// Returns false when subscriptions are disabled or another caller is already waiting.
		// Otherwise it forces a reload and asks to be notified of the result.
		if(appstoreHelper==null||intf!=null)return false;
		intf=sender;
		
		return appstoreHelper.loadServerSubscriptions(true,true);
	}
	
	public void subscriptionsReceived(ArrayList<TabletPlanetPublicationResource> result)
	{
		// The waiting caller is served once and then released, so a new request may follow.
		if(intf!=null)
		{
			intf.subscriptionsReceived(result);
			intf=null;
		}
	}
	
	/**
	 * Empty hook called after every subscription result; subclasses can override it.
	 */
	public void didReceiveSubscriptions()
	{
		
	}
	
	public void validatePurchases()
	{
		if(appstoreHelper==null)return;
		appstoreHelper.validatePurchases();
	}
   
	
	/**
	 * An index equal to the list size is the restore entry, and smaller indices buy that
	 * subscription. With an empty list only index 0, the single restore entry, does anything.
	 */
	public void buttonPressedOnDialog(int index)
	{
		ArrayList< TabletPlanetPublicationResource> subs = DataStore.shared().getSubscriptions();
		if(subs!=null && subs.size()>0)
		{
			if(index>subs.size())
			{
				NSLog.log(this, "ups out of bounds");
				DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kFailToPurchaseOutOfBounds");
				
			}
			else if(index==subs.size())
			{
				NSLog.log(this, "clicked on restore");
				appstoreHelper.restorePurchases();
			}
			else
			{	
				
				// A non-null purchasing key means a purchase is in progress, so a second one is
				// refused until the helper clears the key.
				if(DataStore.shared().getPurchasingKey()==null)
				{
					setPurchasingKey();
					String  subID = subs.get(index).getUrl();
					NSLog.log(this, "buy " + subID);
					appstoreHelper.buySubscription(subID);
				}
				else
				{
					DataStore.shared().postNotification("K_SHOW_DIALOG_KEY","kDoublePurchaseError");
				}
				
			}
		}	
		else
		{
			if(index==0)
			{
				NSLog.log(this, "clicked on restore");
				appstoreHelper.restorePurchases();
			}
		}
	}
	
	private void setPurchasingKey()
	{
		// 130 random bits written in base 32 give at most 26 characters (130 / 5). The key becomes
		// the developer payload of the purchase.
		String randomKey = new BigInteger(130,random).toString(32);
		DataStore.shared().setPurchasingKey(randomKey);
	}
   
}
