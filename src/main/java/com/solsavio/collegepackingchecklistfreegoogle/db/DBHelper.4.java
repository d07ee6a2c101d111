package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private SQLiteDatabase db;

	/**
	 * Sort type 0 orders items by title ascending, 1 by title descending, anything else by manual order.
	 * Checked behavior 0 hides checked items, 1 puts unchecked items first, 2 puts checked items first,
	 * anything else leaves them mixed. An override of -1 uses the stored checked behavior.
	 */
	public Cursor getAllItemsCursorInSortedOrder(String categoryListLinkId, int position) {

		// The returned cursor is open and belongs to the caller, who must close it. On failure it
		// is closed here and null is returned.
		Cursor c = null;

		try {
			int itemSortType = getItemSortType();
			String[] linkArgs = new String[] { categoryListLinkId };
			int checkedOption = position;
			if (checkedOption == -1) {
				checkedOption = getCheckedBehavior();
			}

			// The sort and checked options combine into nine queries. Every one keeps only rows
			// with I_STATUS = 1 for the given C_ID.
			switch (itemSortType) {
				case 0: {
					switch (checkedOption) {
						case 0: {
							// STATE = 0 keeps only unchecked items, so STATE is not needed as a
							// sort key.
							c = db.query(false, "cpc_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", linkArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						case 1: {
							// STATE ASC puts unchecked (0) rows before checked ones. The title
							// remains the second key, so each group stays alphabetical.
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						case 2: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						default: {
							// COLLATE NOCASE sorts titles without regard to case, so "apple" and
							// "Apple" sit together.
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
					}
					break;
				}
				case 1: {
					switch (checkedOption) {
						case 0: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", linkArgs, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
							break;
						}
						case 1: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
							break;
						}
						case 2: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
							break;
						}
						default: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
							break;
						}
					}
					break;
				}
				default: {
					switch (checkedOption) {
						case 0: {
							// Manual order sorts by I_ORDER alone, so rows with equal I_ORDER come
							// back in no defined order.
							c = db.query(false, "cpc_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", linkArgs, null, null, "I_ORDER ASC ", null);
							break;
						}
						case 1: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE ASC, I_ORDER ASC ", null);
							break;
						}
						case 2: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE DESC, I_ORDER ASC ", null);
							break;
						}
						default: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "I_ORDER ASC ", null);
							break;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all active items", e);
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return c;
	}

	public MyList getMyList(Long id) {

		MyList list = null;
		Cursor c = null;

		try {
			// The id is concatenated into the selection. A null id gives "_id = null", which
			// matches no row, so null is returned.
			c = db.query(false, "cpc_my_lists", null, "_id = " + id, null, null, null, null, null);
			// Zero rows and more than one row both return null, so a caller cannot tell a missing
			// row from a duplicate. The early return still passes through finally, which closes
			// the cursor.
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				// The cursor starts before the first row and must be moved onto it before
				// extractMyListFromCursor reads any column.
				c.moveToFirst();
			}
			list = extractMyListFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for mylist id " + id, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return list;
	}

	public MyList getMyList(String mylistLinkId) {

		MyList list = null;
		Cursor c = null;

		try {
			// The link id is passed as a bound argument, so it is never parsed as SQL.
			c = db.query(false, "cpc_my_lists", null, "ML_ID = ?", new String[] { mylistLinkId }, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			list = extractMyListFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for mylist link id " + mylistLinkId, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return list;
	}

	public Category getCategory(String categoryListLinkId) {
		Category category = null;
		Cursor c = null;

		try {
			c = db.query(false, "cpc_category", null, "C_ID = ?", new String[] { categoryListLinkId }, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			category = extractCategoryFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryListLinkId " + categoryListLinkId, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return category;
	}

	public Category getCategory(Long categoryId) {
		Category category = null;
		Cursor c = null;

		try {
			c = db.query(false, "cpc_category", null, "_id = " + categoryId, null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			category = extractCategoryFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryid " + categoryId, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return category;
	}

	public UserList getUserList(String emailId, String mylistsLinkId) {
		UserList uList = null;
		Cursor c = null;

		try {
			c = db.query(false, "cpc_user_list", null, "UL_EMAIL_ID = ? and ML_ID = ?", new String[] { emailId, mylistsLinkId }, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			uList = extractUserListFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for userlist for email id =" + emailId, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return uList;
	}

	public List<MyList> getAllLists() {
		List<MyList> myLists = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllListsCursorInSortedOrder();
			// An empty result or a failed query gives an empty list, never null. A failure partway
			// through returns the rows read so far.
			if (c == null || c.getCount() < 1) {
				return myLists;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					MyList myList = extractMyListFromCursor(c);
					myLists.add(myList);
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return myLists;
	}

	public List<MyList> getAllListsForSync() {
		List<MyList> myLists = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllListsCursorForSync();
			if (c == null || c.getCount() < 1) {
				return myLists;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					MyList myList = extractMyListFromCursor(c);
					myLists.add(myList);
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return myLists;
	}

	public List<Category> getAllCategoriesForSync(long currentDeltaOfClient, String mlId) {
		List<Category> categories = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllCategoriesCursorForSync(currentDeltaOfClient, mlId);
			if (c == null || c.getCount() < 1) {
				return categories;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					Category category = extractCategoryFromCursor(c);
					categories.add(category);
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all categories ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return categories;
	}

	public List<ItemList> getAllItemsForSync(long currentDeltaOfClient, String mlId) {
		List<ItemList> items = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllItemsCursorForSync(currentDeltaOfClient, mlId);
			if (c == null || c.getCount() < 1) {
				return items;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					ItemList item = extractListItemFromCursor(c);
					items.add(item);
				}
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all items ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return items;
	}

	public boolean isListShared(String mlId) {
		boolean isShared = false;
		List<UserList> userLists = getAllUnDeletedUserListsForSync(mlId);
		// More than one undeleted user list means the list is shared. A list with a single
		// user-list row counts as not shared.
		if (userLists != null && userLists.size() > 1) {
			isShared = true;
		}
		return isShared;
	}

	public List<UserList> getAllUnDeletedUserListsForSync(String mlId) {
		List<UserList> userLists = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllUndeletedUserListsCursorForSync(mlId);
			if (c == null || c.getCount() < 1) {
				return userLists;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					UserList userList = extractUserListFromCursor(c);
					userLists.add(userList);
				}
			}
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return userLists;
	}

	public List<UserList> getAllUserListsForSync(long currentDeltaOfClient, String mlId) {
		List<UserList> userLists = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllUserListsCursorForSync(currentDeltaOfClient, mlId);
			if (c == null || c.getCount() < 1) {
				return userLists;
			}
			if (c.getCount() > 0) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					UserList userList = extractUserListFromCursor(c);
					userLists.add(userList);
				}
			}
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return userLists;
	}

	/**
	 * Every named column must be present in the cursor. getColumnIndex returns -1 for a missing
	 * column, and the read then throws. The queries in this class select all columns.
	 */
	private static MyList extractMyListFromCursor(Cursor c) {

		MyList pl = new MyList();

		pl.setId(c.getLong(c.getColumnIndex("_id")));
		pl.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		pl.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
		pl.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));

		pl.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
		pl.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
		pl.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));

		pl.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
		pl.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
		pl.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));

		pl.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
		pl.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
		pl.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));

		pl.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));

		return pl;
	}

	/**
	 * The cursor needs _id, ML_ID and every UL_ column read below. A missing one makes the read
	 * throw.
	 */
	public static UserList extractUserListFromCursor(Cursor c) {
		UserList userList = new UserList();

		userList.setId(c.getLong(c.getColumnIndex("_id")));
		userList.setEmailId(c.getString(c.getColumnIndex("UL_EMAIL_ID")));
		userList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));

		userList.setMaxDelta(c.getLong(c.getColumnIndex("UL_MAX_DELTA")));

		userList.setOrder(c.getInt(c.getColumnIndex("UL_ORDER")));
		userList.setOrderDelta(c.getLong(c.getColumnIndex("UL_ORDER_DELTA")));
		userList.setOrderLmd(c.getLong(c.getColumnIndex("UL_ORDER_LMD")));

		userList.setOwnerStatus(c.getInt(c.getColumnIndex("UL_O_STATUS")));
		userList.setOwnerStatusDelta(c.getLong(c.getColumnIndex("UL_O_STATUS_DELTA")));
		userList.setOwnerStatusLmd(c.getLong(c.getColumnIndex("UL_O_STATUS_LMD")));

		userList.setStatus(c.getInt(c.getColumnIndex("UL_STATUS")));
		userList.setStatusDelta(c.getLong(c.getColumnIndex("UL_STATUS_DELTA")));
		userList.setStatusLmd(c.getLong(c.getColumnIndex("UL_STATUS_LMD")));

		userList.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
		userList.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
		userList.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));

		return userList;
	}

	public ItemList getItem(Long id) {

		ItemList item = null;
		Cursor c = null;

		try {
			c = db.query(false, "cpc_list", null, "_id = " + id, null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			item = extractListItemFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for itemid " + id, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return item;
	}

	public ItemList getItem(String itemListLinkId) {

		ItemList item = null;
		Cursor c = null;

		try {
			c = db.query(false, "cpc_list", null, "I_ID = ?", new String[] { itemListLinkId }, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			item = extractListItemFromCursor(c);
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for itemid " + itemListLinkId, e);
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return item;
	}

	/**
	 * This opens no transaction, so the caller must hold one for both updates to apply together.
	 * The return is the sum across both tables, for example 2 when the list row and this user's
	 * user-list row both exist.
	 */
	private int editMyListsOrderWithoutTransaction(String mlId, int order, long orderDelta) {
		ContentValues editItems = null;

		int numberOfRowsAffected = 0;

		editItems = new ContentValues();
		editItems.put("ML_ORDER", order);
		numberOfRowsAffected += db.update("cpc_my_lists", editItems, "ML_ID = ?", new String[] { mlId });

		// update User Lists table
		String emailId = getUsername();
		long subDelta = GeneralUtility.getCurrentTime();

		editItems = new ContentValues();
		editItems.put("UL_MAX_DELTA", orderDelta);
		editItems.put("UL_ORDER", order);
		editItems.put("UL_ORDER_DELTA", orderDelta);
		editItems.put("UL_ORDER_LMD", subDelta);
		// Only the current user's row for this list is updated. Any other user-list rows for the
		// same ML_ID keep their order.
		numberOfRowsAffected += db.update("cpc_user_list", editItems, "ML_ID = ? and UL_EMAIL_ID = ?", new String[] { mlId, emailId });

		return numberOfRowsAffected;
	}


	/**
	 * Edit Category Title
	 *
	 * @param rowId       - Primary of category to update
	 * @param cTitle      - new category O_TITLE
	 */
	public void editCategory(Long rowId, String cTitle) {

		// The transaction begins before the delta is read, so the read, the row update and the
		// counter bump commit or roll back together.
		db.beginTransaction();

		try {

			// Get Category Details and My List Id for that category, before start updating data
			Category category = getCategory(rowId);
			// getCategory returns null when the row is missing or duplicated, so this line then
			// throws. The catch skips setTransactionSuccessful, and nothing is written.
			String mlId = category.getMyListsLinkId();

			// Increment Client Delta
			long newClientDelta = getCurrentLatestClientDelta(mlId) + 1;
			long subDelta = GeneralUtility.getCurrentTime();

			ContentValues editItems = new ContentValues();

			editItems.put("O_TITLE", cTitle);
			editItems.put("O_TITLE_DELTA", newClientDelta);
			editItems.put("O_TITLE_LMD", subDelta);

			editItems.put("C_MAX_DELTA", newClientDelta);

			int numberOfRowsAffected = db.update("cpc_category", editItems, "_id = " + rowId, null);

			// The list's latest client delta advances only when the update matched a row.
			if (numberOfRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(mlId, newClientDelta);
			}

			// This is reached only when every step above succeeded. Any exception ends the
			// transaction without it, which undoes the update and the delta bump together.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to update category with id =" + rowId, e);
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Updates the order of a category without opening a transaction; the caller manages the
	 * transaction and supplies the delta to record.
	 *
	 * @param rowId    - Primary of category to update
	 * @param order    - new category order value
	 * @param newDelta - delta recorded for the order change
	 */
	private int editCategoryOrderWithoutTransaction(Long rowId, int order, long newDelta) {

		long subDelta = GeneralUtility.getCurrentTime();

		ContentValues editItems = new ContentValues();

		editItems.put("C_ORDER", order);
		editItems.put("C_ORDER_DELTA", newDelta);
		editItems.put("C_ORDER_LMD", subDelta);

		editItems.put("C_MAX_DELTA", newDelta);

		// The list's latest client delta is not advanced here. Like the transaction, that is left
		// to the caller.
		int numberOfRowsAffected = db.update("cpc_category", editItems, "_id = " + rowId, null);

		return numberOfRowsAffected;

	}


	/**
	 * Edit List Item
	 *
	 * @param rowId         - id of the list item
	 * @param title         - new item O_TITLE
	 * @param notes         - new item notes
	 * @param quantity      - new item quantity
	 * @param distance      - new measurement amount
	 * @param distanceUnit  - new measurement unit
	 */
	public void editItem(Long rowId, String title, String notes, float quantity, float distance, String distanceUnit) {

		db.beginTransaction();

		try {

			// Get Item Details and My List Id for that item, before start updating data
			ItemList item = getItem(rowId);
			// As in editCategory, a missing or duplicate item yields null here. The exception is
			// logged and the transaction rolls back.
			String mlId = item.getMyListsLinkId();

			// Increment Client Delta
			long newClientDelta = getCurrentLatestClientDelta(mlId) + 1;

			long subDelta = GeneralUtility.getCurrentTime();

			ContentValues editItems = new ContentValues();

			editItems.put("O_TITLE", title);
			editItems.put("O_TITLE_DELTA", newClientDelta);
			editItems.put("O_TITLE_LMD", subDelta);

			editItems.put("I_NOTES", notes);
			editItems.put("I_NOTES_DELTA", newClientDelta);
			editItems.put("I_NOTES_LMD", subDelta);

			editItems.put("I_QTY", quantity);
			editItems.put("I_QTY_DELTA", newClientDelta);
			editItems.put("I_QTY_LMD", subDelta);

			editItems.put("I_MSR_A", distance);
			editItems.put("I_MSR_A_DELTA", newClientDelta);
			editItems.put("I_MSR_A_LMD", subDelta);

			editItems.put("I_MSR_U", distanceUnit);
			editItems.put("I_MSR_U_DELTA", newClientDelta);
			editItems.put("I_MSR_U_LMD", subDelta);

			editItems.put("I_MAX_DELTA", newClientDelta);

			int numberOfRowsAffected = db.update("cpc_list", editItems, "_id = " + rowId, null);

			if (numberOfRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(mlId, newClientDelta);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to update item with id =" + rowId, e);
		} finally {
			db.endTransaction();
		}

	}

}
