/*
 * Wraps a Google Play in-app billing processor from the anjlab library as a non-visible App
 * Inventor component, with blocks to initialize, buy, consume, subscribe and look up listings, and
 * events that report the results. Initialize must be called first: it creates the processor, and
 * readyToPurchase turns true only when the library reports that it has initialized. Each action
 * method checks that flag before touching bp. Each action runs its library call on a background
 * thread through AsynchUtil, and those that report a result post back to the UI thread with
 * runOnUiThread before dispatching an event. onDestroy releases the processor when the form goes
 * away.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.util.ArrayList;

/**
 * Extension class to support in-app purchases with Google Play in App Inventor.
 *
 */

@DesignerComponent(version = 1,
    description = "In-App Billing Extension. " +
                  "Version " + TaifunBilling.VERSION + " as of 2016-08-11 " +
					"for App Inventor version nb150 and Companion version 2.38.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "https://extensions.example/images/icon16.png")

@SimpleObject(external = true)
@UsesPermissions(permissionNames = "com.android.vending.BILLING")
@UsesLibraries(libraries = "anjlab-iabv3-1.0.32.jar")

public class TaifunBilling extends AndroidNonvisibleComponent implements Component, OnDestroyListener {
	/**
	 * VERSION is joined into the designer description string, so changing it also changes the text
	 * shown for the component.
	 */
	public static final int VERSION = 1;
	private static final String LOG_TAG = "TaifunBilling";

	private ComponentContainer container;
	private Context context;
	/**
	 * Same object as context, typed as Activity because purchase and subscribe need an Activity to
	 * launch the Play flow, and because runOnUiThread posts results back to the UI thread.
	 */
	private final Activity activity;
	/**
	 * Stays null until Initialize passes the service check, and stays null for good if the service
	 * is unavailable; onDestroy tests for that.
	 */
	private BillingProcessor bp;

	/**
	 * Gate for every action: it is false until onBillingInitialized runs. While it is false, the
	 * actions raise ErrorOccurred instead of dereferencing bp, which may still be null.
	 */
	private boolean readyToPurchase = false;

	public TaifunBilling(ComponentContainer container) {
		super(container.$form());
		// Registering here is what makes onDestroy run, so the processor is released when the form
		// closes.
		form.registerForOnDestroy(this);
		this.container = container;
		context = container.$context();
		activity = container.$context();
		Log.d(LOG_TAG, "TaifunBilling Created");
	}

	@SimpleProperty(
		category = PropertyCategory.BEHAVIOR,
		description = "whether In-app billing service is ready to purchase")
	public boolean ReadyToPurchase() {
		return readyToPurchase;
	}

	@SimpleFunction(description = "Initialize.")
	public void Initialize(String licenceKey, String merchantId) {
		Log.d(LOG_TAG, "Initialize");
		// When the service is missing, no processor is created and readyToPurchase stays false, so
		// later calls report "Billing not initialized".
		if (!BillingProcessor.isIabServiceAvailable(context)) {
			ErrorOccurred("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16.");
		} else {
			// The library invokes these callbacks itself, so the callbacks that raise events post
			// them through runOnUiThread rather than dispatching directly.
			bp = new BillingProcessor(context, licenceKey, merchantId, new BillingProcessor.IBillingHandler() {
				@Override
				public void onProductPurchased(final String productId, TransactionDetails details) {
					Log.i(LOG_TAG, "onProductPurchased, productId: " + productId + ", details: " + details);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ErrorOccurred(productId + " already was purchased/subscribed.");
						}
					});
				}

				@Override
				public void onBillingError(int errorCode, Throwable error) {
					Log.i(LOG_TAG, "onBillingError");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ErrorOccurred("Unexpected error occurred.");
						}
					});
				}

				@Override
				public void onBillingInitialized() {
					Log.i(LOG_TAG, "onBillingInitialized");
					// The flag must be set before LoadOwnItems is called, or its guard would raise
					// ErrorOccurred instead of fetching. As a result the app gets OwnItemsLoaded
					// right after initialization without asking for it.
					readyToPurchase = true;
					LoadOwnItems();
				}

				@Override
				public void onPurchaseHistoryRestored() {
					Log.i(LOG_TAG, "onPurchaseHistoryRestored");
					// Only logs the restored SKUs; no event is raised here.
					for (String sku : bp.listOwnedProducts()) {
						Log.i(LOG_TAG, "Owned Managed Product: " + sku);
					}
					for (String sku : bp.listOwnedSubscriptions()) {
						Log.i(LOG_TAG, "Owned Subscription: " + sku);
					}
				}
			});
		}
	}

	@SimpleFunction(description = "Load Own Items.")
	public void LoadOwnItems() {
		Log.d(LOG_TAG, "LoadOwnItems");
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// This is a blocking round trip to Google, which is why it runs off the UI
					// thread. If it fails, both lists stay empty and OwnItemsLoaded still fires,
					// with successful set to false.
					final boolean successful = bp.loadOwnedPurchasesFromGoogle();
					final ArrayList<String> listOwnProducts = new ArrayList<String>();
					final ArrayList<String> listOwnSubscriptions = new ArrayList<String>();
					if (successful) {
						for (String sku : bp.listOwnedProducts()) {
							Log.i(LOG_TAG, "Owned Managed Product: " + sku);
							listOwnProducts.add(sku);
						}
						for (String sku : bp.listOwnedSubscriptions()) {
							Log.i(LOG_TAG, "Owned Subscription: " + sku);
							listOwnSubscriptions.add(sku);
						}
					}
					// Events are dispatched on the UI thread, so the result is posted back. The
					// lists are final locals so the inner Runnable can capture them.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							OwnItemsLoaded(successful, listOwnProducts, listOwnSubscriptions);
						}
					});
				}
			});
		}
	}

	@SimpleEvent(description = "Event indicating that own items have been loaded.")
	public void OwnItemsLoaded(boolean successful, Object listOwnProducts, Object listOwnSubscriptions) {
		Log.d(LOG_TAG, "OwnItemsLoaded: successful: " + successful + ", listOwnProducts: " + listOwnProducts + ", listOwnSubscriptions: " + listOwnSubscriptions);
		// The argument order must match the OwnItemsLoaded event signature: successful, then
		// products, then subscriptions.
		EventDispatcher.dispatchEvent(this, "OwnItemsLoaded", new Object[] { successful, listOwnProducts, listOwnSubscriptions });
	}

	@SimpleFunction(description = "Purchase product.")
	public void Purchase(final String productId) {
		Log.d(LOG_TAG, "Purchase: " + productId);
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized.");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// Only starts the Play purchase flow. The outcome arrives later through the
					// handler's onProductPurchased or onBillingError callbacks, not as a return
					// value here.
					bp.purchase(activity, productId);
				}
			});
		}
	}

	@SimpleFunction(description = "Consume product.")
	public void Consume(final String productId) {
		Log.d(LOG_TAG, "Consume: " + productId);
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized.");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// A successful consume refreshes the owned lists through LoadOwnItems, so the
					// app learns of it via OwnItemsLoaded rather than a separate consume event. A
					// failed consume raises ErrorOccurred with the product id instead.
					final boolean successful = bp.consumePurchase(productId);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (successful) {
								LoadOwnItems();
							} else {
								ErrorOccurred("Failed to consume " + productId + ".");
							}
						}
					});
				}
			});
		}
	}

	@SimpleFunction(description = "Subscribe.")
	public void Subscribe(final String subscriptionId) {
		Log.d(LOG_TAG, "Subscribe: " + subscriptionId);
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized.");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// Like Purchase, this only launches the flow; results come back through the
					// handler callbacks.
					bp.subscribe(activity, subscriptionId);
				}
			});
		}
	}

	@SimpleFunction(description = "Get Product Details.")
	public void ProductDetails(final String productId) {
		Log.d(LOG_TAG, "ProductDetails: " + productId);
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized.");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// A null result yields GotProductDetails with successful false and four empty
					// strings, so handlers should check successful before using the text fields.
					final SkuDetails sku = bp.getPurchaseListingDetails(productId);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (sku != null) {
								// The listing's priceText is passed as the price argument.
								GotProductDetails(true, sku.productId, sku.title, sku.description, sku.priceText);
							} else {
								GotProductDetails(false, "", "", "", "");
							}
						}
					});
				}
			});
		}
	}

	@SimpleEvent(description = "Event indicating that product details have been received.")
	public void GotProductDetails(boolean successful, String productId, String title, String description, String price) {
		Log.d(LOG_TAG, "GotProductDetails: " + productId);
		EventDispatcher.dispatchEvent(this, "GotProductDetails", new Object[] { successful, productId, title, description, price });
	}

	@SimpleFunction(description = "Get Subscription Details.")
	public void SubscriptionDetails(final String subscriptionId) {
		Log.d(LOG_TAG, "SubscriptionDetails: " + subscriptionId);
		if (!readyToPurchase) {
			ErrorOccurred("Billing not initialized.");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				public void run() {
					// Same pattern as ProductDetails, but it queries the subscription listing and
					// raises GotSubscriptionDetails.
					final SkuDetails sku = bp.getSubscriptionListingDetails(subscriptionId);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (sku != null) {
								GotSubscriptionDetails(true, sku.productId, sku.title, sku.description, sku.priceText);
							} else {
								GotSubscriptionDetails(false, "", "", "", "");
							}
						}
					});
				}
			});
		}
	}

	@SimpleEvent(description = "Event indicating that subscription details have been received.")
	public void GotSubscriptionDetails(boolean successful, String subscriptionId, String title, String description, String price) {
		Log.d(LOG_TAG, "GotSubscriptionDetails: " + subscriptionId);
		EventDispatcher.dispatchEvent(this, "GotSubscriptionDetails", new Object[] { successful, subscriptionId, title, description, price });
	}

	@SimpleEvent(description = "Event indicating that an error occurred.")
	public void ErrorOccurred(String message) {
		Log.d(LOG_TAG, "ErrorOccurred: " + message);
		// The event carries only a text message. Guard failures use fixed strings, and
		// onBillingError maps every errorCode to the same "Unexpected error occurred." text.
		EventDispatcher.dispatchEvent(this, "ErrorOccurred", new Object[] { message });
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// bp is null when Initialize was never called or the service was unavailable, so release
		// is skipped in those cases.
		if (bp != null) {
			Log.d(LOG_TAG, "release");
			bp.release();
		}
	}

}
