/*
 * Callbacks a screen implements to supply its Activity and receive upgrade purchase outcomes.
 */
package com.solsavio.collegepackingchecklistfreegoogle.iap;

import android.app.Activity;

public interface IPurchaseableActivity{
    public Activity getActivity();
    public void onPurchaseSuccess();
    public void onPurchaseFail();
    public void onUserPreviouslyBoughtUpgrade();
}
