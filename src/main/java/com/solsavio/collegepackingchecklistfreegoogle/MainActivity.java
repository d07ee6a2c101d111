/*
 * Builds the start screen from the database: it puts every list's title into a plain ListView, and
 * shows an Upgrade button unless the shared purchase status in Constants is 1 (bought). Purchase
 * work goes to the SolsavioPurchasingHelper singleton. The IPurchaseableActivity methods hand
 * outcomes to that helper, and the success and already-bought ones hide the button.
 * onActivityResult lets the helper see results first, and onDestroy releases both the helper and
 * the database helper before the activity goes.
 */
package com.solsavio.collegepackingchecklistfreegoogle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.solsavio.collegepackingchecklistfreegoogle.constants.Constants;
import com.solsavio.collegepackingchecklistfreegoogle.db.DBHelper;
import com.solsavio.collegepackingchecklistfreegoogle.iap.IPurchaseableActivity;
import com.solsavio.collegepackingchecklistfreegoogle.iap.SolsavioPurchasingHelper;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the lists and offers the upgrade while it is not bought.
 */
public class MainActivity extends Activity implements IPurchaseableActivity {

	private Button upgradeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		DBHelper dbHelper = DBHelper.getDBHelper(this);
		// Must stay ahead of the visibility check below, which reads Constants.GOOGLE_IAP_STATUS
		// rather than asking the database.
		dbHelper.populateGoogleIAPPurchaseStatus();

		List<String> titles = new ArrayList<String>();
		for (MyList myList : dbHelper.getAllLists()) {
			titles.add(myList.getTitle());
		}
		ListView lists = findViewById(R.id.lists);
		lists.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));

		upgradeButton = findViewById(R.id.upgrade);
		// Every value but 1 shows the button: 2, 3, 4 and the unset int default 0 all give
		// VISIBLE.
		upgradeButton.setVisibility(Constants.GOOGLE_IAP_STATUS != 1 ? View.VISIBLE : View.GONE);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// MainActivity.this is needed because a plain this here would be the click
				// listener.
				SolsavioPurchasingHelper.getSolsavioPurchasingHelper(MainActivity.this).invokePurchaseOption();
			}
		});

		// Runs last, after upgradeButton is assigned, because the purchase callbacks below use
		// that field.
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).initializeFirstTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true return means the helper handled the result; only otherwise does Activity's own
		// handling run.
		if (!SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
		DBHelper.cleanup();
		super.onDestroy();
	}

	public Activity getActivity() {
		return this;
	}

	public void onPurchaseSuccess() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseSuccess();
		upgradeButton.setVisibility(View.GONE);
	}

	public void onPurchaseFail() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}

	public void onUserPreviouslyBoughtUpgrade() {
		upgradeButton.setVisibility(View.GONE);
	}
}
