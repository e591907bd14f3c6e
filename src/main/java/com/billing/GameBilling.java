/*
 * Wraps the in-app billing helper in a lazily created singleton that reports billing results to
 * the game as JSON strings through GBAConnect. initBilling collects product ids and starts helper
 * setup on the UI thread. Successful setup marks the object initialised and queries the inventory.
 * The inventory callback then sends product details and any already-owned purchases to the game.
 * Purchases go through launchPurchaseFlow and the activity result must be forwarded through
 * onActivityResult. Consumes run one at a time from queueConsume, each finished consume starting
 * the next.
 */
package com.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import galberel.rubyversionrom.gbaemulator.R;

import gba.game.GBAConnect;
import gba.game.GBActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBilling implements IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

	static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
	static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	static final int RESULT_PURCHASE_ERROR = 3;
	
	/**
	 * Passed to launchPurchaseFlow; onActivityResult hands every request code to the helper, which
	 * uses it to match the purchase result.
	 */
	static final int 		IAP_REQUEST_CODE = 26112014;
	static final String 	TAG = "GoogleBilling";
	
	// The helper object
	IabHelper 			mHelper;	
	/**
	 * Set true only by a successful setup callback; purchases and inventory refreshes depend on
	 * it.
	 */
	boolean				hasInit = false;
	/**
	 * FIFO of purchases to consume; the head is the one currently being consumed, and while the
	 * list is non-empty new purchases are refused.
	 */
	List<Purchase> 		queueConsume;
	/**
	 * Grows across initBilling calls with no duplicate check; used both for the SKU detail query
	 * and as the keys of the product-info JSON.
	 */
	List<String>		productIds;
	String				iapBaseCode;
	
	// Singleton
	static GameBilling _inst = null;		
	
	public GameBilling() {
		
		hasInit = false;
		queueConsume = new ArrayList<Purchase>();
		productIds = new ArrayList<String>();
		// Requires GBActivity.instance to exist before the first instance() call, since the key is
		// read from its resources here.
		iapBaseCode = GBActivity.instance.getResources().getString(R.string.google_iap_basecode);
		Log.i(TAG, "Google IAP Base64 : " + iapBaseCode);
	}
	
	public static GameBilling instance(){
		
		// Created on first call and reused afterwards; helper callbacks are registered against
		// this shared object.
		if(_inst==null)
			_inst = new GameBilling();
		return _inst;
	}
	
	public void 	initBilling(String pIds) {
		// Prepare product to preload
		Log.i(TAG, "Request Product Info " + pIds);
		// An empty id list returns before any helper is created or set up.
		if(pIds.equalsIgnoreCase(""))
			return;
		
		// A limit of -1 keeps trailing empty fields, and the loop drops every empty entry, so
		// "a,,b," adds only "a" and "b".
		String 	ids[] = pIds.split(",",-1);
		for(int i=0;i<ids.length;i++){
			
			if(!ids[i].equalsIgnoreCase(""))
				productIds.add(ids[i]);
		}
		
		// The helper is built and started on the UI thread; setup completion arrives in
		// onIabSetupFinished.
		GBActivity.instance.runOnUiThread(new Runnable() {           
	        @Override
	        public void run() {
	        	try {
		    	// Create the helper
		    	mHelper = new IabHelper(GBActivity.instance, iapBaseCode);
				mHelper.enableDebugLogging(true); 
		    	mHelper.startSetup(GameBilling.instance());
		    	hasInit = false;
		    	
	        	} catch(Exception e){
	        		Log.i(TAG, "initBilling error " + e.getMessage());
	        	}
	    	}
	    });
	}
	
	/**
	 * After disposal mHelper is null, so later helper callbacks fall into their failure branches.
	 */
	public void		onDestroy(){
		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
				
				Log.d(TAG, "IAP destroy");
			}
		} catch(Exception e){
			Log.i(TAG, "Destroy Billing Error " + e.getMessage());
		}		
	}
	
	// Query inventory
	@Override
	public void onIabSetupFinished(IabResult result) {
	
		// On failure hasInit stays false, so onPurchaseItem and onOpenBilling keep taking their
		// uninitialised paths.
		if (mHelper == null || result == null || !result.isSuccess()){
			
			hasInit = false;			
		} else {			
			hasInit = true;
			try {
				// Request query inventory async
				mHelper.queryInventoryAsync(GameBilling.this);
				
			} catch(Exception e){
				Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
			}
		}
	}

	// Buy Item Callback
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {

		// A user cancel sends result 4 (RESULT_PURCHASE_ERROR + 1); any other failure sends 3.
		if (mHelper == null || !result.isSuccess()) {
			
			// Response -1005 is reported with its own result code
			int resp = RESULT_PURCHASE_ERROR;
			if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
				resp = RESULT_PURCHASE_ERROR+1;
				JSONObject obj = new JSONObject();
				try {
					obj.put("result", resp);
					GBAConnect.purchaseSuccess(obj.toString());
				} catch(Exception e){}				
		} else {
			
			Log.i(TAG, "Purchase " + info.getOriginalJson() + " \n ##Sig: " + info.getSignature() 
					+ "\n ## OrderId : " + info.getOrderId()
					+ "\n ## Payload : " + info.getDeveloperPayload());
			
			// Notify the game			
			callbackPurchaseSuccess(info);
		}
	}

	// Consume item callback
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {		
			
		// Remove  item from queue consume
		for(int i=queueConsume.size() - 1; i>=0; i--){
			
			// Compared by reference, so only the exact Purchase object passed to consumeAsync is
			// removed.
			if(queueConsume.get(i) == purchase)
				queueConsume.remove(i);
		}
		
		// Consume next
		if(queueConsume.size() > 0){
			
			// The next queued purchase is consumed only after the previous one finishes, keeping
			// one consume in flight.
			final Purchase p = queueConsume.get(0);
			GBActivity.instance.runOnUiThread(new Runnable() {           
		        @Override
		        public void run() {
		    		try {
		    			mHelper.consumeAsync(p, GameBilling.instance());
		    		} catch(Exception e){
		    			Log.i(TAG, "consume item " + p.getSku() + " error " + e.getMessage());
		    		}
		    	}
		    });        	
		}
	}

	// Update Item when query product details
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		
		if (mHelper == null || result == null || inv == null || !result.isSuccess()) {
			
			// Failed queries are ignored
		} else {
			
			try {
				// Product details are sent only when the SKU detail query returns 0.
				if(mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, productIds) == 0)
					callbackProductsDetail(inv);						
				
			} catch (RemoteException e) {
				
				e.printStackTrace();
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
			
			// Owned purchases are reported even when the SKU detail query threw, because both
			// exceptions are caught above.
			List<Purchase> p = inv.getAllPurchases();
			if(p.size() > 0)
				callbackPurchaseWaitSuccess(p);
		}
	}

	// On Activity Result
	public void onActivityResult(int request, int result, Intent data){		
		// Pass on the activity result to the helper for handling
		try {
			if(mHelper != null)
				mHelper.handleActivityResult(request, result, data);
		} catch(Exception e){}
	}
	
	// Purchase Item
	public void onPurchaseItem(final String id) {	
		
		// In the uninitialised branch no response is sent to the game.
		if(hasInit){
			
			// Check if have wait item then buy
			if(queueConsume.size() > 0){
				
				// A consume still pending makes the game receive RESULT_PURCHASE_WAITING (2)
				// instead of starting a purchase.
				JSONObject obj = new JSONObject();
				try {
					obj.put("result", RESULT_PURCHASE_WAITING);
					GBAConnect.purchaseSuccess(obj.toString());
				} catch(Exception e){}				
				
			} else {
				
				GBActivity.instance.runOnUiThread(new Runnable() {           
			        @Override
			        public void run() {
			    				        
		    			try {
		    				// The developer payload is empty; the outcome arrives in
		    				// onIabPurchaseFinished once onActivityResult forwards the result.
		    				mHelper.launchPurchaseFlow(GBActivity.instance, id, IAP_REQUEST_CODE, 
		    						GameBilling.instance(), "");
		    			} catch(Exception e){
		    				
		    				Log.e(TAG, "purchase item error " + id);
		    			}
					}
				});			
			}
		} else {			
			initBilling("");
		}
		
	}	
		
	public void onOpenBilling() {
		
		// Initialise billing or refresh the inventory
		GBActivity.instance.runOnUiThread(new Runnable() {           
	        @Override
	        public void run() {
	        	
	        	// Checked on the UI thread, so the decision uses hasInit at the time the runnable
	        	// runs.
	        	if (!hasInit)
	        		initBilling("");
	        	else {
	        		
	        		try {
	    				// Request query inventory async
	    				mHelper.queryInventoryAsync(GameBilling.instance());
	    				
	    			} catch(Exception e){
	    				Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
	    			}
	        	}
	    	}
	    });
	}
	
	// Consume Item
	public void onConsumeItem(final Purchase p) {
		
		// Only the first item of an empty queue starts consumeAsync here; later items are started
		// by onConsumeFinished.
		queueConsume.add(p);
		
		if(queueConsume.size() > 1){
			
			Log.i(TAG, "Queue consume " + p.getSku());
		} else{
			
			GBActivity.instance.runOnUiThread(new Runnable() {           
		        @Override
		        public void run() {

	    			try {
	    				mHelper.consumeAsync(p, GameBilling.instance());
	    			} catch(Exception e){
	    				Log.i(TAG, "consumeAsync " + p.getSku() + " error " + e.getMessage());
	    			}
		    	}
		    });			
		}
	}
	
	public void 	callbackPurchaseSuccess(Purchase p) {
		
		// Uses the same indexed layout as callbackPurchaseWaitSuccess with num fixed at 1.
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);	
			obj.put("num", 1);
			obj.put("productId0", p.getSku());
			obj.put("data0", p.getOriginalJson());
			obj.put("signature0", p.getSignature());

			GBAConnect.purchaseSuccess(obj.toString());
			
		} catch(Exception e){
			Log.e(TAG, "generate purchase response error " + e.toString());
		}				
	}
	
	public void 	callbackPurchaseWaitSuccess(List<Purchase> list) {
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			
			// Keys carry the list index, so two purchases produce productId0, data0, signature0
			// and productId1, data1, signature1.
			for (int i=0; i<list.size(); i++){				
				obj.put("productId" + i, list.get(i).getSku());
				obj.put("data" + i, list.get(i).getOriginalJson());
				obj.put("signature" + i, list.get(i).getSignature());
			}
			
			GBAConnect.purchaseSuccess(obj.toString());
			
		} catch(Exception e){
			Log.e(TAG, "callbackPurchaseWaitSuccess " + e.toString());
		}				
	}
	
	public void callbackProductsDetail(Inventory inv){
		
		SkuDetails sku;
		try {
			JSONObject obj = new JSONObject();
			// Each product id maps to its raw SKU JSON; any exception skips the whole response and
			// is only logged.
			for(int i=0; i< productIds.size(); i++){
				
				sku = inv.getSkuDetails(productIds.get(i));	
				obj.put(productIds.get(i), sku.mJson);
			}

			GBAConnect.responseProductInfo(obj.toString());
			
		} catch(Exception e){
			Log.e(TAG, "callbackProductsDetail " + e.toString());
		}	
	}
}
