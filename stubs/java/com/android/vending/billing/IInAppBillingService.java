// Stand-in for the Play in-app billing AIDL interface com.android.vending.billing.IInAppBillingService
// (no Play store here). Stub.asInterface gives a local service that answers unpaid: no purchases,
// and getBuyIntent answers RESPONSE_CODE 3 (billing unavailable). getSkuDetails lists each asked
// product id (ITEM_ID_LIST) with that id as title and "-" as price. Only a test's own call to
// Stub.setPurchasedForTest makes getPurchases report a purchase; nothing in the app calls it.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub {

		private static String purchasedSku;

		/** Any binder (Robolectric hands a null one) gets the local unpaid service. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// The binder is ignored and one shared local service is returned, unlike the generated
			// AIDL Stub, which wraps the given binder in a proxy.
			return SERVICE;
		}

		/** For tests only: from now on getPurchases reports this product as bought (null: none). */
		public static void setPurchasedForTest(String sku) {
			purchasedSku = sku;
		}

		private static final IInAppBillingService SERVICE = new IInAppBillingService() {

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<>();
				try {
					for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
						details.add(new JSONObject().put("productId", sku).put("title", sku).put("price", "-").toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 0);
				b.putStringArrayList("DETAILS_LIST", details);
				return b;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 3);
				return b;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
				if (purchasedSku != null && continuationToken == null) {
					try {
						data.add(new JSONObject().put("productId", purchasedSku).put("purchaseTime", System.currentTimeMillis())
								.put("purchaseState", 0).put("purchaseToken", "test-" + purchasedSku).toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					skus.add(purchasedSku);
					signatures.add("");
				}
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 0);
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return b;
			}
		};
	}
}
