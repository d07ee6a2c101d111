package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

public class DBHelper {

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	private static class DBOpenHelper extends SQLiteOpenHelper {

		private Context context;

		public DBOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory,
				int databaseVersion) {
			super(context, databaseName, cursorFactory, databaseVersion);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE cpc_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
				db.execSQL("CREATE TABLE cpc_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
				db.execSQL("CREATE TABLE cpc_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
				db.execSQL("CREATE TABLE cpc_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				db.execSQL("CREATE TABLE cpc_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				db.execSQL("CREATE TABLE cpc_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

				db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON cpc_settings (SE_KEY ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON cpc_my_lists (ML_ID ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON cpc_my_lists (ML_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON cpc_my_lists (O_TITLE ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON cpc_my_lists (ML_ORDER ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON cpc_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON cpc_my_lists (ML_PERMIT ASC);");

				db.execSQL("CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON cpc_list (C_ID ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON cpc_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_STATE_IX ON cpc_list (STATE ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_ORDER_IX ON cpc_list (I_ORDER ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON cpc_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON cpc_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON cpc_list (I_NOTES ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON cpc_list (I_STATUS ASC);");

				db.execSQL("CREATE INDEX CAT_MAX_DELTA_IX ON cpc_category (C_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX CAT_ORDER_IX ON cpc_category (C_ORDER ASC);");
				db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON cpc_category (ML_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON cpc_category (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON cpc_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON cpc_category (O_STATUS ASC);");

				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON cpc_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON cpc_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON cpc_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON cpc_user_list (UL_ORDER ASC);");

				prepopulateSettingsTable(db);
				prepopulateDb(db, R.raw.help, "Help");
				prepopulateDb(db, R.raw.collegepackinglist, "College Packing List");
			} catch (SQLException createTableException) {
				Log
						.e("uc_oncreate", "Error while creating DB for the first time.",
								createTableException);
			}
		}
	}

	public boolean duplicateItem(Long itemIdToDuplicate) {
		boolean duplicateResult = true;
		db.beginTransaction();
		try {
			ItemList fromItem = getItem(itemIdToDuplicate);
			if (fromItem == null) {
				duplicateResult = false;
				return duplicateResult;
			}
			String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
			String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
			String currentNameOfItem = fromItem.getTitle();
			String newNameOfItem = currentNameOfItem + " Copy";

			long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId, fromItemMyListsLinkId,
					fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(), fromItem
							.getMeasurementUnit());
			ItemList toItem = getItem(toItemId);
			int fromItemOrder = fromItem.getOrder();
			int toItemOrder = toItem.getOrder();
			ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1;
			// Move the copy up until it sits right after the original item
			while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
				toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(), newCurrentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(nextItemList.getMyListsLinkId(),
					newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			duplicateResult = false;
		} finally {
			db.endTransaction();
		}
		return duplicateResult;
	}

	public void insertPersonalPassword(String password) {
		try {
			ContentValues newRowValuesPersonalListPassword = new ContentValues();
			newRowValuesPersonalListPassword.put("SE_KEY", "p_p");
			newRowValuesPersonalListPassword.put("SE_VALUE", password);
			db.insert("cpc_settings", null, newRowValuesPersonalListPassword);

			ContentValues newRowValuesLastAccessValue = new ContentValues();
			newRowValuesLastAccessValue.put("SE_KEY", "l_a");
			newRowValuesLastAccessValue.put("SE_VALUE", new Date().getTime());
			db.insert("cpc_settings", null, newRowValuesLastAccessValue);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

	public void updateCloudSettings(String timeCheckInterval, String timeCheckURL, String syncURL,
			String changePasswordURL, String createAccountURL, String forgotPasswordURL, String loginURL) {
		db.beginTransaction();
		try {
			ContentValues updatedValue = new ContentValues();
			if (GeneralUtility.isValid(timeCheckInterval)) {
				updatedValue.put("SE_VALUE", timeCheckInterval.trim());
				db.update("cpc_settings", updatedValue, "SE_KEY = 'ts_i'", null);
			}
			if (GeneralUtility.isValid(timeCheckURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", timeCheckURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'tsu'", null);
			}
			if (GeneralUtility.isValid(syncURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", syncURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'ssu'", null);
			}
			if (GeneralUtility.isValid(changePasswordURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", changePasswordURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'scp'", null);
			}
			if (GeneralUtility.isValid(createAccountURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", createAccountURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'scu'", null);
			}
			if (GeneralUtility.isValid(forgotPasswordURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", forgotPasswordURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'sfu'", null);
			}
			if (GeneralUtility.isValid(loginURL)) {
				updatedValue = new ContentValues();
				updatedValue.put("SE_VALUE", loginURL);
				db.update("cpc_settings", updatedValue, "SE_KEY = 'slu'", null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update cloud settings", e);
		} finally {
			db.endTransaction();
		}
	}

	public void updateLastAccessed() {
		if (getPersonalPassword() != null) {
			try {
				ContentValues newLastAccessValue = new ContentValues();
				newLastAccessValue.put("SE_VALUE", new Date().getTime());
				db.update("cpc_settings", newLastAccessValue, "SE_KEY = 'l_a'", null);
			} catch (Exception e) {
				Log.e("uc_settings_query", "Unable to update last accessed", e);
			}
		}
	}

	public void updateMyListsSortType(int sortValue) {
		updateSortType("myl_s", sortValue);
	}

	public void updateCategorySortType(int sortValue) {
		updateSortType("c_s", sortValue);
	}

	public void updateItemSortType(int sortValue) {
		updateSortType("i_s", sortValue);
	}

	public void updateDefaultMeasurementUnitIndex(int unitIndex) {
		try {
			ContentValues sortTypeValue = new ContentValues();
			sortTypeValue.put("SE_VALUE", unitIndex);
			db.update("cpc_settings", sortTypeValue, "SE_KEY = 'l_mu'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateBetaValue(long betaValueAsMilliseconds) {
		try {
			ContentValues sortTypeValue = new ContentValues();
			sortTypeValue.put("SE_VALUE", betaValueAsMilliseconds);
			db.update("cpc_settings", sortTypeValue, "SE_KEY = 'beta'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update beta value", e);
		}
	}

	public void updateSortType(String keyName, int sortValue) {
		try {
			ContentValues sortTypeValue = new ContentValues();
			sortTypeValue.put("SE_VALUE", sortValue);
			db.update("cpc_settings", sortTypeValue, "SE_KEY = ?", new String[] { String.valueOf(keyName) });
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateUsernamePassword(String username, String password) {
		db.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("SE_VALUE", username);
			db.update("cpc_settings", contentValues, "SE_KEY = 'u'", null);

			contentValues = new ContentValues();
			contentValues.put("SE_VALUE", password);
			db.update("cpc_settings", contentValues, "SE_KEY = 'p'", null);

			contentValues = new ContentValues();
			contentValues.put("UL_EMAIL_ID", username);
			db.update("cpc_user_list", contentValues, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		} finally {
			db.endTransaction();
		}
	}

	public void updateCloudPassword(String password) {
		db.beginTransaction();
		try {
			ContentValues newPasswordValues = new ContentValues();
			newPasswordValues.put("SE_VALUE", password);
			db.update("cpc_settings", newPasswordValues, "SE_KEY = 'p'", null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		} finally {
			db.endTransaction();
		}
	}

	public void updateCheckedBehavior(int checkedBehavior) {
		try {
			ContentValues sortTypeValue = new ContentValues();
			sortTypeValue.put("SE_VALUE", checkedBehavior);
			db.update("cpc_settings", sortTypeValue, "SE_KEY = 'i_cb'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateLastBackup() {
		try {
			ContentValues newLastAccess = new ContentValues();
			newLastAccess.put("SE_VALUE", new Date().getTime());
			db.update("cpc_settings", newLastAccess, "SE_KEY = 'l_b'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}

	public void updateLastTimeCheck(long lastTimeCheckSuccess) {
		try {
			ContentValues newValue = new ContentValues();
			newValue.put("SE_VALUE", lastTimeCheckSuccess);
			db.update("cpc_settings", newValue, "SE_KEY = 'l_ts'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	public void updatePersonalPassword(String newPassword) {
		try {
			ContentValues newPasswordValues = new ContentValues();
			newPasswordValues.put("SE_VALUE", newPassword);
			db.update("cpc_settings", newPasswordValues, "SE_KEY = 'p_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update password", e);
		}
	}

	public void updateExportPath(String newExportPath) {
		try {
			ContentValues exportPathValues = new ContentValues();
			exportPathValues.put("SE_VALUE", newExportPath);
			db.update("cpc_settings", exportPathValues, "SE_KEY = 'ex_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Exception while trying to update new export path in settings " + newExportPath, e);
		}
	}

	public void clearPersonalPassword() {
		try {
			db.delete("cpc_settings", "SE_KEY = 'p_p'", null);
			db.delete("cpc_settings", "SE_KEY = 'l_a'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void createNewEmptyList(String name) {
		try {
			createNewEmptyListWithException(name);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name ="
					+ name, e);
		}
	}

	public String createNewEmptyListWithException(String name) {
		return dbOpenHelper.addNewListWithoutTransaction(name, db);
	}

	public long getLastAccessed() {
		long lastAccessed = -1;
		Cursor c = null;
		try {
			c = db.query(false, "cpc_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return lastAccessed;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			int columnIndex = c.getColumnIndex("SE_VALUE");
			if (columnIndex == -1) {
				return lastAccessed;
			}
			lastAccessed = c.getLong(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last accessed = ", e);
		} finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		return lastAccessed;
	}

	public boolean isAccessGranted() {
		boolean accessGranted = true;
		String personalPassword = getPersonalPassword();
		if (personalPassword == null) {
			/*
			 * No personal password set
			 */
			return accessGranted;
		}
		long lastAccessed = getLastAccessed();
		if (lastAccessed == -1) {
			accessGranted = false;
		} else {
			long currentTime = new Date().getTime();
			// Access expires five minutes after the last access
			if (currentTime - lastAccessed >= 300000L) {
				accessGranted = false;
			}
		}
		return accessGranted;
	}

	public void updateItemStatus(Long itemId, int state) {
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId);
			String myListLinkId = item.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues updatedValues = new ContentValues();
			updatedValues.put("STATE", state);
			updatedValues.put("STATE_DELTA", newCurrentLatestClientDelta);
			updatedValues.put("STATE_LMD", currentTime);
			updatedValues.put("I_MAX_DELTA", newCurrentLatestClientDelta);
			db.update("cpc_list", updatedValues, "_id = " + itemId,
					null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update an item with id =" + itemId,
					e);
		} finally {
			db.endTransaction();
		}
	}

	public boolean populateFactoryList(int fileContentsResourceId, String promptListNameText) {
		try {
			if (isListNameExists(promptListNameText)) {
				deleteListWithListName(promptListNameText);
			}
			dbOpenHelper.prepopulateDb(db, fileContentsResourceId, promptListNameText);
			return true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to import list ", e);
			return false;
		}
	}

	public boolean isListNameExists(String listName) {
		Cursor c = null;
		try {
			c = db.query(false, "cpc_my_lists", null,
					"O_TITLE = ? COLLATE NOCASE  and O_STATUS = 1 and ML_PERMIT = 1",
					new String[] { String.valueOf(listName) }, null, null, null, null);
			if (c == null) {
				return false;
			}
			if (c.getCount() >= 1) {
				return true;
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
			return true;
		} finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		return false;
	}

	public boolean amIListOwner(String myListsLinkId) {
		String myUserName = getUsername();
		UserList userList = getUserList(myUserName, myListsLinkId);
		if (userList == null) {
			return false;
		}
		if (userList.getOwnerStatus() == 1) {
			return true;
		}
		return false;
	}

	public boolean populatePersonalList(String filePath, String listNameToImport) {
		if (isListNameExists(listNameToImport)) {
			deleteListWithListName(listNameToImport);
		}
		try {
			return dbOpenHelper.insertListFromReader(new FileReader(filePath), listNameToImport, db);
		} catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			return false;
		}
	}

	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}
}
