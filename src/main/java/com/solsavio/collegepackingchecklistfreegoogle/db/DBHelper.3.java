package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.IPasteable;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableCategory;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableItem;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every write here follows one pattern: read the list's latest client delta, add one, stamp the
 * changed rows with it, then store it back as the list's latest. The sync queries below return
 * only rows whose max delta is above the last synced value, so skipping the stamp hides a change
 * from sync.
 */
public class DBHelper {

	private Context ctx;
	private SQLiteDatabase db;

	/**
	 * marks all checked active items as deleted, either for the given category,
	 * for the given list, or for all lists when neither is given
	 * @param myListsLinkId 
	 * @param categoryListLinkId
	 */
	public void deleteAllCheckedItems(String myListsLinkId, String categoryListLinkId) {
		// The helper calls named WithoutTransaction join this transaction. They must not start
		// their own, so the row update and the list's delta bump commit or roll back together.
		db.beginTransaction();
		try {
			long newDelta;
			long updateTime;
			ContentValues values;
			// The branches are checked in order, so a category id wins when both ids are given.
			// The list id is used only when the category id is null, and all lists are used only
			// when both are null.
			if (null != categoryListLinkId) {
				/* category id is present, get the list details, update current latest delta */
				Category category = getCategory(categoryListLinkId);

				// For example, if the list's latest delta is 41, the deleted rows get 42 in both
				// I_STATUS_DELTA and I_MAX_DELTA, and a sync after 41 picks them up.
				newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
				updateTime = GeneralUtility.getCurrentTime();

				values = new ContentValues();
				// Only rows with STATE = 1 and I_STATUS = 1 are matched, which are checked, active
				// items. I_STATUS 2 marks them deleted instead of removing the rows, so the
				// deletion can still be synced.
				values.put("I_STATUS", 2);
				values.put("I_STATUS_DELTA", newDelta);
				values.put("I_STATUS_LMD", updateTime);
				values.put("I_MAX_DELTA", newDelta);

				int totalRowsAffected = db.update("cpc_list", values, "C_ID = ? AND " +
																	"STATE = 1 AND I_STATUS = 1",
																	new String[] { String.valueOf(categoryListLinkId) });
				// The list's delta is advanced only when a row actually changed, so a call with
				// nothing to delete uses up no delta.
				if (totalRowsAffected > 0) {
					/* update my lists latest delta field */
					updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
				}
			}
			else if (null != myListsLinkId) {
				/* category id is not present but mylist id is, update all items for all categories in the given list */
				newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				updateTime = GeneralUtility.getCurrentTime();

				values = new ContentValues();
				values.put("I_STATUS", 2);
				values.put("I_STATUS_DELTA", newDelta);
				values.put("I_STATUS_LMD", updateTime);
				values.put("I_MAX_DELTA", newDelta);

				int totalRowsAffected = db.update("cpc_list", values, "ML_ID = ? AND " +
						"STATE = 1 AND I_STATUS = 1",
						new String[] { String.valueOf(myListsLinkId) });
				if (totalRowsAffected > 0) {
					/* update my lists latest delta field */
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
				}
			}
			else if (null == myListsLinkId && null == categoryListLinkId) {
				List<MyList> mylists = getAllLists();
				// Each list keeps its own delta counter, so each one gets its own next value
				// rather than sharing one.
				for (MyList myList : mylists) {
					newDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
					updateTime = GeneralUtility.getCurrentTime();

					values = new ContentValues();
					values.put("I_STATUS", 2);
					values.put("I_STATUS_DELTA", newDelta);
					values.put("I_STATUS_LMD", updateTime);
					values.put("I_MAX_DELTA", newDelta);

					int totalRowsAffected = db.update("cpc_list", values, "ML_ID = ? AND " +
																		"STATE = 1 AND I_STATUS = 1",
																		new String[] { String.valueOf(myList.getMyListsLinkId()) });
					if (totalRowsAffected > 0) {
						/* update my lists latest delta field */
						updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newDelta);
					}
				}
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
		}
		finally {
			db.endTransaction();
		}

		return;
	}

	/**
	 * 
	 * @param updatedItemOrderMap
	 * @return
	 * 
	 * updates the order of all items based on the information in updatedItemOrderMap
	 */
	public boolean updateOrderForAllItems(Map<Integer, Integer> updatedItemOrderMap) {
		db.beginTransaction();
		try {
			Set<Integer> itemIds = updatedItemOrderMap.keySet();
			Long newDelta = null;
			String myListsLinkId = null;
			int totalRowsAffected = 0;
			int itemId, order;
			for (Iterator<Integer> i = itemIds.iterator(); i.hasNext();) {
				itemId = i.next();
				order = updatedItemOrderMap.get(itemId);
				// The delta is computed once, from the first item's list, and every item in the
				// map is stamped with it. This assumes all the items belong to that one list. An
				// empty map changes nothing and still returns true.
				if (null == newDelta) {
					ItemList item = getItem((long)itemId);
					myListsLinkId = item.getMyListsLinkId();
					newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				totalRowsAffected += editItemOrderWithoutTransaction((long)itemId, order, newDelta);
			}
			// newDelta is null only when the map was empty. In that case there is no list to bump.
			if (null != newDelta && null != myListsLinkId && totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
			}
			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while updating order", e);
			return false;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * 
	 * @param updatedCategoryOrderMap
	 * @return
	 * 
	 * updates the order of all categories based on the information in updatedCategoryOrderMap
	 */
	public boolean updateOrderForAllCategories(Map<Integer, Integer> updatedCategoryOrderMap) {
		db.beginTransaction();
		try {
			Set<Integer> categoryIds = updatedCategoryOrderMap.keySet();
			Long newDelta = null;
			String myListsLinkId = null;
			int totalRowsAffected = 0;
			int categoryId, order;
			for (Iterator<Integer> i = categoryIds.iterator(); i.hasNext();) {
				categoryId = i.next();
				order = updatedCategoryOrderMap.get(categoryId);
				// As with items, one delta taken from the first category's list is used for all
				// categories in the map.
				if (null == newDelta) {
					Category category = getCategory((long)categoryId);
					myListsLinkId = category.getMyListsLinkId();
					newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				totalRowsAffected += editCategoryOrderWithoutTransaction((long)categoryId, order, newDelta);
			}
			if (null != newDelta && null != myListsLinkId && totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
			}
			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) {
			Log.e("uc_cat_update", "Exception while updating order", e);
			return false;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * 
	 * @param updatedMyListsOrderMap
	 * @return
	 * 
	 * updates the order of mylists based on the information in updatedMyListsOrderMap
	 */
	public boolean updateOrderForAllMyLists(Map<Integer, Integer> updatedMyListsOrderMap) {
		db.beginTransaction();
		try {
			Set<Integer> myLists = updatedMyListsOrderMap.keySet();
			int myListId, order, totalRowsAffected;
			Long newDelta;
			String myListsLinkId;
			for (Iterator<Integer> i = myLists.iterator(); i.hasNext();) {
				myListId = i.next();
				order = updatedMyListsOrderMap.get(myListId);

				// Unlike items and categories, each list here gets its own delta and its own bump,
				// because each list has its own counter.
				MyList myList = getMyList((long)myListId);
				myListsLinkId = myList.getMyListsLinkId();

				newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				totalRowsAffected = editMyListsOrderWithoutTransaction(myListsLinkId, order, newDelta);

				if (totalRowsAffected > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
				}
			}
			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while updating order", e);
			return false;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets every active item in the category to newState. The rules are the same as for the
	 * whole-list version below.
	 */
	public void updateAllActiveItems(String categoryListLinkId, int newState) {
		/* update all active items in the category to the given state */
		db.beginTransaction();
		try {
			/* get the category details, update current latest delta */
			Category category = getCategory(categoryListLinkId);
			String myListsLinkId = category.getMyListsLinkId();
			long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long updateTime = GeneralUtility.getCurrentTime();

			ContentValues values = new ContentValues();
			values.put("STATE", newState);
			values.put("STATE_DELTA", newDelta);
			values.put("STATE_LMD", updateTime);
			values.put("I_MAX_DELTA", newDelta);

			// STATE != newState leaves rows that are already in the target state untouched. Those
			// rows keep their old delta and are not counted toward the list bump.
			int totalRowsAffected = db.update("cpc_list", values, "C_ID = ? and STATE != " + newState +
																" and I_STATUS = 1",
																new String[] { String.valueOf(categoryListLinkId) });
			if (totalRowsAffected > 0) {
				/* update my lists latest delta field */
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update items with category link id =" + categoryListLinkId, e);
		}
		finally {
			db.endTransaction();
		}

		return;
	}

	/**
	 * Sets every active item in the list to newState, with its own delta and the same
	 * rollback-on-exception behaviour.
	 */
	public void updateAllActiveItemsInList(String myListsLinkId, int newState) {
		/* update all active items in the given list to the given state */
		db.beginTransaction();
		try {
			/* compute the next delta for the list */
			long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long updateTime = GeneralUtility.getCurrentTime();

			ContentValues values = new ContentValues();
			values.put("STATE", newState);
			values.put("STATE_DELTA", newDelta);
			values.put("STATE_LMD", updateTime);
			values.put("I_MAX_DELTA", newDelta);

			int totalRowsAffected = db.update("cpc_list", values, "ML_ID = ? and STATE != " + newState +
																" and I_STATUS = 1",
																new String[] { String.valueOf(myListsLinkId) });
			if (totalRowsAffected > 0) {
				/* update my lists latest delta field */
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update all items with state =" + newState, e);
		}
		finally {
			db.endTransaction();
		}

		return;
	}

	public void checkAllItems(String categoryListLinkId) {
		// State 1 means checked and 0 means unchecked, as in the STATE = 0 unchecked counts below.
		updateAllActiveItems(categoryListLinkId, 1);

		return;
	}

	public void checkAllItemsInList(String myListsLinkId) {
		updateAllActiveItemsInList(myListsLinkId, 1);

		return;
	}

	public void unCheckAllItemsInList(String myListsLinkId) {
		updateAllActiveItemsInList(myListsLinkId, 0);

		return;
	}

	public void unCheckAllItems(String categoryListLinkId) {
		updateAllActiveItems(categoryListLinkId, 0);

		return;
	}

	/**
	 * The counting methods below return 0 on a null cursor or on an exception, so 0 does not tell
	 * an empty result apart from a failed query. The cursor is always closed in finally.
	 */
	public int getNumberOfItems(String categoryListLinkId) {
		Cursor c = null;
		int nCount = 0;

		try {
			c = db.query(false, "cpc_list", null,
						"C_ID = ? and I_STATUS = 1",
						new String[] { String.valueOf(categoryListLinkId) },
						null,
						null,
						null,
						null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for categoryid " + categoryListLinkId, e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return nCount;
	}

	public int getNumberOfItemsInList(String myListsLinkId) {
		Cursor c = null;
		int nCount = 0;

		try {
			c = db.query(false, "cpc_list", null,
						"ML_ID = ? and I_STATUS = 1",
						new String[] { String.valueOf(myListsLinkId) },
						null,
						null,
						null,
						null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for list link id " + myListsLinkId, e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return nCount;
	}

	public int getNumberOfUnCheckedItems(String categoryListLinkId) {
		Cursor c = null;
		int nCount = 0;

		try {
			c = db.query(false, "cpc_list", null,
						"C_ID = ? and STATE = 0 and I_STATUS = 1",
						new String[] { String.valueOf(categoryListLinkId) },
						null,
						null,
						null,
						null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for categoryid " + categoryListLinkId, e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return nCount;
	}

	public int getNumberOfUnCheckedItemsInMyList(String myListLinkId) {
		Cursor c = null;
		int nCount = 0;

		try {
			c = db.query(false, "cpc_list", null,
						"ML_ID = ? and STATE = 0 and I_STATUS = 1",
						new String[] { String.valueOf(myListLinkId) },
						null,
						null,
						null,
						null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for my list link id " + myListLinkId, e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return nCount;
	}

	public IPasteable getPasteable() {
		Cursor c = null;
		try {
			// The table holds at most one pending copy or move. Zero rows, more than one row, or
			// an unknown type all give null.
			c = db.query(false, "cpc_copmov", null, null, null, null, null, null, null);
			if (null == c) {
				return null;
			}
			if (c.getCount() < 1) {
				return null;
			}
			else if (c.getCount() > 1) {
				return null; /* there should only be one row if any */
			}
			// All column values are read into locals and then into the pasteable before finally
			// closes the cursor. The returned object keeps no reference to the cursor.
			c.moveToFirst();
			IPasteable pasteable;
			int pasteableType = c.getInt(c.getColumnIndex("CM_TY"));
			long pasteableId = c.getLong(c.getColumnIndex("CM_TY_ID"));
			String pasteableName = c.getString(c.getColumnIndex("CM_TY_NAME"));
			int copyOrMove = c.getInt(c.getColumnIndex("CM_CP_MV"));
			/* 1 = list, 2 = category, 3 = item */
			switch (pasteableType) {
				case 1:
					pasteable = new PasteableList();
					break;
				case 2:
					pasteable = new PasteableCategory();
					break;
				case 3:
					pasteable = new PasteableItem();
					break;
				default:
					return null;
			}
			pasteable.setCopyOrMove(copyOrMove);
			pasteable.setId(pasteableId);
			pasteable.setName(pasteableName);
			pasteable.setContext(ctx);
			return pasteable;
		}
		catch (Exception e) {
			Log.e("uc_cop_mov", "Unable to query for copy move items", e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Counts only lists with O_STATUS = 1 and ML_PERMIT = 1, the same filter the sorted list
	 * cursor uses.
	 */
	public int getTotalNumberOfLists() {
		Cursor c = null;
		int nCount = 0;
		try {
			c = db.query(false, "cpc_my_lists", null,
					"O_STATUS = 1 and ML_PERMIT = 1",
					null,
					null,
					null,
					null,
					null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for total number of lists", e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return nCount;
	}

	public int getTotalNumberOfItemsInList(String myListsLinkId) {
		Cursor c = null;
		int nCount = 0;
		try {
			c = db.query(false, "cpc_list", null,
					"ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for total number of items", e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return nCount;
	}

	public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId) {
		Cursor c = null;
		int nCount = 0;
		try {
			c = db.query(false, "cpc_list", null,
					"STATE = 0 and ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
			if (null == c) {
				return nCount;
			}
			else {
				nCount = c.getCount();
			}
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for total number of unchecked items ", e);
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return nCount;
	}

	/**
	 * The caller owns the returned cursor and must close it. On an exception the cursor is closed
	 * here and null is returned instead.
	 */
	public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
			int sortType = getCategorySortType();
			/* 0 = title ascending, 1 = title descending, otherwise custom order */
			switch (sortType) {
				case 0:
					c = db.query(false, "cpc_category", 
							null,
							"ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) },
							null,
							null,
							"O_TITLE COLLATE NOCASE ASC ",
							null);
					break;
				case 1:
					c = db.query(false, "cpc_category", 
							null,
							"ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) },
							null,
							null,
							"O_TITLE COLLATE NOCASE DESC ",
							null);
					break;
				default:
					c = db.query(false, "cpc_category", 
							null,
							"ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) },
							null,
							null,
							"C_ORDER ASC ",
							null);
					break;
			}
		}
		catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all active categories ", e);
			errorFlag = -1;
		}
		finally {
			// The cursor is closed only on the error path. On success it must stay open for the
			// caller.
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * This follows the same ownership and fallback rules as the category cursor above, ordering by
	 * ML_ORDER when the sort type is neither 0 nor 1.
	 */
	public Cursor getAllListsCursorInSortedOrder() {
		Cursor c = null;
		int errorFlag = 0;
		try {
			int sortType = getMyListsSortType();
			/* 0 = title ascending, 1 = title descending, otherwise custom order */
			switch (sortType) {
				case 0:
					c = db.query(false, "cpc_my_lists", 
							null,
							"O_STATUS = 1 and ML_PERMIT = 1",
							null,
							null,
							null,
							"O_TITLE COLLATE NOCASE ASC ",
							null);
					break;
				case 1:
					c = db.query(false, "cpc_my_lists", 
							null,
							"O_STATUS = 1 and ML_PERMIT = 1",
							null,
							null,
							null,
							"O_TITLE COLLATE NOCASE DESC ",
							null);
					break;
				default:
					c = db.query(false, "cpc_my_lists",
							null,
							"O_STATUS = 1 and ML_PERMIT = 1",
							null,
							null,
							null,
							"ML_ORDER ASC ",
							null);
					break;
			}
		}
		catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all active my lists ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Nothing is filtered here, so the result includes lists with any O_STATUS or ML_PERMIT value.
	 * The caller must close the cursor.
	 */
	public Cursor getAllListsCursorForSync() {
		Cursor c = null;
		int errorFlag = 0;
		try {
			c = db.query(false, "cpc_my_lists",
					null,
					null, /* get all my lists */
					null,
					null,
					null,
					null,
					null);
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	public Cursor getAllCategoriesCursorForSync(long lastSyncDelta, String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
			// The comparison is strict. For example, with lastSyncDelta 41, rows stamped 41 were
			// already covered by the previous sync and only 42 and above are returned. The long is
			// joined into the SQL as digits, while the list id is bound as an argument.
			c = db.query(false, "cpc_category", 
					null,
					"ML_ID = ? and C_MAX_DELTA > " + lastSyncDelta,
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
		}
		catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all categories ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Item rows qualify through I_MAX_DELTA, which every write above sets to the new delta.
	 * Deleted items (I_STATUS 2) are therefore included.
	 */
	public Cursor getAllItemsCursorForSync(long lastSyncDelta, String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
			c = db.query(false, "cpc_list",
					null,
					"ML_ID = ? and I_MAX_DELTA > " + lastSyncDelta,
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
		}
		catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all items ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * This uses the same strict delta rule as categories and items, applied to UL_MAX_DELTA.
	 */
	public Cursor getAllUserListsCursorForSync(long lastSyncDelta, String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
			c = db.query(false, "cpc_user_list", 
					null,
					"ML_ID = ? and UL_MAX_DELTA > " + lastSyncDelta,
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
		}
		catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * No delta filter is applied: every user list with UL_STATUS = 1 in the given list is
	 * returned, whatever was synced before.
	 */
	public Cursor getAllUndeletedUserListsCursorForSync(String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
			c = db.query(false, "cpc_user_list", 
					null,
					"ML_ID = ? and UL_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) },
					null,
					null,
					null,
					null);
		}
		catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
			errorFlag = -1;
		}
		finally {
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}
}
