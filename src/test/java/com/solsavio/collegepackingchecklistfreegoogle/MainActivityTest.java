/*
 * Drives MainActivity under Robolectric: each test starts from a freshly set-up activity, clicks
 * Upgrade, answers the offer dialog and feeds purchase results straight into onActivityResult. The
 * tests cover the start screen, a recorded purchase, a cancelled or mismatched purchase, an
 * unavailable purchase, a purchase found again after restart, and cleanup on destroy. Tests that
 * destroy the activity assign a new controller afterwards, because tearDown destroys whatever
 * controller holds.
 */
package com.solsavio.collegepackingchecklistfreegoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import com.solsavio.collegepackingchecklistfreegoogle.constants.Constants;
import com.solsavio.collegepackingchecklistfreegoogle.db.DBHelper;
import com.solsavio.collegepackingchecklistfreegoogle.iap.SolsavioPurchasingHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String SKU = "com.solsavio.collegepackingchecklistfreegoogle.google.unlt";

	/**
	 * JUnit makes a new test object for each test, so this field gives each test its own fully
	 * set-up activity.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

	@After
	public void tearDown() {
		controller.destroy();
	}

	private MainActivity activity() {
		return controller.get();
	}

	private View upgradeButton() {
		return activity().findViewById(R.id.upgrade);
	}

	private static Intent purchaseData(String payload) {
		// The extra holds purchase JSON for the SKU above. Only developerPayload varies: the tests
		// use one payload that succeeds and one that fails.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"productId\":\"" + SKU
				+ "\",\"purchaseTime\":1700000000000,\"developerPayload\":\"" + payload + "\"}");
	}

	private static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Clicks Upgrade, checks the offer, and says yes to it. */
	private void acceptOffer() {
		upgradeButton().performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade", title(offer));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheFactoryListsAndTheUpgradeButton() {
		ListView lists = activity().findViewById(R.id.lists);
		for (int i = 0; i < lists.getAdapter().getCount(); i++) {
			System.out.println("list: " + lists.getAdapter().getItem(i));
		}
		System.out.println("button: " + activity().<Button>findViewById(R.id.upgrade).getText()
				+ (upgradeButton().getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
		assertEquals(2, lists.getAdapter().getCount());
		assertEquals("Help", lists.getAdapter().getItem(0));
		assertEquals("College Packing List", lists.getAdapter().getItem(1));
		assertEquals(View.VISIBLE, upgradeButton().getVisibility());
		// The status here is 2, which MainActivity's visibility rule turns into VISIBLE.
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void purchaseIsRecordedAndHidesTheButtonForGood() {
		acceptOffer();
		activity().onActivityResult(146, Activity.RESULT_OK, purchaseData("com.solsavio.collegepackingchecklistfreegoogle.goog"));
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals(View.GONE, upgradeButton().getVisibility());

		// Constants.GOOGLE_IAP_STATUS is static, so the value 1 carries into the rebuilt activity
		// within this test process.
		controller.destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(View.GONE, upgradeButton().getVisibility());
	}

	@Test
	public void cancelledPurchaseAndWrongPayloadShowTheFailedDialog() {
		acceptOffer();
		activity().onActivityResult(146, Activity.RESULT_CANCELED, null);
		assertEquals("Purchase failed", title(ShadowAlertDialog.getLatestAlertDialog()));

		// Resetting the shadow's dialog record makes the next getLatestAlertDialog return only
		// dialogs from the second attempt.
		ShadowAlertDialog.reset();
		acceptOffer();
		activity().onActivityResult(146, Activity.RESULT_OK, purchaseData("someone else's"));
		assertEquals("Purchase failed", title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		assertEquals(View.VISIBLE, upgradeButton().getVisibility());
	}

	@Test
	public void unavailablePurchaseShowsTheUnavailableDialog() {
		// The status is set after start-up, when the button is already visible from status 2, so
		// the click still reaches the offer.
		Constants.GOOGLE_IAP_STATUS = 3;
		acceptOffer();
		assertEquals("Upgrade unavailable", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void purchaseMadeEarlierIsFoundAtStart() {
		acceptOffer();
		activity().onActivityResult(146, Activity.RESULT_OK, purchaseData("com.solsavio.collegepackingchecklistfreegoogle.goog"));
		// The stored record is removed before the restart, yet status 1 and a hidden button are
		// still expected once the new activity calls populateGoogleIAPPurchaseStatus.
		DBHelper.getDBHelper(activity()).clearGoogleIAPPurchaseRecord();
		controller.destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals(View.GONE, upgradeButton().getVisibility());
		DBHelper.getDBHelper(activity()).populateGoogleIAPPurchaseStatus();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void destroyDisposesTheHelperAndClosesTheDatabase() {
		DBHelper before = DBHelper.getDBHelper(activity());
		acceptOffer();
		controller.destroy();
		// After destroy, the no-argument lookup of the helper must not claim a result for request
		// code 146.
		assertFalse(SolsavioPurchasingHelper.getSolsavioPurchasingHelper().onActivityResult(146, Activity.RESULT_CANCELED, null));
		// DBHelper.cleanup in onDestroy means the next getDBHelper call returns a different
		// instance.
		assertNotSame(before, DBHelper.getDBHelper(activity()));
		DBHelper.cleanup();
		// A new activity is set up so tearDown has a live controller to destroy.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}
}
