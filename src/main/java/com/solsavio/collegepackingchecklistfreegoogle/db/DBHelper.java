package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.FileRow;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private static DBHelper dbHelper;

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
    private Context ctx;

	private DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context, "j_cpc_checklist", null, 5);
		establishDb();
        this.ctx = context;
	}

	/**
	 * Only the first context is kept. Later calls reuse the existing instance until cleanup clears
	 * it.
	 */
	public static DBHelper getDBHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	/**
	 * The copy/move table is cleared before close because clearing needs the open database.
	 * Setting the field to null makes the next getDBHelper reopen the database.
	 */
	public static void cleanup() {
		if (dbHelper != null) {
			dbHelper.clearCopyMoveTable();
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Failures are logged and swallowed, so cleanup still closes the database.
	 */
	public void clearCopyMoveTable() {
		try {
			clearCopyMoveTableWithException();
		} catch (Exception e) {
			Log.e("uc_cop_mov",
					"Exception while trying to delete entries in copy move table",
					e);
		}
	}

	public void clearCopyMoveTableWithException() {
		// A null where clause removes every row in the table.
		db.delete("cpc_copmov", null, null);
	}

	private void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * This does nothing when a database is already open.
	 */
	public void establishDb() {
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	public boolean pasteListIntoList(Long fromListId, Long toListId,
			int copyOrMove) {
		// An early return or an exception reaches endTransaction without setTransactionSuccessful,
		// so every write in this method is rolled back.
		db.beginTransaction();
		try {
			MyList fromList = getMyList(fromListId);
			if (fromList == null) {
				return false;
			}
			MyList toList = getMyList(toListId);
			if (toList == null) {
				return false;
			}
			String fromMyListsLinkId = fromList.getMyListsLinkId();
			String toMyListsLinkId = toList.getMyListsLinkId();

			long clientDelta = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
            List<FileRow> allCategoriesAndItems = getAllCategoriesAndItems(fromMyListsLinkId);
            String categoryLinkId = null;
            // Item rows go under the most recent category row seen before them. Items that come
            // before any category row get a null category link id.
            for (FileRow fileRow : allCategoriesAndItems) {
                String category = fileRow.getCategory();
                if (category != null) {
                    categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, category, clientDelta);
                }
                String item = fileRow.getItem();
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, categoryLinkId, toMyListsLinkId,
                            fileRow.getNotes(), fileRow.getQuantity(), fileRow.getMeasurementAmount(),
                            fileRow.getMeasurementUnit(), clientDelta);
                }
            }
			// 2 = move: the source list is deleted after copying
			if (copyOrMove == 2) {
				long fromClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				deleteListWithoutTransaction(fromMyListsLinkId, fromClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(
						fromMyListsLinkId, fromClientDelta);
			}
			// The pending copy/move entries are cleared inside the same transaction, so a rollback
			// keeps them.
			clearCopyMoveTableWithException();
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId,
					clientDelta);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	public boolean pasteCategoryIntoCategory(Long fromCategoryId,
			Long toCategoryId, int copyOrMove) {
		db.beginTransaction();
		try {
			Category fromCategory = getCategory(fromCategoryId);
			if (fromCategory == null) {
				return false;
			}
			Category toCategory = getCategory(toCategoryId);
			if (toCategory == null) {
				return false;
			}
			String fromCategoryLinkId = fromCategory.getListLinkId();
			String fromListId = fromCategory.getMyListsLinkId();

			String toCategoryLinkId = toCategory.getListLinkId();
			String toListId = toCategory.getMyListsLinkId();

			long toClientDelta = getCurrentLatestClientDelta(toListId) + 1;

			List<ItemList> allItems = getAllItems(fromCategoryLinkId);
			if (allItems == null) {
				return false;
			}
			for (ItemList item : allItems) {
				String title = item.getTitle();
				if (title != null) {
					addNewItemWithExceptionWithoutTransaction(title,
							toCategoryLinkId, toListId, item.getNotes(),
                            item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), toClientDelta);
				}
			}
			// The target counter is stored before the move step reads counters. If source and
			// target share a list, the delete gets the next value. For example, latest 7 gives 8
			// for the pasted items and 9 for the delete.
			updateCurrentLatestClientDeltaWithoutTransaction(toListId,
					toClientDelta);

			if (copyOrMove == 2) {
				long fromClientDelta = getCurrentLatestClientDelta(fromListId) + 1;
				deleteCategoryWithoutTransaction(fromCategoryLinkId,
						fromClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(fromListId,
						fromClientDelta);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	public boolean pasteItemIntoCategory(Long fromItemId, Long toCategoryId,
			int copyOrMove) {
		db.beginTransaction();
		try {
			ItemList fromItem = getItem(fromItemId);
			if (fromItem == null) {
				return false;
			}
			Category toCategory = getCategory(toCategoryId);
			if (toCategory == null) {
				return false;
			}
			String toCategoryLinkId = toCategory.getListLinkId();
			String toListId = toCategory.getMyListsLinkId();

			long toClientDelta = getCurrentLatestClientDelta(toListId) + 1;

			String title = fromItem.getTitle();
			if (title != null) {
				addNewItemWithExceptionWithoutTransaction(title,
						toCategoryLinkId, toListId, fromItem.getNotes(),
                        fromItem.getQuantity(), fromItem.getMeasurementAmount(),
                        fromItem.getMeasurementUnit(), toClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(toListId,
					toClientDelta);

			// The item's own list link id is used here, because the source list can differ from
			// the target category's list.
			if (copyOrMove == 2) {
				String fromListId = fromItem.getMyListsLinkId();
				long fromClientDelta = getCurrentLatestClientDelta(fromListId) + 1;
				deleteItemWithoutTransaction(fromItem.getId(), fromClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(fromListId,
						fromClientDelta);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId,
			int copyOrMove) {
		db.beginTransaction();
		try {
			MyList toList = getMyList(toListId);
			if (toList == null) {
				return false;
			}
			String toMyListsLinkId = toList.getMyListsLinkId();

			Category fromCategory = getCategory(fromCategoryId);
			if (fromCategory == null) {
				return false;
			}
			String title = fromCategory.getTitle();
			String fromCategoryLinkId = fromCategory.getListLinkId();

			long toClientDelta = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			String toCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(
					toMyListsLinkId, title, toClientDelta);

			// The new category is already inserted at this point. Returning false here relies on
			// the rollback in finally to remove it.
			List<ItemList> allItems = getAllItems(fromCategoryLinkId);
			if (allItems == null) {
				return false;
			}
			for (ItemList item : allItems) {
				String itemTitle = item.getTitle();
				if (itemTitle != null) {
					addNewItemWithExceptionWithoutTransaction(itemTitle,
							toCategoryLinkId, toMyListsLinkId, item.getNotes(),
                            item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), toClientDelta);
				}
			}
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId,
					toClientDelta);

			if (copyOrMove == 2) {
				String fromMyListsLinkId = fromCategory.getMyListsLinkId();
				long fromClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				deleteCategoryWithoutTransaction(fromCategoryLinkId,
						fromClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(fromCategory
						.getMyListsLinkId(), fromClientDelta);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	public void deleteCategory(Long id, String categoryLinkId) {
		db.beginTransaction();
		try {
			// The row is found by link id; id is used only in the log message. A missing category
			// throws on getMyListsLinkId, which is caught, so nothing is written.
			Category category = getCategory(categoryLinkId);
			long clientDelta = getCurrentLatestClientDelta(category
					.getMyListsLinkId()) + 1;
			deleteCategoryWithoutTransaction(categoryLinkId, clientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(category
					.getMyListsLinkId(), clientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log
					.e(
							"uc_item_update",
							"Exception while trying to delete category and items under it for category id = "
									+ id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * This returns null only when the query gives no cursor; callers treat null as failure. After
	 * an exception, the list built so far is returned, which may be empty or partial.
	 */
	public List<ItemList> getAllItems(String categoryLinkId) {
		List<ItemList> listItems = null;
		Cursor cursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
		try {
		if (cursor == null) {
			return null;
		}
			listItems = new ArrayList<ItemList>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					listItems.add(extractListItemFromCursor(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_item_query",
					"Exception while trying to query items for category link id = "
							+ categoryLinkId, e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listItems;
	}

	public void deleteListWithListName(String listName) {
		db.beginTransaction();
		try {
			String myListsLinkId = getMyListsLinkId(listName);
			if (myListsLinkId != null) {
				long totalClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int totalRowsAffected = deleteListWithoutTransaction(
						myListsLinkId, totalClientDelta);
				// The counter only advances when a row actually changed, so deleting a list that
				// is already removed stores no new delta.
				if (totalRowsAffected > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							myListsLinkId, totalClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log
					.e(
							"uc_item_update",
							"Exception while trying to delete category, items and lists for list name = "
									+ listName, e);
		} finally {
			db.endTransaction();
		}
	}

	public int deleteItemWithoutTransaction(Long id, long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues itemValues = new ContentValues();
		// Status 2 marks the row as removed instead of deleting it. The "I_STATUS = 1" filter
		// leaves rows that are already removed untouched, so a repeat call returns 0.
		itemValues.put("I_STATUS", Integer.valueOf(2));
		itemValues.put("I_STATUS_DELTA", Long.valueOf(clientDelta));
		itemValues.put("I_STATUS_LMD", Long.valueOf(now));
		itemValues.put("I_MAX_DELTA", Long.valueOf(clientDelta));

		return db.update("cpc_list", itemValues,
				"_id = " + id + " and I_STATUS = 1", null);

	}

	/**
	 * IDs are collected fully before any delete runs, so the cursor never iterates over rows that
	 * the purge removes. String.valueOf turns a null username into the text "null".
	 */
	public int purgeNotSharedLists() {
		int totalRowsAffected = 0;
		String emailId = getUsername();
		Cursor cursor = null;
		List<String> accessDeleteLinkId = new ArrayList<String>();
		db.beginTransaction();
		try {
			cursor = db.query(false, "cpc_user_list", null,
					"UL_EMAIL_ID = ? and UL_STATUS = 2",
					new String[] { String.valueOf(emailId) }, null, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				boolean moreToRead = cursor.moveToFirst();
				while (moreToRead) {
					accessDeleteLinkId.add(cursor.getString(cursor
							.getColumnIndex("ML_ID")));
					moreToRead = cursor.moveToNext();
				}
			}
			for (String myListsLinkId : accessDeleteLinkId) {
				totalRowsAffected += purgeMyListsWithoutTransaction(myListsLinkId);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query",
					"Unable to query for user lists for which access is removed ",
					e);
		} finally {
			db.endTransaction();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return totalRowsAffected;
	}

	/**
	 * This is a hard delete across all four tables, with no delta recorded. The return value is
	 * the sum of rows removed from each table.
	 */
	public int purgeMyListsWithoutTransaction(String myListsLinkId) {
		int totalRowsAffected = 0;
		totalRowsAffected += db.delete("cpc_list",
				"ML_ID = '" + myListsLinkId + "'", null);

		totalRowsAffected += db.delete("cpc_category",
				"ML_ID = '" + myListsLinkId + "'", null);

		totalRowsAffected += db.delete("cpc_my_lists",
				"ML_ID = '" + myListsLinkId + "'", null);

		totalRowsAffected += db.delete("cpc_user_list",
				"ML_ID = '" + myListsLinkId + "'", null);
		return totalRowsAffected;
	}

	public int deleteUserShareWithoutTransaction(String emailId,
			String myListsLinkId, long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues userValues = new ContentValues();
		// The share row is marked removed, not deleted. purgeNotSharedLists later selects rows
		// with this status.
		userValues.put("UL_STATUS", Integer.valueOf(2));
		userValues.put("UL_STATUS_DELTA", Long.valueOf(clientDelta));
		userValues.put("UL_STATUS_LMD", Long.valueOf(now));
		userValues.put("UL_MAX_DELTA", Long.valueOf(clientDelta));

		return db.update("cpc_user_list", userValues,
				"UL_EMAIL_ID = ? and ML_ID = ?",
				new String[] { String.valueOf(emailId),
						String.valueOf(myListsLinkId) });

	}

	/**
	 * Only the permit flag changes here. No delta or modification time is recorded.
	 */
	public int deletePermitStatusInMyListsWithoutTransaction(
			String myListsLinkId) {
		ContentValues values = new ContentValues();
		values.put("ML_PERMIT", Integer.valueOf(2));
		return db.update("cpc_my_lists", values,
				"ML_ID = '" + myListsLinkId + "'",
				null);
	}

	/**
	 * Items are marked first, then the category row. The returned count is the sum of both. Rows
	 * already at status 2 are not counted again.
	 */
	public int deleteCategoryWithoutTransaction(String categoryLinkId,
			long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		int totalDeletedRows = 0;
		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", Integer.valueOf(2));
		itemValues.put("I_STATUS_DELTA", Long.valueOf(clientDelta));
		itemValues.put("I_STATUS_LMD", Long.valueOf(now));
		itemValues.put("I_MAX_DELTA", Long.valueOf(clientDelta));

		totalDeletedRows += db.update("cpc_list",
				itemValues, "C_ID = '" + categoryLinkId
						+ "' and I_STATUS = 1", null);

		ContentValues categoryValues = new ContentValues();
		categoryValues.put("O_STATUS", Integer.valueOf(2));
		categoryValues.put("O_STATUS_DELTA", Long.valueOf(clientDelta));
		categoryValues.put("O_STATUS_LMD", Long.valueOf(now));
		categoryValues.put("C_MAX_DELTA", Long.valueOf(clientDelta));

		return totalDeletedRows
				+ db.update("cpc_category", categoryValues,
						"C_ID = '" + categoryLinkId
								+ "' and O_STATUS = 1", null);
	}

	/**
	 * This marks items, categories and the list row itself with the same delta and time. The
	 * result is the total number of rows that changed.
	 */
	public int deleteListWithoutTransaction(String myListsLinkId,
			long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		int totalDeletedRows = 0;
		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", Integer.valueOf(2));
		itemValues.put("I_STATUS_DELTA", Long.valueOf(clientDelta));
		itemValues.put("I_STATUS_LMD", Long.valueOf(now));
		itemValues.put("I_MAX_DELTA", Long.valueOf(clientDelta));

		totalDeletedRows += db.update("cpc_list",
				itemValues, "ML_ID = '" + myListsLinkId
						+ "' and I_STATUS = 1", null);

		ContentValues categoryValues = new ContentValues();
		categoryValues.put("O_STATUS", Integer.valueOf(2));
		categoryValues.put("O_STATUS_DELTA", Long.valueOf(clientDelta));
		categoryValues.put("O_STATUS_LMD", Long.valueOf(now));
		categoryValues.put("C_MAX_DELTA", Long.valueOf(clientDelta));

		totalDeletedRows += db.update("cpc_category",
				categoryValues, "ML_ID = '" + myListsLinkId
						+ "' and O_STATUS = 1", null);

		ContentValues myListsValues = new ContentValues();
		myListsValues.put("O_STATUS", Integer.valueOf(2));
		myListsValues.put("O_STATUS_DELTA", Long.valueOf(clientDelta));
		myListsValues.put("O_STATUS_LMD", Long.valueOf(now));
		myListsValues.put("ML_MAX_DELTA", Long.valueOf(clientDelta));

		return totalDeletedRows
				+ db.update("cpc_my_lists", myListsValues,
						"ML_ID = '" + myListsLinkId
								+ "' and O_STATUS = 1", null);
	}

	public void deleteList(long id) {
		db.beginTransaction();
		try {
			String myListsLinkId = null;
			MyList myList = getMyList(Long.valueOf(id));
			if (myList != null) {
				myListsLinkId = myList.getMyListsLinkId();
			}
			if (myListsLinkId != null) {
				long totalClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int totalRowsAffected = deleteListWithoutTransaction(
						myListsLinkId, totalClientDelta);
				if (totalRowsAffected > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							myListsLinkId, totalClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log
					.e(
							"uc_item_update",
							"Exception while trying to delete category, items and lists for list  = "
									+ id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Order 1 is the top. This returns the list's new order, or -1 when it is already first, has
	 * no predecessor, or the update fails. A missing list throws, which is caught and gives -1.
	 */
	public int moveUpMyList(Long myListId) {
		db.beginTransaction();
		try {
			MyList myList = getMyList(myListId);
			int currentOrder = myList.getOrder();
			if (currentOrder <= 1) {
				return -1;
			}
			MyList previousMyList = getPreviousMyList(currentOrder);
			if (previousMyList == null) {
				return -1;
			}
			// swap the order of this list with the one before it
			long myListClientDelta = getCurrentLatestClientDelta(myList
					.getMyListsLinkId()) + 1;
			int totalRowsAffected = editMyListsOrderWithoutTransaction(myList
					.getMyListsLinkId(), previousMyList.getOrder(),
					myListClientDelta);
			if (totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myList
						.getMyListsLinkId(), myListClientDelta);
			}
			long previousMyListClientDelta = getCurrentLatestClientDelta(previousMyList
					.getMyListsLinkId()) + 1;
			totalRowsAffected = editMyListsOrderWithoutTransaction(previousMyList
					.getMyListsLinkId(), currentOrder, previousMyListClientDelta);
			if (totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(previousMyList
						.getMyListsLinkId(), previousMyListClientDelta);
			}
			db.setTransactionSuccessful();
			return previousMyList.getOrder();
		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Exception while trying to update order of MY LIST with id = "
							+ myListId, e);
		} finally {
			db.endTransaction();
		}
		return -1;
	}
}
