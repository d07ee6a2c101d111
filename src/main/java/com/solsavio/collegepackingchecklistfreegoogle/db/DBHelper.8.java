package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.constants.Constants;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.FileRow;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelper  {

	private SQLiteDatabase db;



	//*****************************

	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String title){
		Cursor cItems;
		Cursor cCategories = null;
		cItems = null;
		StringBuilder strb = new StringBuilder();
		strb.append(title);
		strb.append("\n");
		strb.append("\n");
		try {
			cCategories = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (cCategories != null && cCategories.getCount() > 0) {
				/* Find  categories */
				cCategories.moveToFirst();
				while (!cCategories.isAfterLast()) {
					String categoryTitle = cCategories.getString(cCategories.getColumnIndex("O_TITLE"));
					strb.append(categoryTitle);
					strb.append("\n");
					/* Got a category*/
					String categoryLinkId = cCategories.getString(cCategories.getColumnIndex("C_ID"));
					cCategories.moveToNext();
					cItems = getAllItemsCursorInSortedOrder(categoryLinkId,3);
					if(cItems != null && cItems.getCount() > 0){
						cItems.moveToFirst();
						while (!cItems.isAfterLast()) {
							ItemList listItem = extractListItemFromCursor(cItems);
							//Check box and title row, then quantity/measurement and notes rows
							strb.append("   ");
							if(cItems.getInt(cItems.getColumnIndex("STATE")) == 1) {
								strb.append("[x]");
							}else{
								strb.append("[ ]");
							}
							strb.append(" " + listItem.getTitle());
							strb.append("\n");
							boolean isQuantityMeasurementExist = false;
							if(GeneralUtility.isValid(listItem.getQuantity())){
								strb.append("       ");
								isQuantityMeasurementExist=true;
								strb.append(listItem.getQuantity());
								strb.append(" ");
								strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
								strb.append("    ");
							}
							if(GeneralUtility.isValid(listItem.getMeasurementAmount())){
								if(!isQuantityMeasurementExist){
									strb.append("       ");
									isQuantityMeasurementExist=true;
								}
								strb.append(listItem.getMeasurementAmount());
								if(GeneralUtility.isValid(listItem.getMeasurementUnit())){
									strb.append(" ");
									strb.append(listItem.getMeasurementUnit());
								}
							}
							if(isQuantityMeasurementExist){
								strb.append("\n");
							}
							if(GeneralUtility.isValid(listItem.getNotes())){
								strb.append("       ");
								strb.append(listItem.getNotes());
								strb.append("\n");
							}
							cItems.moveToNext();
						}
						cItems.close();
						strb.append("\n");
					}
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
			return strb.toString();
		} finally {
			if(cCategories != null && !cCategories.isClosed()){
				cCategories.close();
			}
			if(cItems != null && !cItems.isClosed()){
				cItems.close();
			}
		}
		return strb.toString();
	}

	//*****************************

	public boolean isPasswordSet(){
		String existingPassword = getPersonalPassword();
		return GeneralUtility.isValid(existingPassword);
	}

	//*****************************

	public boolean isAppBetaExpired(){
		String betaExpiration = getBetaValue();
		if(GeneralUtility.isValid(betaExpiration)){
			try {
				long expirationMilliseconds = Long.valueOf(betaExpiration);
				long currentMilliseconds = Calendar.getInstance().getTimeInMillis();
				if(currentMilliseconds >= expirationMilliseconds){
					//Push the stored expiration two days ahead
					long futureMilliseconds = currentMilliseconds + 172800000L;
					updateBetaValue(futureMilliseconds);
					return true;
				}
			} catch (Exception e) {
				//An unreadable stored value counts as not expired
			}
		}
		return false;
	}

	//*****************************

	public boolean isItTimeToCheckTime(){
		boolean isTime = true;
		long lastServerTimeCheck = getLastTimeCheck();
		if(lastServerTimeCheck != -1L){
			long currentTime = GeneralUtility.getCurrentTime();
			long timeCheckInterval = getTimeCheckInterval();
			if(currentTime - lastServerTimeCheck < timeCheckInterval){
				isTime = false;
			}
		}
		return isTime;
	}

	//*****************************

	public String getBetaValue(){
		Cursor c = null;
		try {
			c = db.query(false, "cpc_settings", null, "SE_KEY = 'beta'", null, null, null, null, null);
			if(c == null || c.getCount() > 1 || c.getCount() < 1){
				return null;
			}
			if(c.getCount() > 0){
				c.moveToFirst();
			}
			if(c.getColumnIndex("SE_VALUE") == -1){
				return null;
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for beta value", e);
			return null;
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	//*****************************

	public long getLastTimeCheck(){
		Cursor c = null;
		try {
			c = db.query(false, "cpc_settings", null, "SE_KEY = 'l_ts'", null, null, null, null, null);
			if(c == null || c.getCount() > 1 || c.getCount() < 1){
				return -1L;
			}
			if(c.getCount() > 0){
				c.moveToFirst();
			}
			if(c.getColumnIndex("SE_VALUE") == -1){
				return -1L;
			}
			return c.getLong(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last time check value", e);
			return -1L;
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	//*****************************

	public long getTimeCheckInterval(){
		Cursor c = null;
		try {
			c = db.query(false, "cpc_settings", null, "SE_KEY = 'ts_i'", null, null, null, null, null);
			if(c == null || c.getCount() > 1 || c.getCount() < 1){
				return -1L;
			}
			if(c.getCount() > 0){
				c.moveToFirst();
			}
			if(c.getColumnIndex("SE_VALUE") == -1){
				return -1L;
			}
			return c.getLong(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check interval", e);
			return -1L;
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	//*****************************

	public void clearGoogleIAPPurchaseRecord(){
		try {
			db.delete("cpc_settings", "SE_KEY = 'com.solsavio.collegepackingchecklistfreegoogle.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	//*****************************

	public void insertGoogleIAPPurchaseRecord(String purchaseRecord){
		try {
			clearGoogleIAPPurchaseRecord();
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "com.solsavio.collegepackingchecklistfreegoogle.google.unlt");
			values.put("SE_VALUE", purchaseRecord);
			db.insert("cpc_settings", null, values);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", e);
		}
	}

	//*****************************

	public void populateGoogleIAPPurchaseStatus(){
		Cursor c = null;
		try {
			//Default status until a stored receipt is found
			Constants.GOOGLE_IAP_STATUS = 3;
			c = db.query(false, "cpc_settings", null,
					"SE_KEY = 'com.solsavio.collegepackingchecklistfreegoogle.google.unlt'", null, null, null, null, null);
			if(c == null || c.getCount() > 1 || c.getCount() < 1){
				return;
			}
			if(c.getCount() > 0){
				c.moveToFirst();
			}
			if(c.getColumnIndex("SE_VALUE") != -1){
				String receipt = c.getString(c.getColumnIndex("SE_VALUE"));
				if(GeneralUtility.isValid(receipt)){
					Constants.GOOGLE_IAP_STATUS = 1;
				} else {
					clearGoogleIAPPurchaseRecord();
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", e);
			Constants.GOOGLE_IAP_STATUS = 4;
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	//*****************************

	public String getPersonalPassword(){
		Cursor c = null;
		try {
			c = db.query(false, "cpc_settings", null, "SE_KEY = 'p_p'", null, null, null, null, null);
			if(c == null || c.getCount() > 1 || c.getCount() < 1){
				return null;
			}
			if(c.getCount() > 0){
				c.moveToFirst();
			}
			if(c.getColumnIndex("SE_VALUE") == -1){
				return null;
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for password = ", e);
			return null;
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	//*****************************

	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId){
		Cursor cItems;
		Cursor cCategories = null;
		cItems = null;
		List<FileRow> fileRows = new ArrayList<>();
		try {
			cCategories = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (cCategories != null && cCategories.getCount() > 0) {
				/* Find  categories */
				cCategories.moveToFirst();
				while (!cCategories.isAfterLast()) {
					String categoryTitle = cCategories.getString(cCategories.getColumnIndex("O_TITLE"));
					FileRow fileRow = new FileRow();
					fileRow.setCategory(categoryTitle);
					fileRows.add(fileRow);
					/* Got a category*/
					String categoryLinkId = cCategories.getString(cCategories.getColumnIndex("C_ID"));
					cCategories.moveToNext();
					cItems = getAllItemsCursorInSortedOrder(categoryLinkId,3);
					if(cItems != null && cItems.getCount() > 0){
						cItems.moveToFirst();
						while (!cItems.isAfterLast()) {
							ItemList listItem = extractListItemFromCursor(cItems);
							FileRow fileItemRow = new FileRow();
							fileItemRow.setItem(listItem.getTitle());
							fileItemRow.setMeasurementAmount(listItem.getMeasurementAmount());
							fileItemRow.setMeasurementUnit(listItem.getMeasurementUnit());
							fileItemRow.setNotes(listItem.getNotes());
							fileItemRow.setQuantity(listItem.getQuantity());
							if(listItem.getState() == 1){
								fileItemRow.setChecked(true);
							}else{
								fileItemRow.setChecked(false);
							}

							fileRows.add(fileItemRow);
							cItems.moveToNext();
						}
						cItems.close();
					}
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
			return fileRows;
		} finally {
			if(cCategories != null && !cCategories.isClosed()){
				cCategories.close();
			}
			if(cItems != null && !cItems.isClosed()){
				cItems.close();
			}
		}
		return fileRows;
	}





	//*****************************

	public boolean authorizeUser(String inPlainTextPassword){
		if(inPlainTextPassword == null){
			return false;
		}
		String dbhashedPassword = getPersonalPassword();
		if(dbhashedPassword == null){
			//No password is stored
			return true;
		} else {
			String inHashedPassword = GeneralUtility.md5(inPlainTextPassword);
			if(dbhashedPassword.equals(inHashedPassword)){
				updateLastAccessed();
				return true;
			}
		}
		return false;
	}

	//***************************************


	public void updateListName(Long myListId, String inNewListName) {
		db.beginTransaction();
		try {
			MyList list = getMyList(myListId);
			String listLinkId = list.getMyListsLinkId();
			long newClientDelta = getCurrentLatestClientDelta(listLinkId) + 1L;
			long lmd = GeneralUtility.getCurrentTime();
			ContentValues updateValues = new ContentValues();
			updateValues.put("O_TITLE", inNewListName);
			updateValues.put("O_TITLE_DELTA", newClientDelta);
			updateValues.put("O_TITLE_LMD", lmd);
			updateValues.put("ML_MAX_DELTA", newClientDelta);

			String where_clause = "_id = " + myListId;
			db.update("cpc_my_lists", updateValues,
					where_clause, null);
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, newClientDelta);
			db.setTransactionSuccessful();

		} catch (Exception e) {

			Log.e("uc_mylists_query", "Exception while trying to update an list name with id =" + myListId, e);
		} finally {
			db.endTransaction();
		}
	}

	//**************************************

	//*** pMyListLinkId is the list link id, pLatestClientDelta is the new value
	public void updateCurrentLatestClientDeltaWithoutTransaction(String pMyListLinkId, long pLatestClientDelta){
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CURR_LATEST_CLIENT_DELTA", pLatestClientDelta);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//**************************************

	public void updateClientDeltaSyncedWithServer(String pMyListLinkId, long pLatestClientDelta){
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CLIENT_DELTA_SYNC_SERVER", pLatestClientDelta);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//************************************************


	public void updateClientDeltaSentToServer(String pMyListLinkId, long pLatestClientDeltaSentToServer){
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CLIENT_DELTA_SENT_SERVER", pLatestClientDeltaSentToServer);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//*****************************************

	public boolean copyOrMoveList(Long listId, int copyOrMoveConstantValue) {

		db.beginTransaction();
		MyList fromList;
		try {
			clearCopyMoveTableWithException();
			fromList = getMyList(listId);
			if (fromList == null) {
				return false;
			}

			//Populate CM Table
			ContentValues cmTableValues = new ContentValues();
			cmTableValues.put("CM_CP_MV", copyOrMoveConstantValue);
			cmTableValues.put("CM_TY_NAME", fromList.getTitle());
			cmTableValues.put("CM_TY", 1);
			cmTableValues.put("CM_TY_ID", listId);
			db.insert("cpc_copmov", null, cmTableValues);

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	//************************************************

	public boolean copyOrMoveCategory(Long categoryId, int copyOrMoveConstantValue) {

		db.beginTransaction();
		Category fromCategory;
		try {
			clearCopyMoveTableWithException();
			fromCategory = getCategory(categoryId);
			if (fromCategory == null) {
				return false;
			}
			String fromCategoryTitle = fromCategory.getTitle();

			//Populate CM Table
			ContentValues cmTableValues = new ContentValues();
			cmTableValues.put("CM_CP_MV", copyOrMoveConstantValue);
			cmTableValues.put("CM_TY_NAME", fromCategoryTitle);
			cmTableValues.put("CM_TY", 2);
			cmTableValues.put("CM_TY_ID", categoryId);
			db.insert("cpc_copmov", null, cmTableValues);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

	}

	//************************************************

	public boolean copyOrMoveItem(Long itemId, int copyOrMoveConstantValue) {

		db.beginTransaction();
		ItemList fromItem;
		try {
			clearCopyMoveTableWithException();
			fromItem = getItem(itemId);
			if (fromItem == null) {
				return false;
			}
			String fromItemTitle = fromItem.getTitle();

			//Populate CM Table
			ContentValues cmTableValues = new ContentValues();
			cmTableValues.put("CM_CP_MV", copyOrMoveConstantValue);
			cmTableValues.put("CM_TY_NAME", fromItemTitle);
			cmTableValues.put("CM_TY", 3);
			cmTableValues.put("CM_TY_ID", itemId);
			db.insert("cpc_copmov", null, cmTableValues);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

	}

	//*********** Duplicate List

	public boolean duplicateList(Long listIdToDuplicate) {
		MyList toMyList;
		MyList fromDuplicateList;
		db.beginTransaction();
		try {
			fromDuplicateList = getMyList(listIdToDuplicate);
			if (fromDuplicateList == null) {
				return false;
			}
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList + " Copy";
			while(isListNameExists(newNameOfList)){
				newNameOfList += " Copy";
			}

			//******
			// Create a new list
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			toMyList = getMyList(toMyListsLinkId);
			//*********
			//Copy the categories and items under that duplicate list
			boolean returnValue = pasteListIntoList(listIdToDuplicate, toMyList.getId(), 1);
			if(!returnValue){
				return returnValue;
			}
			//Get the order of the to list you inserted and move it to one after the duplicate list
			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();

			while(toMyListOrder!=nextMyListOrder){
				//Stop once the order reaches zero so the loop
				//cannot cycle forever for this toMyList
				if(toMyListOrder <= 0){
					break;
				}
				toMyListOrder = moveUpMyList(toMyList.getId());
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {

			Log.e("uc_mylists_query", "Exception while trying to duplicate list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}


	public boolean duplicateCategory(Long categoryIdToDuplicate) {
		Category toCategory;
		Category fromCategory;
		db.beginTransaction();
		try {
			fromCategory = getCategory(categoryIdToDuplicate);
			if (fromCategory == null) {
				return false;
			}
			String fromCategoryMyListsLinkId = fromCategory.getMyListsLinkId();
			String currentNameOfCategory = fromCategory.getTitle();
			String newNameOfCategory = currentNameOfCategory + " Copy";

			//******
			// Create a new category
			String toCategoryLinkId = addNewCategory(fromCategoryMyListsLinkId, newNameOfCategory);
			toCategory = getCategory(toCategoryLinkId);
			//*********
			//Copy the items under that duplicate category
			boolean returnValue = pasteCategoryIntoCategory(categoryIdToDuplicate, toCategory.getId(), 1);
			if(!returnValue){
				return returnValue;
			}
			//Get the order of the to category you inserted and move it to one after the duplicate category
			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();
			Category nextCategory = getNextCategory(fromCategoryMyListsLinkId, fromCategoryOrder);
			int nextCategoryOrder = nextCategory.getOrder();

			while(toCategoryOrder!=nextCategoryOrder){
				//Stop once the order reaches zero so the loop
				//cannot cycle forever for this toCategory
				if(toCategoryOrder <= 0){
					break;
				}
				toCategoryOrder = moveUpCategory(toCategory.getId());
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {

			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

}
