/*
 * Wraps an IabHelper behind one shared instance to sell and detect a single in-app upgrade item,
 * and reports the outcomes to whichever IPurchaseableActivity registered last. Setup runs
 * asynchronously and writes its result into the global Constants.GOOGLE_IAP_STATUS, where 1 means
 * bought, 2 means the purchase can be offered and 3 means it cannot; the other methods branch on
 * that value. initializeFirstTime also queries owned items. A found purchase or a finished
 * purchase flow goes through recordPurchase, which sets the status to 1 and writes a row to the
 * database. The activity must forward onActivityResult here for the purchase flow to complete, and
 * destroy releases the helper so it can be rebuilt later.
 */
package com.solsavio.collegepackingchecklistfreegoogle.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.constants.Constants;
import com.solsavio.collegepackingchecklistfreegoogle.db.DBHelper;
import com.solsavio.collegepackingchecklistfreegoogle.googleiap.IabHelper;
import com.solsavio.collegepackingchecklistfreegoogle.googleiap.IabResult;
import com.solsavio.collegepackingchecklistfreegoogle.googleiap.Inventory;
import com.solsavio.collegepackingchecklistfreegoogle.googleiap.Purchase;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;

public class SolsavioPurchasingHelper{

	/**
	 * Supplies the Activity used for dialogs, setup and the database, and receives the callbacks;
	 * each getSolsavioPurchasingHelper(caller) call after the first replaces it, so results go to
	 * the most recent caller.
	 */
	private IPurchaseableActivity purchaseableActivity = null;
	/**
	 * Null until one of the initialize methods runs, and null again after destroy; the listeners
	 * below treat null as disposed and ignore late results.
	 */
	private IabHelper mHelper = null;
	private static SolsavioPurchasingHelper solsavioPurchasingHelper = null;
	
    /**
     * The first call builds the shared instance and makes sure Constants.DOODLY_APP holds a key
     * before any IabHelper is built from it; later calls only swap in the new caller.
     */
    public static SolsavioPurchasingHelper getSolsavioPurchasingHelper (IPurchaseableActivity caller)
    {
    	if (solsavioPurchasingHelper == null)
    	{
    		solsavioPurchasingHelper = new SolsavioPurchasingHelper(caller);
    		
    		// Fills the key only when GeneralUtility.isValid rejects the current value, so a key
    		// already set elsewhere is kept.
    		if ( ! GeneralUtility.isValid (Constants.DOODLY_APP) )
    		{
    			// Base64-encoded public key used by IabHelper to verify purchases
    			Constants.DOODLY_APP = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    		}
    	}
    	else
    	{
    		solsavioPurchasingHelper.purchaseableActivity = caller;
    	}
    	
    	return solsavioPurchasingHelper;
    }
    
    /**
     * Returns null if the one-argument overload has never been called.
     */
    public static SolsavioPurchasingHelper getSolsavioPurchasingHelper ()
    {
    	return solsavioPurchasingHelper;
    }
    
    private SolsavioPurchasingHelper(IPurchaseableActivity caller)
    {
    	purchaseableActivity = caller;
    	
    }
    
    
    /**
     * Builds and starts the helper and, once setup succeeds, queries owned items so that an
     * earlier purchase is found. Nothing happens when the upgrade is already recorded or a helper
     * already exists, so if initialize runs first this query never happens until destroy clears
     * the helper.
     */
    public void initializeFirstTime ()
    {
	    if ( Constants.GOOGLE_IAP_STATUS != 1 && mHelper == null ) //User hasn't purchased upgrade/helper hasn't been initialized
	    {
	        try
	        {
                mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
	
                // startSetup reports back asynchronously, so GOOGLE_IAP_STATUS keeps its earlier
                // value until this listener runs.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d("uc_google_iap", "Setup finished.");
	
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
                            return;
                        }
                        else
                        {
                            Constants.GOOGLE_IAP_STATUS = 2; // purchase option available
                            // IAB is set up; query the inventory of items we own.
                            if ( mHelper != null )
                            {
                                Log.d("uc_google_iap", "Setup successful. Querying inventory.");
                                // The false argument asks only for owned items, without product
                                // details; the result arrives in mGotInventoryListener.
                                mHelper.queryInventoryAsync(false, mGotInventoryListener);
                            }
                        }
                    }
                });
            }
            catch (Throwable t)
            {
                // Any exception from construction or startSetup leaves the purchase marked
                // unavailable, so displayPurchaseOption later shows the unavailable dialog.
                Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
            }
	    }
    }
    
    /**
     * Does the same setup as initializeFirstTime but skips the inventory query, so success only
     * makes the purchase offerable and an earlier purchase is not detected here.
     */
    public void initialize ()
    {
	    if ( Constants.GOOGLE_IAP_STATUS != 1 && mHelper == null ) //User hasn't purchased upgrade/helper hasn't been initialized
	    {
	        try
	        {
                mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
	
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d("uc_google_iap", "Setup finished.");
	
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
                            return;
                        }
                        else
                        {
                            Constants.GOOGLE_IAP_STATUS = 2; // purchase option available
                        }
                    }
                });
            }
            catch (Throwable t)
            {
                Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
            }
	    }
    }
    
    /**
     * Launches the purchase flow only when setup has succeeded (status 2); status 1 or 3, or setup
     * still pending, shows the unavailable dialog instead.
     */
    public void displayPurchaseOption ()
    {
        if ( Constants.GOOGLE_IAP_STATUS == 2 )
        {
            try
            {
                // launch the upgrade UI
                String payload = "com.solsavio.collegepackingchecklistfreegoogle.goog";

                Log.d("uc_google_iap", "Launching purchase flow for upgrade.");
                // The request code 146 comes back through onActivityResult, where
                // IabHelper.handleActivityResult matches it to this flow and calls
                // mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(purchaseableActivity.getActivity(), "com.solsavio.collegepackingchecklistfreegoogle.google.unlt", 146, mPurchaseFinishedListener, payload);
            }
            catch (Throwable t)
            {
                // A failure to start the flow at all is reported the same way as a failed
                // purchase.
                if (purchaseableActivity != null) purchaseableActivity.onPurchaseFail();
            }
        }
        else
        {
            AlertDialog alert = new AlertDialog.Builder(purchaseableActivity.getActivity())
					   .setTitle(R.string.unlockmoretemplatesunavailabletitle)
					   .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesunavailabletext))
					   .setIcon(android.R.drawable.ic_dialog_alert)
					   .setPositiveButton(android.R.string.ok, null).show();
        }
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the query started from initializeFirstTime. A failed query marks purchases
        // unavailable, and an owned upgrade whose payload matches is recorded and reported through
        // onUserPreviouslyBoughtUpgrade.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try
            {
                Log.d("uc_google_iap", "Query inventory finished.");
                
                // Have we been disposed of in the meantime? If so, quit.
                if ( mHelper != null)
                {
                    if (result.isFailure()) {
                       Log.e("uc_google_iap", "**** Failed to query inventory : " + result);
                       Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
                       return;
                    }
                    else
                    {
                        Log.d("uc_google_iap", "Query inventory was successful.");

                        // When the item is not owned this is null, verifyDeveloperPayload returns
                        // false, and the status stays 2.
                        Purchase unlockPurchase = inventory.getPurchase("com.solsavio.collegepackingchecklistfreegoogle.google.unlt");
	
                        // Do we have the premium upgrade?
                        if (verifyDeveloperPayload(unlockPurchase)) {
                           Log.d("uc_google_iap", "User has purchased upgrade.");       
                           // Sets the status to 1, which also stops later initialize calls from
                           // building a new helper.
                           recordPurchase(unlockPurchase);
	
                           //Inform activity the user has already purchased the upgrade
                           if ( purchaseableActivity != null ) purchaseableActivity.onUserPreviouslyBoughtUpgrade();
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Any exception while reading the inventory also leaves the purchase marked
                // unavailable.
                Constants.GOOGLE_IAP_STATUS = 3; //purchase unavailable, maybe try again later
            }
        }
    };

    public void invokeOnPurchaseSuccess ()
    {
    }
    
    /**
     * Shows a failure alert on the current caller's Activity; nothing in this class calls it, so
     * it runs only when the activity invokes it.
     */
    public void invokeOnPurchaseFailed ()
    {
        new AlertDialog.Builder(purchaseableActivity.getActivity())
				   .setTitle(R.string.unlockmoretemplatesfailedpurchasetitle)
				   .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesfailedpurchasetext))
				   .setIcon(android.R.drawable.ic_dialog_alert)
				   .setPositiveButton(android.R.string.ok, null).show();
    }
    
    /**
     * Does nothing once the upgrade is recorded; otherwise it starts setup and asks the user
     * whether to upgrade.
     */
    public void invokePurchaseOption ()
    {
        if ( Constants.GOOGLE_IAP_STATUS != 1 )
        {
                // Setup is asynchronous. If the user taps yes before it finishes,
                // displayPurchaseOption still sees a status other than 2 and shows the unavailable
                // dialog. A helper left from an earlier call makes this call a no-op.
                initialize();
                new AlertDialog.Builder(purchaseableActivity.getActivity()).setTitle(R.string.upgradeoptiontitle)
                .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.generalupgradeoptiontext))
                .setIcon(android.R.drawable.ic_dialog_alert)
                 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 
                     @Override
                     public void onClick(final DialogInterface dialog, final int which) {
                         // Checks the status at tap time, not when the dialog was built.
                         displayPurchaseOption ();
                 }
		 
                })
                .setNegativeButton(android.R.string.no, null).show();
        }
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called by IabHelper after the purchase UI returns through onActivityResult, and reports
        // at most one of onPurchaseFail or onPurchaseSuccess; a disposed helper or a successful
        // purchase of a different item reports neither.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
           try {
            Log.d("uc_google_iap", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper != null) {

            	//Purchasing failed
                if (result.isFailure()) {
                	Log.d("uc_google_iap", "Error purchasing: " + result);
			        if ( purchaseableActivity != null ) purchaseableActivity.onPurchaseFail();
                }
                
                //Purchase failed authentication
                else if (!verifyDeveloperPayload(purchase)) {
                    // A successful result whose payload differs from the one set in
                    // displayPurchaseOption, or one with a null purchase, is treated as a failure.
                    Log.d("uc_google_iap", "Error purchasing. Authenticity verification failed.");
			        if ( purchaseableActivity != null ) purchaseableActivity.onPurchaseFail();
                    return;
                }
	            
                //Purchase was successful
                else {
                    Log.d("uc_google_iap", "Purchase successful.");
	
                    // Only the upgrade item is recorded and reported.
                    if (purchase.getSku().equals("com.solsavio.collegepackingchecklistfreegoogle.google.unlt")) {
                        // bought the premium upgrade!
            	            recordPurchase (purchase);

                  		Log.d("uc_google_iap", "Purchase is premium upgrade. Congratulating user.");

				        // Runs after recordPurchase, so when the caller is notified the status is
				        // already 1 and the record is stored.
				        if ( purchaseableActivity != null ) purchaseableActivity.onPurchaseSuccess();
                    }
                }
               }
           }
           catch (Throwable t)
           {
			   // Exceptions, including one thrown while recordPurchase writes to the database, are
			   // reported as a failed purchase.
			   if ( purchaseableActivity != null ) purchaseableActivity.onPurchaseFail();
           }
        }
    };
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Returns true only for a non-null purchase whose payload equals the fixed string sent
        // with launchPurchaseFlow; any other payload, including an empty one, gives false.
        boolean result = false;
       if (p != null)
       {
           String payload = p.getDeveloperPayload();
	        
             if ( GeneralUtility.isValid(payload) && "com.solsavio.collegepackingchecklistfreegoogle.goog".equals(payload) )
            	 result = true;
        }
         
         return result;
    }

    /**
     * Stores the purchase as "orderId,purchaseTime" and sets the global status to 1. For example,
     * order id A1 with purchase time 5000 is stored as "A1,5000".
     */
    private void recordPurchase (Purchase unlockPurchase)
    {
        //record purchase date
        long purchaseDate = unlockPurchase.getPurchaseTime();
        String receiptId = unlockPurchase.getOrderId();
	
        String purchaseRecord = receiptId+","+purchaseDate;

        //Adjust global store of purchase flag
        Constants.GOOGLE_IAP_STATUS = 1;
	
        //Log to Db:	
        DBHelper.getDBHelper(purchaseableActivity.getActivity()).insertGoogleIAPPurchaseRecord(purchaseRecord);

    }
    
    /**
     * Returns true when IabHelper consumed the result for the purchase flow, so the activity
     * should do its own handling only on false; a missing helper or an exception also gives false.
     */
    public boolean onActivityResult (int requestCode, int responseCode, Intent data)
    {
        boolean result = false;
        
        try
        {
            Log.d("uc_google_iap", "onActivityResult(" + requestCode + "," + responseCode + "," + data);
            
	        // Pass on the activity result to the helper for handling
	       if (mHelper != null && mHelper.handleActivityResult(requestCode, responseCode, data)) {
	            Log.d("uc_google_iap", "onActivityResult handled by IABUtil.");
	            result = true;
	        }
        }
        catch (Throwable t)
        {
        }
        
        return result;
    }
    
    /**
     * Disposes the helper and clears it so a later initialize call can build a fresh one;
     * listeners that fire afterwards see null and do nothing.
     */
    public void destroy ()
    {
        try
        {
            Log.d("uc_google_iap", "Destroying helper.");
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        }
        catch (Throwable t)
        {
        }
    }
}
