package com.welvovel.tpviewer.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.welvovel.customize.RCustomGetter;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.enterprise.EnterpriseKioskActivity;
import com.welvovel.tpviewer.enterprise.JSInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SubscriptionsTest extends AppTestCase {

	private EnterpriseKioskActivity kiosk;
	private JSInterface bridge;
	private ShadowWebView page;

	/** The enterprise kiosk with billing on, once its subscriptions have loaded. */
	private void startWithBilling() throws Exception {
		RCustomGetter.billing = true;
		RCustomGetter.appType = DataStore.AppType.TP_ENTERPRISE;
		kiosk = Robolectric.buildActivity(EnterpriseKioskActivity.class).setup().get();
		page = shadowOf(Views.first(kiosk.findViewById(android.R.id.content), WebView.class));
		bridge = (JSInterface) page.getJavascriptInterface("TPEngine");
		waitFor(() -> DataStore.shared().getSubscriptions() != null);
	}

	private JSONObject sync(String action) throws Exception {
		return new JSONObject(bridge.doSync(action, "{}"));
	}

	private AlertDialog subscriptionDialog() throws Exception {
		assertEquals("ok", sync("buyproductid").getString("status"));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theSubscriptionsLoadWithTheirStorePrices() throws Exception {
		startWithBilling();
		assertEquals(2, DataStore.shared().getSubscriptions().size());
		assertEquals("evoque.monthly", DataStore.shared().getSubscriptions().get(0).getUrl());
		assertEquals("0,99 \u20ac", DataStore.shared().getSubscriptions().get(0).getGoogleStoreItem().getPrice());

		JSONObject listed = sync("getsuscriptions");
		assertEquals("One month for 0,99 \u20ac", listed.getJSONArray("suscriptions").getJSONObject(0).getString("description"));
		assertEquals("evoque.yearly", listed.getJSONArray("suscriptions").getJSONObject(1).getString("productIdentifier"));

		bridge.doAsync("loadserversuscriptions", "{\"TPEngineCallBack\":\"subs('%@')\"}");
		waitFor(() -> page.getLastEvaluatedJavascript() != null);
		String script = page.getLastEvaluatedJavascript();
		JSONObject loaded = new JSONObject(new String(Base64.getDecoder().decode(script.substring(6, script.length() - 2)), StandardCharsets.UTF_8));
		assertEquals(2, loaded.getJSONArray("suscriptions").length());
	}

	@Test
	public void buyingFromTheDialogEndsUnpaidWithAWarning() throws Exception {
		startWithBilling();
		AlertDialog dialog = subscriptionDialog();
		assertEquals("Subscriptions", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("One month for 0,99 \u20ac", "One year for 0,99 \u20ac", "Restore purchases"),
			Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray()));

		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchases are not available on this device.", shadowOf(warning).getMessage().toString());
		assertNull(DataStore.shared().getPurchasingKey());
		assertEquals(21, sync("checkactivesuscription").getJSONObject("error").getInt("errNumber"));
	}

	@Test
	public void restoringAndValidatingPostTheirNotificationsAndKeepNoReceipt() throws Exception {
		startWithBilling();
		List<String> restore = listen("kRestorePurchasesFinished");
		List<String> validate = listen("kValidatePurchasesFinished");
		AlertDialog dialog = subscriptionDialog();
		shadowOf(dialog).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, restore.size());

		assertEquals("ok", sync("validatepurchases").getString("status"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, validate.size());
		assertFalse(DataStore.shared().checkActiveSubscription());
		assertEquals(21, sync("checkactivesuscription").getJSONObject("error").getInt("errNumber"));
	}

	/** A store where the monthly subscription was bought: set up by this test alone. */
	private static class PaidStore extends IInAppBillingService.Stub {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			return new IInAppBillingService.Unpaid().getSkuDetails(apiVersion, packageName, type, skus);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(DataStore.shared().getAppContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(type.equals("subs")
				? Arrays.asList("{\"productId\":\"evoque.monthly\",\"developerPayload\":\"bought earlier\"}") : Arrays.<String>asList()));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			return 0;
		}
	}

	@Test
	public void withAPaidStoreARestoredSubscriptionIsActiveAndAForeignPayloadWarns() throws Exception {
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(billing,
			new ComponentName("com.android.vending", "BillingService"), new PaidStore());
		startWithBilling();

		shadowOf(subscriptionDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ok", sync("checkactivesuscription").getString("status"));

		// a purchase whose payload is not the one it was started with
		shadowOf(subscriptionDialog()).clickOnItem(1);
		assertNotNull(DataStore.shared().getPurchasingKey());
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"evoque.yearly\",\"developerPayload\":\"someone else\"}");
		ReflectionHelpers.callInstanceMethod(kiosk, "onActivityResult", ClassParameter.from(int.class, GPSubscriptionsHelper.RC_BUY),
			ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This purchase does not belong to this request.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(DataStore.shared().getPurchasingKey());
	}
}
