// Stand-in for Google Play's billing service: it sells from a listing and takes no payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final JSONArray listing;
	/** Play's purchase JSON of each owned purchase: empty unless a test adds one. */
	public final List<JSONObject> purchases = new ArrayList<JSONObject>();

	/** listing: a JSON array of SKU details in Play's format. */
	public InAppBillingService(Context context, String listing) throws JSONException {
		this.context = context;
		this.listing = new JSONArray(listing);
	}

	/** The listed SKU with this id and type, or null. */
	private JSONObject details(String sku, String type) {
		for (int i = 0; i < listing.length(); i++) {
			JSONObject item = listing.optJSONObject(i);
			if (item.optString("productId").equals(sku) && item.optString("type").equals(type)) {
				return item;
			}
		}
		return null;
	}

	/** The owned purchase whose field has this value, or null. */
	private JSONObject owned(String field, String value) {
		for (JSONObject purchase : purchases) {
			if (purchase.optString(field).equals(value)) {
				return purchase;
			}
		}
		return null;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Answers 0 for every API version and type, where Play checks whether that version and
		// purchase type are supported.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject item = details(sku, type);
			if (item != null) {
				list.add(item.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", list);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (owned("productId", sku) != null) {
			return response(7);
		}
		if (details(sku, type) == null) {
			return response(4);
		}
		// Play's purchase screen; nothing is paid there.
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("type", type);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : purchases) {
			if (details(purchase.optString("productId"), type) != null) {
				skus.add(purchase.optString("productId"));
				data.add(purchase.toString());
				// Every signature is empty, where Play returns a signature of each purchase's
				// data.
				signatures.add("");
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchases.remove(owned("purchaseToken", purchaseToken)) ? 0 : 8;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		// Gives null, where Play answers with a Bundle holding a response code; the next two
		// Bundle methods do the same.
		return null;
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return null;
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return null;
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return 0;
	}
}
