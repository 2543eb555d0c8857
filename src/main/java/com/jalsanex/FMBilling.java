/*
 * Connects the Android billing library to native game code reached through OriginJNIFunctions. It
 * fetches product details for the ids given to setProductIds, launches purchase flows, and reports
 * each outcome back to the native side. Purchases arrive either from a flow's result in
 * onPurchasesUpdated or from the owned-purchase query in handleAllPendingPurchases; both paths go
 * through handlePurchase, which decides whether to report, verify or acknowledge. Two records
 * prevent a purchase from being handled twice: an in-memory set of tokens whose verification or
 * acknowledgement is in flight, and a marker file per purchase that survives restarts.
 * handleAllPendingPurchases only runs once product details have arrived and the client is
 * connected; until then it sets a flag and is run again later.
 */
package com.jalsanex;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obritra.FMBillingInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.obritra.game.AppVars;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements PurchasesUpdatedListener so that setListener(this) in the constructor sends every
 * purchase flow result to onPurchasesUpdated.
 */
public class FMBilling implements FMBillingInterface, PurchasesUpdatedListener
{
	private static final String TAG = "billing";
	private static final String BUG_REPORT_TAG = "android store java: ";
	
	/**
	 * Set by each constructor call, so the most recently built instance receives the asynchronous
	 * listener callbacks and retry threads that reach it through getStaticInstance.
	 */
	private static FMBilling staticInstance = null;
	public static FMBilling getStaticInstance() { return staticInstance; }
	
	private BillingClient billingClient;
	/**
	 * Set when handleAllPendingPurchases runs before the client is ready, and cleared and acted on
	 * in onBillingSetupFinished.
	 */
	private boolean needToQueryPurchasesWhenConnected = false;
	
	private int numRequestedProducts;
	private String[] requestedProducts;
	private String[] requestedProductsConsumable;
	/**
	 * Set as soon as the product query is sent, so a second call returns early even while that
	 * query is still running; reset on disconnect so the next connection queries again.
	 */
	private boolean requestedProductsDone;
	/**
	 * Set when the product query response arrives, whether it succeeded or failed;
	 * handleAllPendingPurchases does nothing until this is true.
	 */
	private boolean requestedProductsObtained = false;
	private boolean handlePendingPurchasesWhenRequestedProducts = false;
	
	/**
	 * Product id to details, filled only from a successful product query and read by makePurchase;
	 * emptied on disconnect, so purchases fail until the products are fetched again.
	 */
	private HashMap<String, SkuDetails> skus = new HashMap<>();
	/**
	 * Filled by setProductIds; an id that was never set counts as non-consumable in _isConsumable.
	 */
	private HashMap<String, Boolean> skusConsumable = new HashMap<>();

	/**
	 * Purchase tokens whose verification or acknowledgement is in flight; it is only read or
	 * changed under a lock on itself, because the retry threads and listener callbacks can reach
	 * it from other threads.
	 */
	private HashSet<String> pendingVerificationsAndAcks = new HashSet<>();
	/**
	 * Product ids of launched flows that are still waiting for onPurchasesUpdated; every branch
	 * there empties it.
	 */
	private HashSet<String> iapsWaitingForResult = new HashSet<>();
	
	public FMBilling(Activity activity)
	{
		staticInstance = this;

		// enablePendingPurchases lets purchases in the PENDING state reach onPurchasesUpdated,
		// where handlePurchase only logs them.
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				Log.d(TAG, "billing service connected: " + billingResult.getResponseCode());

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// The product query is asynchronous, so the call at the next step usually
					// finds requestedProductsObtained false, sets
					// handlePendingPurchasesWhenRequestedProducts and returns; the product
					// response then runs it again.
					requestProductsFromBillingConnected();

					if (needToQueryPurchasesWhenConnected)
					{
						needToQueryPurchasesWhenConnected = false;

						handleAllPendingPurchases();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				Log.d(TAG, "billing service disconnected / failed to connect");

				// Clearing both product flags and the details map makes the next successful
				// connection query the products again, and the native side is told the product
				// info is gone.
				requestedProductsDone = false;
				requestedProductsObtained = false;
				skus.clear();

				OriginJNIFunctions.originOnRequestedProductsInfoChanged(false);
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		if (billingClient != null)
		{
			if (billingClient.isReady())
			{
				billingClient.endConnection();
				billingClient = null;
			}
		}
	}
	
	// called when the app resumes
	@Override
	public void handleAllPendingPurchases()
	{
		// The three gates run in this order: product details received, client ready, no flow
		// waiting. Each of the first two defers by setting its own flag, which the product
		// response or the connection callback acts on later.
		if (!requestedProductsObtained)
		{
			handlePendingPurchasesWhenRequestedProducts = true;
			return;
		}
		
		Log.d(TAG, "querying all purchases and handling them (app booted up / resumed)");
		
		if (billingClient == null || !billingClient.isReady())
		{
			needToQueryPurchasesWhenConnected = true;
			return;
		}
		
		// a purchase flow is still waiting for its result, so don't query now
		if (!iapsWaitingForResult.isEmpty())
		{
			return;
		}
		
		// Every owned in-app purchase goes through handlePurchase with fromMaximize true, which
		// takes the resume branch instead of the direct-callback branch.
		billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queriedPurchases)
			{
				Log.d(TAG, "--> queried purchases: " + billingResult);

				if (billingResult == null)
				{
					Log.d(TAG, "--> billingResult is null");
					return;
				}

				if (queriedPurchases != null)
				{
					Log.d(TAG, "--> queried purchase list size: " + queriedPurchases.size());
					
					for (Purchase purchase : queriedPurchases)
					{
						handlePurchase(purchase, true);
					}
				}
			}
		});
	}
	
	@Override
	public void restorePurchases()
	{
		Log.d(TAG, "restoring all purchases");
		
		if (billingClient == null || !billingClient.isReady())
		{
			// Restore failures and completion are reported with the restore flag (last argument)
			// set to true, so the native side can tell them apart from purchase flow results.
			OriginJNIFunctions.originOnPurchaseResult(3, "", 0, "restorePurchases: billing client null or not ready: " + billingClient, "", false, true);
			return;
		}
		
		billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queriedPurchases)
			{
				if (billingResult == null)
				{
					// restored nothing
					OriginJNIFunctions.originOnPurchaseResult(3, "", 0, "restorePurchases: PurchasesResult is null", "", false, true);
					return;
				}
				
				if (queriedPurchases != null)
				{
					Log.d(TAG, "--> restore purchases, queried purchases list size: " + queriedPurchases.size());
					
					for (Purchase purchase : queriedPurchases)
					{
						for (String purchaseProduct : purchase.getProducts())
						{
							Log.d(TAG, "----> restore purchase: " + purchaseProduct);
							
							// Only non-consumable purchases that are already acknowledged are
							// reported again here; consumables and unacknowledged purchases are
							// skipped.
							if (!_isConsumable(purchaseProduct) && purchase.isAcknowledged())
							{
								OriginJNIFunctions.originOnPurchaseResult(1, purchaseProduct, purchase.getQuantity(), "no error", purchase.getPurchaseToken(), false, true);
							}
						}
					}
				}
				
				// This closing call with code 4 comes after all per-product reports, including
				// when the list is null.
				OriginJNIFunctions.originOnPurchaseResult(4, "", 0, "", "", false, true);
			}
		});
	}
	
	@Override
	public void makePurchase(String id, boolean consumable)
	{
		if (billingClient == null)
		{
			Log.d(TAG, "billing client is null");
			OriginJNIFunctions.originOnPurchaseResult(0, id, 0, "billing client is null: " + billingClient, "", false, false);
			return;
		}
		
		if (!billingClient.isReady())
		{
			Log.d(TAG, "billing client is not ready");
			OriginJNIFunctions.originOnPurchaseResult(0, id, 0, "billing client is not ready: " + billingClient, "", false, false);
			return;
		}
		
		Log.d(TAG, "starting purchase: " + id);
		
		// skus has an entry only after a successful product query, so a purchase started before
		// that, or after a disconnect, fails right here.
		SkuDetails sku = skus.get(id);

		if (sku == null)
		{
			Log.d(TAG, "SkuDetails is null for: " + id);
			
			OriginJNIFunctions.originOnPurchaseResult(0, id, 0, "sku is null for this id, or there was an error retrieving skus", "", false, false);
			return;
		}
		
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
		// The id is recorded before the flow launches, so a resume during the flow makes
		// handleAllPendingPurchases skip its query until onPurchasesUpdated clears the set.
		iapsWaitingForResult.add(sku.getSku());
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "makePurchase: launching billing flow: " + id + ", " + sku.getSku());
		billingClient.launchBillingFlow(OriginNativeActivity.nativeActivity, billingFlowParams);
	}
	
	// requestedProducts is populated with the products list
	@Override
	public void setProductIds(String[] requestedProducts, String[] requestedProductsConsumable, int numberOfProducts)
	{
		this.numRequestedProducts = numberOfProducts;
		this.requestedProducts = requestedProducts;
		this.requestedProductsConsumable = requestedProductsConsumable;

		for (int i = 0; i < numberOfProducts; ++i)
		{
			// Only the exact string "1" marks a product as consumable. Both arrays must hold at
			// least numberOfProducts entries.
			skusConsumable.put(requestedProducts[i], requestedProductsConsumable[i].equals("1"));
		}
	}
	
	public void requestProductsFromBillingConnected()
	{
		_requestProductsExecute(false);
	}
	
	@Override
	public void requestProductsExecute()
	{
		_requestProductsExecute(true);
	}
	
	// products are only requested once until the billing service disconnects
	public void _requestProductsExecute(boolean fromUser)
	{
		if (billingClient == null || !billingClient.isReady() || numRequestedProducts == 0 || requestedProductsDone)
		{
			return;
		}
		
		Log.d(TAG, "requesting " + numRequestedProducts + " products for " + OriginNativeActivity.nativeActivity.getPackageName());
		
		ArrayList<String> products = new ArrayList<String>();
		
		for (int i = 0; i < numRequestedProducts; i++)
		{
			Log.d(TAG, "--> requesting: " + i + " : " + requestedProducts[i] + ", consumable? " + requestedProductsConsumable[i]);
			products.add(requestedProducts[i]);
		}

		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(products).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
				new SkuDetailsResponseListener()
				{
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuList)
					{
						// On a failed response no products are added, but the code after this
						// block still marks the products as obtained, so deferred pending-purchase
						// handling goes ahead.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuList != null)
						{
							for (final SkuDetails skuDetails : skuList)
							{
								final String sku = skuDetails.getSku();
								
								// Removes a parenthesized suffix at the end of the title. Because
								// the match starts at the first "(", "Gold (x) Pack (y)" becomes
								// "Gold ", keeping the trailing space.
								final String title = skuDetails.getTitle().replaceAll("\\(.*?\\)$", "");
								// Micros are millionths of the currency unit, so 1990000 gives
								// 1.99.
								final double priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0;
								final String priceAscii = _getProductPriceAscii(priceAmount, skuDetails.getPriceCurrencyCode());
								final String price = skuDetails.getPrice();
								
								Log.d(TAG, "got product: " + sku + ", " + title);
								
								OriginJNIFunctions.originAddAvailableProduct(sku, title, skuDetails.getDescription(), price, priceAscii, priceAmount);
								skus.put(sku, skuDetails);
							}
							
							OriginJNIFunctions.originOnRequestedProductsInfoChanged(true);
						}

						requestedProductsObtained = true;

						if (handlePendingPurchasesWhenRequestedProducts)
						{
							handlePendingPurchasesWhenRequestedProducts = false;
							handleAllPendingPurchases();
						}
					}
				});
		
		requestedProductsDone = true;
	}
	
	/**
	 * fromMaximize is true for purchases found by the resume query and false for direct flow
	 * results. A direct result is reported to native code and marked as in flight. A resume result
	 * is skipped if its token is already in flight; otherwise it is re-verified, acknowledged, or
	 * reported and acknowledged, depending on AppVars.doSpecial() and the marker file.
	 */
	public void handlePurchase(Purchase purchase, boolean fromMaximize)
	{
		String sku = "";
		// Only the first product of the purchase is used; with no products the id stays empty.
		if (purchase != null && purchase.getSkus() != null && purchase.getSkus().size() > 0)
		{
			sku = purchase.getSkus().get(0);
		}
		
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "handle purchase: (" + (fromMaximize ? "from maximize" : "purchase response") + ")\n--> id: " + purchase.getOrderId() + ", sku: " + sku + ", state: " + purchase.getPurchaseState() + "\ntoken: " + purchase.getPurchaseToken());
		
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
		{
			Log.d(TAG, "handle successful product: purchased: " + purchase + ", from maximize? " + fromMaximize);
			
			if (fromMaximize)
			{
				// A token in the in-flight set is still being handled from a direct callback or an
				// earlier resume, so handling it again here would report it twice.
				if (_isDoingVerificationOrAck(purchase.getPurchaseToken()))
				{
					OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _isDoingVerificationOrAck, return");
					return;
				}
				
				if (AppVars.doSpecial())
				{
					OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> doing receipt verification");

					if (!purchase.isAcknowledged())
					{
						// The marker file exists when a direct callback began verification but
						// acknowledgePurchase never ran, which can happen across restarts because
						// the file is kept in the app files directory. The purchase is then sent
						// to native code again with the verification flag set.
						if (_isVerificationInProgress(sku, purchase.getPurchaseToken()))
						{
							OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _setIsDoingVerificationOrAck true, tell origin to proceed with verification");
							_setIsDoingVerificationOrAck(purchase.getPurchaseToken(), true);

							// for verification
							OriginJNIFunctions.originOnPurchaseResult(1, sku, purchase.getQuantity(), "no error", purchase.getPurchaseToken(), true, false);
						}
						else
						{
							// no verification in progress for this purchase, so it was already verified and given
							OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _isVerificationInProgress is false, so the iap was already verified and given. just acknowledge it here");
							acknowledgePurchase(purchase.getPurchaseToken(), sku, 1);
						}
					}
					else
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> purchase is already acknowledged, return");
					}
				}
				else
				{
					// When AppVars.doSpecial() is false, an unacknowledged purchase that no flow
					// is waiting for is reported with the verification flag set and then
					// acknowledged right away.
					if (!iapsWaitingForResult.contains(sku) && !purchase.isAcknowledged())
					{
						// we're not waiting for a callback, but we got a purchase, and we're handling unhandled purchases from app resumes
						
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> this is from maximize and we're not waiting for purchase callback, so it's an unhandled purchases. tell origin.");
						
						OriginJNIFunctions.originOnPurchaseResult(1, sku, purchase.getQuantity(), "unhandled iap detected from onResume", purchase.getPurchaseToken(), true, false);

						acknowledgePurchase(purchase.getPurchaseToken(), sku, 1);
					}
					else
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> either we are waiting for a purchase callback NOT from maximize (waiting for result [" + iapsWaitingForResult.contains(sku) + "]), or the purchase is already acknowledged (" + purchase.isAcknowledged() + "). just return.");
					}
				}
			}
			else
			{
				// The token is marked before reporting, so a resume query that runs in the
				// meantime skips this purchase. This branch does not acknowledge; that happens
				// when acknowledgePurchase is called later.
				_setIsDoingVerificationOrAck(purchase.getPurchaseToken(), true);
				
				OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> got a direct purchase success callback (NOT an unhandled purchase). tell origin.");

				OriginJNIFunctions.originOnPurchaseResult(1, sku, purchase.getQuantity(), "no error", purchase.getPurchaseToken(), false, false);

				if (AppVars.doSpecial())
				{
					OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> verifying receipts, set verification in progress.");
					// The marker file is written only when AppVars.doSpecial() is true, and
					// acknowledgePurchase deletes it, so the resume path can tell an unfinished
					// verification from a finished one.
					_setVerificationInProgress(sku, purchase.getPurchaseToken());
				}
			}
		}
		else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
		{
			Log.d(TAG, "handle successful product: pending: TODO: " + sku);
			
			OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> PENDING purchase state. don't do anything yet.");
		}
		else
		{
			// UNSPECIFIED
			
			OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> unhandled purchase state: " + purchase.getPurchaseState());
		}
	}
	
	@Override
	public void acknowledgePurchase(final String token, final String productId, final int secondsRetry)
	{
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> acknowledging purchase: " + productId + ", consumable? " + _isConsumable(productId) + ", token: " + token);
		
		Log.d(TAG, "acknowledging purchase: " + productId + ", consumable? " + _isConsumable(productId));
		
		// The marker is removed before the request is sent, so if the request fails and the app
		// restarts, the resume path acknowledges the purchase instead of sending it for
		// verification again.
		_setVerificationComplete(productId, token);

		if (_isConsumable(productId))
		{
			// consume purchase for consumable iaps
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(token)
							.build();
			
			ConsumeResponseListener listener = new ConsumeResponseListener()
			{
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
				{
					Log.d(TAG, "handle consume response: " + billingResult.getResponseCode());
					
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> consume failed! " + productId + ", token: " + purchaseToken);
						
						Log.d(TAG, "--> consume failed! try again in " + secondsRetry + " seconds");
						// Retries with the token from the callback and the same delay;
						// retryAcknowledge does the doubling.
						getStaticInstance().retryAcknowledge(purchaseToken, productId, secondsRetry); // assuming it wasn't successful, let's retry
					}
					else
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> consume success! (purchase acknowledged) " + productId + ", token: " + purchaseToken);
						
						Log.d(TAG, "--> consume success");
						getStaticInstance()._setIsDoingVerificationOrAck(purchaseToken, false);
					}
				}
			};
			
			billingClient.consumeAsync(consumeParams, listener);
		}
		else
		{
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(token)
							.build();
			
			AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
			{
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult)
				{
					Log.d(TAG, "handle acknowledge response: " + billingResult.getResponseCode());
					
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> ack failed! " + productId + ", token: " + token);
						
						Log.d(TAG, "--> acknowledge failed! try again in " + secondsRetry + " seconds");
						getStaticInstance().retryAcknowledge(token, productId, secondsRetry); // assuming it wasn't successful, let's retry
					}
					else
					{
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> ack success! (purchase acknowledged) " + productId + ", token: " + token);
						
						Log.d(TAG, "--> acknowledge success");
						getStaticInstance()._setIsDoingVerificationOrAck(token, false);
					}
				}
			};
			
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
		}
	}
	
	// waits on a new thread, then retries with twice the delay
	private void retryAcknowledge(final String purchaseToken, final String productId, final int secondsRetry)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(secondsRetry * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				Log.d(TAG, "retrying acknowledge: " + productId);
				getStaticInstance().acknowledgePurchase(purchaseToken, productId, secondsRetry * 2);
			}
		};
		
		new Thread(runnable).start();
	}
	
	@Override
	public void onVerifiedIllegitimate(String purchaseToken, String productId)
	{
		// acknowledge it anyway so the purchase is no longer reported as unhandled
		acknowledgePurchase(purchaseToken, productId, 1);
	}
	
	@Override
	public void onVerificationRequestFailed(String purchaseToken, String productId)
	{
		// clear the in-flight flag so the purchase can be handled again
		_setIsDoingVerificationOrAck(purchaseToken, false);
	}

	/**
	 * A true flag adds the token and a false flag removes it; removing a token that is not present
	 * changes nothing.
	 */
	private void _setIsDoingVerificationOrAck(final String token, final boolean isLongRequest)
	{
		synchronized(pendingVerificationsAndAcks)
		{
			if (isLongRequest)
			{
				pendingVerificationsAndAcks.add(token);
			}
			else
			{
				pendingVerificationsAndAcks.remove(token);
			}
		}
	}

	private boolean _isDoingVerificationOrAck(final String token)
	{
		synchronized(pendingVerificationsAndAcks)
		{
			return pendingVerificationsAndAcks.contains(token);
		}
	}
	
	private boolean _isConsumable(final String productId)
	{
		Boolean consumable = skusConsumable.get(productId);
		// A missing entry gives null, which counts as non-consumable.
		return consumable != null && consumable;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "onPurchasesUpdated: " + billingResult.getResponseCode() + " (OK is [0]), " + ((purchases == null) ? -1 : purchases.size()));
		Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " (OK is 0)");
		
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
		{
			for (Purchase purchase : purchases)
			{
				handlePurchase(purchase, false);
			}

			// Emptied only after the purchases are handled, so the checks in handlePurchase still
			// see the launched ids.
			iapsWaitingForResult.clear();
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			// Handle an error caused by a user cancelling the purchase flow.
			
			iapsWaitingForResult.clear();

			Log.e(TAG, "user cancelled");
			
			OriginJNIFunctions.originOnPurchaseResult(2, "", 0, "", "", false, false);
		}
		else
		{
			iapsWaitingForResult.clear();

			Log.e(TAG, "error: " + billingResult.getResponseCode());
			
			OriginJNIFunctions.originOnPurchaseResult(0, "", 0, "error: " + billingResult.getResponseCode(), "", false, false);
		}
	}
	
	private boolean _localeNumberIsLatinCharacters(Locale locale, double number, boolean allowNbsp)
	{
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
		// A locale whose currency format is not a DecimalFormat throws here; both callers catch
		// it.
		DecimalFormat decimalFormat = (DecimalFormat)currencyFormat;
		DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
		symbols.setCurrencySymbol("");
		decimalFormat.setDecimalFormatSymbols(symbols);
		
		String formatted = currencyFormat.format(number);
		// String.trim removes only characters up to U+0020, so a non-breaking space left where the
		// symbol was stays in the text and needs allowNbsp.
		formatted = formatted.trim();
		
		for (int i = 0; i < formatted.length(); ++i)
		{
			final char c = formatted.charAt(i);
			
			if (
					 (!(c == ',' || c == '.' || c == '-' ||
					 (c >= '0' && c <= '9') || // latin digits
					 (c >= '\uFF10' && c <= '\uFF19') || // fullwidth digits
					 (c == '\uFF0E' || c == '\uFF0C') || // fullwidth period and comma
					 (allowNbsp && c == '\u00A0') // non-breaking space
					 )))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private NumberFormat _getMatchingDeviceLocale(double price, String currencyCode, boolean allowNbsp)
	{
		for (Locale locale : Locale.getAvailableLocales())
		{
			try
			{
				if (!Currency.getInstance(locale).getCurrencyCode().equals(currencyCode))
				{
					continue;
				}
				
				if (_localeNumberIsLatinCharacters(locale, price, allowNbsp))
				{
					return NumberFormat.getCurrencyInstance(locale);
				}
			}
			catch (Exception e)
			{
				// currency not available for locale
			}
		}
		
		return null;
	}
	
	// formats the price with latin digits followed by the currency code, e.g. "1.00 USD"
	private String _getProductPriceAscii(double price, String currencyCode)
	{
		NumberFormat localeNf = null;
		
		try
		{
			Currency deviceLocaleCurrency = Currency.getInstance(Locale.getDefault());
			
			if (deviceLocaleCurrency.getCurrencyCode().equals(currencyCode))
			{
				NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
				localeNf = nf;
				
				// the default locale may use \u00A0 (non-breaking space), e.g. de_DE, so allow it here
				if (!_localeNumberIsLatinCharacters(Locale.getDefault(), price, true))
				{
					localeNf = null;
				}
			}
			
			if (localeNf == null)
			{
				localeNf = _getMatchingDeviceLocale(price, currencyCode, false);
				
				// couldn't find corresponding locale for symbol, look for NBSP
				if (localeNf == null)
				{
					localeNf = _getMatchingDeviceLocale(price, currencyCode, true);
				}
			}
			
			// clear the symbol
			if (localeNf != null)
			{
				DecimalFormat decimalFormat = (DecimalFormat)localeNf;
				DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
				symbols.setCurrencySymbol("");
				decimalFormat.setDecimalFormatSymbols(symbols);
			}
		}
		catch (Exception e)
		{
		}
		
		// no locale available that uses latin numbering
		if (localeNf == null)
		{
			String priceStringFmt = "#0.00";
			
			// Whole amounts drop the decimals: 2.0 equals its long cast and uses "#0", giving "2",
			// while 1.99 keeps two decimals.
			if ((long)price == price)
			{
				priceStringFmt = "#0";
			}
			
			localeNf = new DecimalFormat(priceStringFmt);
		}

		// Trimming removes the ordinary spaces left where the symbol was cleared.
		return localeNf.format(price).trim() + " " + currencyCode;
	}
	
	// product id followed by the MD5 hex of the token
	private String _getVerificationInProgressFilename(final String productId, final String token)
	{
		try
		{
			// The same token always gives the same name, so the write, delete and existence check
			// all find the same file.
			byte[] bytes = token.getBytes("UTF-8");
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digestedBytes = messageDigest.digest(bytes);
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < digestedBytes.length; ++i)
			{
				String s = Integer.toHexString((int)digestedBytes[i] & 0xFF);
				
				// Integer.toHexString drops leading zeros, so a byte 0x0A gives "a" and is padded
				// to "0a", which keeps each byte at two characters.
				if (s.length() == 1)
				{
					sb.append('0');
				}
				
				sb.append(s);
			}
			
			return productId + sb.toString();
		}
		catch (Exception e)
		{
			Log.d(TAG, "error creating verification file name: " + e);
		}

		return "";
	}
	
	private void _setVerificationInProgress(final String productId, final String token)
	{
		String filename = _getVerificationInProgressFilename(productId, token);
		
		try
		{
			File file = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.append(productId);
			fileWriter.flush();
			fileWriter.close();
		}
		catch (Exception e)
		{
			Log.d(TAG, "error creating verification file: " + e);
			e.printStackTrace();
		}
	}
	
	private void _setVerificationComplete(final String productId, final String token)
	{
		String filename = _getVerificationInProgressFilename(productId, token);
		File file = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
		
		try
		{
			// File.delete returns false instead of throwing when the file is missing, so deleting
			// a marker that was never written does no harm.
			file.delete();
		}
		catch (Exception e)
		{
			Log.d(TAG, "error deleting verification file: " + e);
		}
	}
	
	private boolean _isVerificationInProgress(final String productId, final String token)
	{
		String filename = _getVerificationInProgressFilename(productId, token);
		File file = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
		return file.exists();
	}
}
