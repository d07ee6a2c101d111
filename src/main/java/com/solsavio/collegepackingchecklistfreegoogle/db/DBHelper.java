/*
 * Stores checklist lists, categories, items, sharing rows and settings in one SQLite database, and
 * records per-field change counters so the data can be synced with a server. A lazily created
 * singleton holds the writable handle. A typical edit opens a transaction and reads the list's
 * ML_CURR_LATEST_CLIENT_DELTA plus one. It stamps that value on each changed field's delta, on the
 * field's time and on the row's max delta, then saves it back as the counter. The
 * ...WithoutTransaction helpers do the same writes inside a transaction the caller already holds.
 * Deleting a row sets a status column to 2. getSyncableContent builds the outgoing JSON,
 * applyCloudSyncChanges merges the reply, and the nested DBOpenHelper creates, upgrades and seeds
 * the schema.
 */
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
import com.solsavio.collegepackingchecklistfreegoogle.model.IPasteable;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableCategory;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableItem;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.dto.CategoryDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ItemDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ListDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.SyncDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.UserListDto;
import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.constants.Constants;
import java.util.Calendar;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import java.io.FileReader;
import java.util.Date;
import android.os.Environment;
import com.solsavio.collegepackingchecklistfreegoogle.utility.CsvReader;
import java.io.IOException;
import java.io.Reader;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/*
 * This is a helper class which will be used to access the database to perform various operations. 
 */
public class DBHelper {

	/**
	 * The one shared instance. getDBHelper creates it on first use, and cleanup() sets it back to
	 * null so the next getDBHelper call builds a new one and opens the database again.
	 */
	private static DBHelper dbHelper;

	/**
	 * Owns schema creation and upgrade, and also supplies list creation, CSV import and the
	 * username lookup, each run against the handle passed to it.
	 */
	private final DBOpenHelper dbOpenHelper;
	/**
	 * Writable handle that every query and update here goes through. It is null between close()
	 * and the next establishDb call.
	 */
	private SQLiteDatabase db;
    /**
     * Context from the first getDBHelper call. getPasteable hands it to every pasteable object it
     * builds.
     */
    private Context ctx;

	private DBHelper(Context context) {
		// Version 5 is the current schema. Asking for a writable database below makes
		// SQLiteOpenHelper run onCreate for a new file, or onUpgrade when the file holds an older
		// version.
		dbOpenHelper = new DBOpenHelper(context, "j_cpc_checklist", null, 5);
		establishDb();
        this.ctx = context;
	}

	/**
	 * Returns the singleton, building it from this context on the first call only. Contexts passed
	 * on later calls are ignored until cleanup() resets the field.
	 */
	public static DBHelper getDBHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Tears the singleton down. It empties the copy/move clipboard table so a pending copy or move
	 * does not survive, closes the handle and drops the instance.
	 */
	public static void cleanup() {
		if (dbHelper != null) {
			dbHelper.clearCopyMoveTable();
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Best-effort variant: any failure is logged and swallowed, so cleanup() still closes the
	 * database.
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

	/**
	 * Throwing variant for use inside the paste and copy/move transactions, where a failure must
	 * abort and roll back the surrounding work.
	 */
	public void clearCopyMoveTableWithException() {
		// A null where clause deletes every row. The paste flow treats the table as holding at
		// most one pending copy or move.
		db.delete("cpc_copmov", null, null);
	}

	private void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Opens the handle again if close() has cleared it. That call to getWritableDatabase may
	 * itself create or upgrade the schema.
	 */
	public void establishDb() {
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Copies every active category and item of one list into another list. With copyOrMove 2 it
	 * then soft-deletes the source list. Returns false, and rolls back, when either list id is
	 * unknown or any step throws.
	 */
	public boolean pasteListIntoList(Long fromListId, Long toListId,
			int copyOrMove) {
		db.beginTransaction();
		try {
			MyList fromList = getMyList(fromListId);
			if (fromList == null) {
				// Returning before setTransactionSuccessful makes endTransaction in the finally
				// block roll back. Nothing has been written at this point anyway.
				return false;
			}
			MyList toList = getMyList(toListId);
			if (toList == null) {
				return false;
			}
			String fromMyListsLinkId = fromList.getMyListsLinkId();
			String toMyListsLinkId = toList.getMyListsLinkId();

			// One delta covers the whole paste. Every new category and item in the target is
			// stamped with it, and it becomes the target's counter at the end. Example: target
			// counter 12 means all copies carry delta 13 and the counter is saved as 13.
			long clientDelta = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
            // Rows arrive in display order. Each category row carries only its title, and the item
            // rows after it belong to it until the next category row.
            List<FileRow> allCategoriesAndItems = getAllCategoriesAndItems(fromMyListsLinkId);
            String categoryLinkId = null;
            for (FileRow fileRow : allCategoriesAndItems) {
                String category = fileRow.getCategory();
                if (category != null) {
                    // Keeps the new category's link id so the item rows that follow attach to the
                    // copy rather than to the source category.
                    categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, category, clientDelta);
                }
                String item = fileRow.getItem();
                // Category rows carry no item title, so this check lets only item rows create
                // items.
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, categoryLinkId, toMyListsLinkId,
                            fileRow.getNotes(), fileRow.getQuantity(), fileRow.getMeasurementAmount(),
                            fileRow.getMeasurementUnit(), clientDelta);
                }
            }
			// 2 = move: the source list is deleted after copying
			if (copyOrMove == 2) {
				// Only runs for a move. The source list takes its own next delta because each list
				// keeps a separate counter and syncs as its own unit.
				long fromClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				deleteListWithoutTransaction(fromMyListsLinkId, fromClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(
						fromMyListsLinkId, fromClientDelta);
			}
			// A successful paste consumes the clipboard entry, so it cannot be pasted twice.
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

	/**
	 * Appends the active items of one category to the end of another category, which may be in a
	 * different list. With copyOrMove 2 it then soft-deletes the source category and its items.
	 * New items use the target list's next delta, and a move uses the source list's own next
	 * delta.
	 */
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
			// For a Category, getListLinkId holds the C_ID column, the key that items use to point
			// at their category.
			String fromCategoryLinkId = fromCategory.getListLinkId();
			String fromListId = fromCategory.getMyListsLinkId();

			String toCategoryLinkId = toCategory.getListLinkId();
			String toListId = toCategory.getMyListsLinkId();

			long toClientDelta = getCurrentLatestClientDelta(toListId) + 1;

			// getAllItems reads with checked behavior 3, which takes every active item whatever
			// its STATE. A null result means the query could not be run, and the paste is
			// abandoned and rolled back.
			List<ItemList> allItems = getAllItems(fromCategoryLinkId);
			if (allItems == null) {
				return false;
			}
			for (ItemList item : allItems) {
				String title = item.getTitle();
				if (title != null) {
					// Each copy goes after the current last item of the target category, so the
					// source order is kept. Notes, quantity and measurement come across too, but
					// the checked STATE does not: new items start unchecked.
					addNewItemWithExceptionWithoutTransaction(title,
							toCategoryLinkId, toListId, item.getNotes(),
                            item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), toClientDelta);
				}
			}
			updateCurrentLatestClientDeltaWithoutTransaction(toListId,
					toClientDelta);

			// Same-list example: the target counter 7 is saved as 8 above. This read then returns
			// 8, so the source side uses 9 and the counter keeps rising.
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

	/**
	 * Copies one item to the end of a category, which may be in another list. With copyOrMove 2 it
	 * then soft-deletes the original. Returns false when the item or the category no longer
	 * exists.
	 */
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

			// The target list's next delta stamps the new item and becomes that list's counter.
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

			// Move: the original item is marked deleted under its own list's next delta. Within
			// one list this comes out one above the delta just used for the copy.
			if (copyOrMove == 2) {
				String fromListId = fromItem.getMyListsLinkId();
				long fromClientDelta = getCurrentLatestClientDelta(fromListId) + 1;
				// The update only matches a row still at I_STATUS 1, so an item already deleted is
				// left as it is.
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

	/**
	 * Creates a category with the source title at the end of the target list and copies the
	 * source's active items into it. With copyOrMove 2 it then soft-deletes the source category.
	 * The new category and its items share one delta.
	 */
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
			// The new category takes the list's highest C_ORDER plus one, counting deleted
			// categories as well.
			String toCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(
					toMyListsLinkId, title, toClientDelta);

			// A null item list means the query failed. Returning false rolls back the category
			// created just above.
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

	/**
	 * Soft-deletes a category and its active items, stamping them with the owning list's next
	 * delta. The row is found by categoryLinkId; id only appears in the log message. An unknown
	 * link id makes category null, and the exception is logged and rolled back.
	 */
	public void deleteCategory(Long id, String categoryLinkId) {
		db.beginTransaction();
		try {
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
	 * Returns the category's active items as objects in the stored item sort, with checked and
	 * unchecked items mixed. The list is empty when there are none. Null is returned only when the
	 * cursor could not be built.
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
				// The cursor is walked from first to isAfterLast; each row is mapped by
				// extractListItemFromCursor.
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

	/**
	 * Soft-deletes the one visible list whose title matches exactly. If no title matches, or
	 * several do, getMyListsLinkId returns null and nothing changes, though the empty transaction
	 * still commits.
	 */
	public void deleteListWithListName(String listName) {
		db.beginTransaction();
		try {
			String myListsLinkId = getMyListsLinkId(listName);
			if (myListsLinkId != null) {
				long totalClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int totalRowsAffected = deleteListWithoutTransaction(
						myListsLinkId, totalClientDelta);
				// The counter only advances when a row was actually marked. Deleting an already
				// deleted list leaves ML_CURR_LATEST_CLIENT_DELTA unchanged.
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

	/**
	 * Marks one active item as deleted (I_STATUS 2) and stamps the status delta, the status time
	 * and the row's max delta, so the next sync sends the deletion. Returns the number of rows
	 * changed: 0 if the item was already deleted or does not exist. The caller owns both the
	 * transaction and the counter update.
	 */
	public int deleteItemWithoutTransaction(Long id, long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", Integer.valueOf(2));
		itemValues.put("I_STATUS_DELTA", Long.valueOf(clientDelta));
		itemValues.put("I_STATUS_LMD", Long.valueOf(now));
		itemValues.put("I_MAX_DELTA", Long.valueOf(clientDelta));

		return db.update("cpc_list", itemValues,
				"_id = " + id + " and I_STATUS = 1", null);

	}

	/**
	 * Physically removes every list whose share row for the current user has UL_STATUS 2, along
	 * with that list's items, categories and share rows. Returns the total number of rows deleted
	 * across the four tables.
	 */
	public int purgeNotSharedLists() {
		int totalRowsAffected = 0;
		String emailId = getUsername();
		Cursor cursor = null;
		// The list ids are collected before any delete, so the user-list rows being removed are
		// not the ones the cursor is still reading.
		List<String> accessDeleteLinkId = new ArrayList<String>();
		db.beginTransaction();
		try {
			// String.valueOf turns a null username into the text "null", so the query then matches
			// only rows holding that literal text.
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
	 * Hard-deletes every row tied to the list id in the item, category, list and share tables, so
	 * none of them can appear in a later sync payload. Returns the sum of rows removed. The caller
	 * supplies the transaction.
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

	/**
	 * Marks one member's share row for a list as deleted (UL_STATUS 2) and stamps it with the
	 * given delta, so the removal is synced. Returns the number of rows matched. Both values are
	 * bound as arguments.
	 */
	public int deleteUserShareWithoutTransaction(String emailId,
			String myListsLinkId, long clientDelta) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues userValues = new ContentValues();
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
	 * Sets ML_PERMIT to 2, which hides the list from every query that requires ML_PERMIT 1. No
	 * delta is stamped, and ML_PERMIT is not part of the sync payload, so this change stays on the
	 * device.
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
	 * Soft-deletes a category and every active item in it under one delta. Returns the combined
	 * count of items and category rows that changed, so 0 means nothing was still active.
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

		// Items are matched by their C_ID and the category by its own C_ID. The status filter
		// keeps rows that are already deleted out of both the update and the count.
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
	 * Soft-deletes a whole list: its active items, then its active categories, then the list row
	 * itself, all with one delta and one timestamp. Returns the number of rows changed across the
	 * three tables.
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

	/**
	 * Soft-deletes a list found by its row id. The row may be active or not, but only rows still
	 * active are marked. An unknown id commits an empty transaction.
	 */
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
	 * Swaps the list's order with the nearest visible list above it. Returns the order the list
	 * moved to, or -1 when it is already first, has no visible neighbour, or anything fails.
	 * Example: orders 2 and 5 with nothing visible in between give this list 2 and the other 5,
	 * and 2 is returned.
	 */
	public int moveUpMyList(Long myListId) {
		db.beginTransaction();
		try {
			MyList myList = getMyList(myListId);
			int currentOrder = myList.getOrder();
			// Order 1 or lower counts as already at the top.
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
			// Each of the two lists takes its own next delta, because the counters are per list.
			long previousMyListClientDelta = getCurrentLatestClientDelta(previousMyList
					.getMyListsLinkId()) + 1;
			totalRowsAffected = editMyListsOrderWithoutTransaction(previousMyList
					.getMyListsLinkId(), currentOrder, previousMyListClientDelta);
			if (totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(previousMyList
						.getMyListsLinkId(), previousMyListClientDelta);
			}
			db.setTransactionSuccessful();
			// previousMyList still holds its old order, which is now this list's order, and that
			// is what duplicateList compares against.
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

    /**
     * Swaps C_ORDER with the nearest active category above it in the same list. Returns the new
     * order, or -1 at the top, when there is no neighbour, or on error. Both rows share one delta,
     * since they belong to one list with one counter.
     */
    public int moveUpCategory(Long categoryId) {
        int finalOrder = -1;
        db.beginTransaction();
        try {
            //GET THE CATEGORY CURRENTLY
            Category category = getCategory(categoryId);
            //GET THE PRESENT ORDER OF THE CATEGORY
            int order = category.getOrder();
            //If order of this element is not 1, then we can move it up
            if (order > 1) {
                //Get the order of previous category
                Category prevCategory = getPreviousCategory(category.getMyListsLinkId(), order);
                if (prevCategory != null) {
                    //Get the order of this category and the order of previous category and change that
                    long newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1l;
                    int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), prevCategory.getOrder(), newDelta);
                    rowsAffected += editCategoryOrderWithoutTransaction(prevCategory.getId(), order, newDelta);
                    // rowsAffected adds up both updates, so the counter is saved if either row
                    // changed.
                    if (rowsAffected > 0) {
                        updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
                    }
                    db.setTransactionSuccessful();
                    finalOrder = prevCategory.getOrder();
                    return finalOrder;
                }
            }
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + categoryId, e);
        } finally {
            db.endTransaction();
        }
        return finalOrder;

    }

    /**
     * Swaps C_ORDER with the nearest active category below it in the same list. Both rows are
     * stamped with the list's next delta.
     */
    public void moveDownCategory(Long categoryId) {
        db.beginTransaction();
        try {
            //GET THE CATEGORY CURRENTLY
            Category category = getCategory(categoryId);
            //GET THE PRESENT ORDER OF THE CATEGORY
            int order = category.getOrder();
            //Get the order of next category
            Category nextCategory = getNextCategory(category.getMyListsLinkId(), order);
            if (nextCategory == null) {

                // No category below: returning skips setTransactionSuccessful, but nothing had
                // been written, so the rollback changes nothing.
                return;
            }
            //Get the order of this category and the order of next category and change that
            long newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1l;
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), nextCategory.getOrder(), newDelta);
            rowsAffected += editCategoryOrderWithoutTransaction(nextCategory.getId(), order, newDelta);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + categoryId, e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Finds the visible list with the highest ML_ORDER below the given one, across every visible
     * list in the table. Returns null when there is none or the query fails.
     */
    private MyList getPreviousMyList(int order) {
        Cursor c = null;
        MyList myList = null;
        try {

            // The order is written as a quoted literal, but the column's INTEGER affinity makes
            // SQLite compare it as a number. Descending order with a limit of 1 picks the nearest
            // one below.
            c = db.query(false, "cpc_my_lists", null, "ML_ORDER < '" + order + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER DESC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                myList = extractMyListFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + order, e);

        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return myList;
    }

    /**
     * Finds the active category in the given list with the highest C_ORDER below the given one, or
     * null. Deleted categories are skipped, so their leftover order values do not block a move.
     */
    private Category getPreviousCategory(String myListsLinkId, int order) {
        Cursor c = null;
        Category category = null;
        try {

            c = db.query(false, "cpc_category", null, "C_ORDER < '" + order + "' and ML_ID = ? and O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER DESC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                category = extractCategoryFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for previous category with current order as =" + order, e);

        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return category;
    }

    /**
     * Maps the current cursor row to a Category. The cursor must already be positioned and must
     * include every column read here, which the null-projection queries in this class provide.
     */
    private static Category extractCategoryFromCursor(Cursor c) {
        Category category = new Category();
        category.setId(c.getLong(c.getColumnIndex("_id")));
        // C_ID is stored as listLinkId, and the paste, delete and sync code reads it back under
        // that name.
        category.setListLinkId(c.getString(c.getColumnIndex("C_ID")));
        category.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        category.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        category.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        category.setMaxDelta(c.getLong(c.getColumnIndex("C_MAX_DELTA")));
        category.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        category.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        category.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        category.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        category.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        category.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        category.setOrder(c.getInt(c.getColumnIndex("C_ORDER")));
        category.setOrderDelta(c.getLong(c.getColumnIndex("C_ORDER_DELTA")));
        category.setOrderLmd(c.getLong(c.getColumnIndex("C_ORDER_LMD")));
        return category;
    }

    /**
     * Finds the visible list with the lowest ML_ORDER above the given one, or null. duplicateList
     * uses it to find the slot right after the source list.
     */
    private MyList getNextMyList(int order) {
        Cursor c = null;
        MyList myList = null;
        try {

            c = db.query(false, "cpc_my_lists", null, "ML_ORDER > '" + order + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                myList = extractMyListFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + order, e);

        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return myList;
    }

    /**
     * Finds the active category in the same list with the lowest C_ORDER above the given one, or
     * null. It is used both for moving down and for placing duplicates.
     */
    private Category getNextCategory(String myListsLinkId, int order) {
        Cursor c = null;
        Category category = null;
        try {

            c = db.query(false, "cpc_category", null, "C_ORDER > '" + order + "' and ML_ID = ? and O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                category = extractCategoryFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for next category with current order as =" + order, e);

        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return category;
    }

    /**
     * Returns 1 while the stored username is still the seeded TEMP value, in any case, and 2 once
     * it has been replaced.
     */
    public int getCloudSyncStatus() {
        int cloudSyncStatus = 1;
        String username = getUsername();
        if (!username.equalsIgnoreCase("TEMP")) {
            cloudSyncStatus = 2;
        }
        return cloudSyncStatus;
    }

    /**
     * Sort preference keys are myl_s for lists, c_s for categories and i_s for items. Each is
     * seeded with 2, which the cursor builders send to their default branch, meaning manual order.
     */
    public int getMyListsSortType() {
        return getSortType("myl_s");
    }

    public int getCategorySortType() {
        return getSortType("c_s");
    }

    public int getItemSortType() {
        return getSortType("i_s");
    }

    /**
     * Reads the stored measurement unit index. Returns -1 when the l_mu row is missing or
     * duplicated, or on error.
     */
    public int getDefaultMeasurementUnitIndex() {
        int unitIndex = -1;
        Cursor c = null;
        try {
            c = db.query(false, "cpc_settings", null, "SE_KEY = 'l_mu'", null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return unitIndex;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                unitIndex = c.getInt(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return unitIndex;
    }

    /**
     * Reads an integer setting by key. Returns -1 when the key has no row or more than one. The
     * cursor builders send -1 to their default branch, which is manual order.
     */
    public int getSortType(String sortKey) {
        int sortType = -1;
        Cursor c = null;
        try {
            c = db.query(false, "cpc_settings", null, "SE_KEY = ?", new String[]{String.valueOf(sortKey)}, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return sortType;
            } else {
                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                sortType = c.getInt(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return sortType;
    }

    /**
     * Returns the stored checked behavior, or -1 when it is missing. A -1 lands in the default
     * branch of getAllItemsCursorInSortedOrder, where checked and unchecked items stay mixed.
     */
    public int getCheckedBehavior() {
        int checkedAppearance = -1;
        Cursor c = null;
        try {
            c = db.query(false, "cpc_settings", null, "SE_KEY = 'i_cb'", null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return checkedAppearance;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                checkedAppearance = c.getInt(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return checkedAppearance;
    }

    /**
     * Returns the export folder stored under ex_p, or null unless exactly one row exists. A new
     * database seeds it with the external storage path plus listdata.
     */
    public String getCurrentExportPath() {
        String exportPath = null;

        Cursor c = null;
        try {
            c = db.query(false, "cpc_settings", null, "SE_KEY = 'ex_p'", null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return exportPath;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                exportPath = c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for export path ", e);
        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return exportPath;
    }

    /**
     * Returns the l_b value as text. On a new database it is seeded one week after creation time,
     * and updateLastBackup later sets it to now.
     */
    public String getLastBackupTime() {
        String backupTime = null;

        Cursor c = null;
        try {
            c = db.query(false, "cpc_settings", null, "SE_KEY = 'l_b'", null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return backupTime;
            } else {

                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                backupTime = c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for last backup ", e);
        } finally {
            if (c != null && !c.isClosed()) {

                c.close();
            }
        }
        return backupTime;
    }

    /**
     * Swaps I_ORDER with the nearest active item above it in the same category, stamping both rows
     * with the caller's delta. Returns the new order, or -1 when there is nothing above. The
     * insert-after and insert-before loops call it repeatedly with one delta and leave the counter
     * update to their caller.
     */
    public int moveUpItemListWithoutTransaction(Long itemId, long newLatestClientDelta) {
        //Runs without its own transaction
        int finalOrder = -1;
        //GET THE ITEM LIST CURRENTLY
        ItemList itemList = getItem(itemId);
        //GET THE PRESENT ORDER OF THE ITEM
        int order = itemList.getOrder();
        //If order of this element is not 1, then we can move it up
        if (order > 1) {
            //Get the order of previous item
            ItemList prevItemList = getPreviousItemList(order, itemList.getCategoryLinkId());
            if (prevItemList != null) {
                //Get the order of this item and the order of previous item and change that
                editItemOrderWithoutTransaction(itemList.getId(), prevItemList.getOrder(), newLatestClientDelta);
                editItemOrderWithoutTransaction(prevItemList.getId(), order, newLatestClientDelta);
                // finalOrder stays -1 at the top or with no active item above, and the callers'
                // loops stop when the value is not above zero.
                finalOrder = prevItemList.getOrder();
            }
        }
        return finalOrder;

    }

    /**
     * Swaps I_ORDER with the nearest active item below it in the same category, using the list's
     * next delta for both rows. It is a no-op commit when the item is already last.
     */
    public void moveDownItemList(Long itemId) {
        db.beginTransaction();
        try {
            //GET THE ITEM CURRENTLY
            ItemList itemList = getItem(itemId);
            //GET THE PRESENT ORDER OF THE ITEM
            int order = itemList.getOrder();
            //Get the order of next item
            ItemList nextItemList = getNextItemList(order, itemList.getCategoryLinkId());
            if (nextItemList == null) {

                return;
            }
            //Get the order of this item and the order of next item and change that
            long newDelta = getCurrentLatestClientDelta(itemList.getMyListsLinkId()) + 1l;
            int rowsAffected = editItemOrderWithoutTransaction(itemList.getId(), nextItemList.getOrder(), newDelta);
            rowsAffected += editItemOrderWithoutTransaction(nextItemList.getId(), order, newDelta);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(itemList.getMyListsLinkId(), newDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to update order of item with id = " + itemId, e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Finds the active item in the category with the highest I_ORDER below the given one, or null.
     * Deleted items are ignored.
     */
    private ItemList getPreviousItemList(int order, String catLinkId) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "cpc_list", null, "I_ORDER < '" + order + "' and C_ID = ? and I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER DESC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {
                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                listItem = extractListItemFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for previous item list with current order as =" + order, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * Finds the active item in the category with the lowest I_ORDER above the given one, or null.
     * The add-after and duplicate flows use it as the target slot.
     */
    private ItemList getNextItemList(int order, String catLinkId) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "cpc_list", null, "I_ORDER > '" + order + "' and C_ID = ? and I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            } else {
                if (c != null && (c.getCount() > 0)) {
                    c.moveToFirst();
                }
                listItem = extractListItemFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for next item list with current order as =" + order, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * Maps a full cpc_list row to an ItemList, including every field's delta and last-modified
     * time. It is public and static so other classes can read the cursors this class returns.
     */
    public static ItemList extractListItemFromCursor(Cursor c) {
        ItemList listItem = new ItemList();

        listItem.setId(c.getLong(c.getColumnIndex("_id")));
        listItem.setItemId(c.getString(c.getColumnIndex("I_ID")));
        listItem.setMaxDelta(c.getLong(c.getColumnIndex("I_MAX_DELTA")));
        listItem.setCategoryLinkId(c.getString(c.getColumnIndex("C_ID")));
        listItem.setCategoryLinkIdDelta(c.getLong(c.getColumnIndex("C_ID_DELTA")));
        listItem.setCategoryLinkIdLmd(c.getLong(c.getColumnIndex("C_ID_LMD")));
        listItem.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        listItem.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        listItem.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        listItem.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        listItem.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        listItem.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        listItem.setState(c.getInt(c.getColumnIndex("STATE")));
        listItem.setStateDelta(c.getLong(c.getColumnIndex("STATE_DELTA")));
        listItem.setStateLmd(c.getLong(c.getColumnIndex("STATE_LMD")));
        listItem.setOrder(c.getInt(c.getColumnIndex("I_ORDER")));
        listItem.setOrderDelta(c.getLong(c.getColumnIndex("I_ORDER_DELTA")));
        listItem.setOrderLmd(c.getLong(c.getColumnIndex("I_ORDER_LMD")));
        listItem.setNotes(c.getString(c.getColumnIndex("I_NOTES")));
        listItem.setNotesDelta(c.getLong(c.getColumnIndex("I_NOTES_DELTA")));
        listItem.setNotesLmd(c.getLong(c.getColumnIndex("I_NOTES_LMD")));
        listItem.setQuantity(c.getFloat(c.getColumnIndex("I_QTY")));
        listItem.setQuantityDelta(c.getLong(c.getColumnIndex("I_QTY_DELTA")));
        listItem.setQuantityLmd(c.getLong(c.getColumnIndex("I_QTY_LMD")));
        listItem.setMeasurementAmount(c.getFloat(c.getColumnIndex("I_MSR_A")));
        listItem.setMeasurementAmountDelta(c.getLong(c.getColumnIndex("I_MSR_A_DELTA")));
        listItem.setMeasurementAmountLmd(c.getLong(c.getColumnIndex("I_MSR_A_LMD")));
        listItem.setMeasurementUnit(c.getString(c.getColumnIndex("I_MSR_U")));
        listItem.setMeasurementUnitDelta(c.getLong(c.getColumnIndex("I_MSR_U_DELTA")));
        listItem.setMeasurementUnitLmd(c.getLong(c.getColumnIndex("I_MSR_U_LMD")));
        listItem.setStatus(c.getInt(c.getColumnIndex("I_STATUS")));
        listItem.setStatusDelta(c.getLong(c.getColumnIndex("I_STATUS_DELTA")));
        listItem.setStatusLmd(c.getLong(c.getColumnIndex("I_STATUS_LMD")));

        return listItem;
    }

    /**
     * Soft-deletes one item under its list's next delta. The counter only moves if a row was still
     * active. An unknown id makes item null, and the exception is logged and rolled back.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();
        try {
            ItemList item = getItem(id);
            long newDelta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1l;
            int rowsAffected = deleteItemWithoutTransaction(id, newDelta);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), newDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete an item with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks one member's share of a list as deleted and advances the list counter when a row
     * changed. A null list id does nothing but still commits the empty transaction.
     */
    public void deleteUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {

            if (myListsLinkId != null) {
                long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1l;
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newDelta);
                if (rowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId + " and myListsLinkId =" + myListsLinkId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Like deleteUserShare, but once a share row is marked it also sets ML_PERMIT 2, so the list
     * disappears from this device's visible lists.
     */
    public void deleteMyUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {

            if (myListsLinkId != null) {
                long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1l;
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newDelta);
                if (rowsAffected > 0) {
                    deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId + " and myListsLinkId =" + myListsLinkId, e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * marks all checked active items as deleted, either for the given category,
	 * for the given list, or for all lists when neither is given
	 * @param myListsLinkId 
	 * @param categoryListLinkId
	 */
	public void deleteAllCheckedItems(String myListsLinkId, String categoryListLinkId) {
		db.beginTransaction();
		try {
			long newDelta;
			long updateTime;
			ContentValues values;
			// The category id takes priority: when both ids are given, the list id is ignored.
			if (null != categoryListLinkId) {
				/* category id is present, get the list details, update current latest delta */
				Category category = getCategory(categoryListLinkId);

				newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
				updateTime = GeneralUtility.getCurrentTime();

				values = new ContentValues();
				values.put("I_STATUS", 2);
				values.put("I_STATUS_DELTA", newDelta);
				values.put("I_STATUS_LMD", updateTime);
				values.put("I_MAX_DELTA", newDelta);

				// Only items that are checked (STATE 1) and still active are marked deleted.
				// Unchecked items stay.
				int totalRowsAffected = db.update("cpc_list", values, "C_ID = ? AND " +
																	"STATE = 1 AND I_STATUS = 1",
																	new String[] { String.valueOf(categoryListLinkId) });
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
				// Every visible list gets its own next delta, since counters are per list. A list
				// with nothing checked keeps its counter.
				List<MyList> mylists = getAllLists();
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
				// The list and the delta are read from the first key only, so every id in the map
				// is taken to be in the same list. Example: items 12 and 15 in a list whose
				// counter is 7 both get I_ORDER_DELTA 8, and the counter becomes 8.
				if (null == newDelta) {
					ItemList item = getItem((long)itemId);
					myListsLinkId = item.getMyListsLinkId();
					newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				totalRowsAffected += editItemOrderWithoutTransaction((long)itemId, order, newDelta);
			}
			if (null != newDelta && null != myListsLinkId && totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
			}
			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while updating order", e);
			// Returning from the catch still runs finally, and endTransaction rolls back every
			// order written so far.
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
		// Same scheme as for items: the first category fixes the list and a single delta, and
		// every category in the map is stamped with it.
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
		// Unlike the item and category versions, each list here gets its own delta, because every
		// list has its own counter.
		db.beginTransaction();
		try {
			Set<Integer> myLists = updatedMyListsOrderMap.keySet();
			int myListId, order, totalRowsAffected;
			Long newDelta;
			String myListsLinkId;
			for (Iterator<Integer> i = myLists.iterator(); i.hasNext();) {
				myListId = i.next();
				order = updatedMyListsOrderMap.get(myListId);

				MyList myList = getMyList((long)myListId);
				myListsLinkId = myList.getMyListsLinkId();

				newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				// Writes ML_ORDER and also mirrors the order onto this user's share row, which is
				// the copy that sync sends.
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
	 * Sets STATE on every active item in the category whose state differs from newState, stamping
	 * the list's next delta. Items already in that state keep their old deltas. Example: 5 active
	 * items with 2 checked, newState 1: 3 rows are updated.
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

			// newState is an int concatenated into the SQL text, while the category id is bound as
			// an argument.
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
	 * Same as updateAllActiveItems, but across every active item of a list rather than one
	 * category.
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

	/**
	 * In these wrappers STATE 1 means checked and 0 means unchecked.
	 */
	public void checkAllItems(String categoryListLinkId) {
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
	 * Counts the category's active items by fetching the rows and reading the cursor count.
	 * Returns 0 when the query fails.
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

	/**
	 * Counts the category's active items that are still unchecked (STATE 0).
	 */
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

	/**
	 * Rebuilds the pending copy or move from the clipboard table as a list, category or item
	 * pasteable. Returns null when there is no row, more than one row, an unknown type, or a query
	 * failure.
	 */
	public IPasteable getPasteable() {
		Cursor c = null;
		try {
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
			// The id stored is the source row's _id, and the paste methods look it up again, so a
			// row removed in the meantime makes the paste return false.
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
	 * Counts the lists that are both active and permitted, the same set the list screen query
	 * shows.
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

	/**
	 * Counts the active items in a list, checked and unchecked together.
	 */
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
	 * Returns an open cursor over the list's active categories in the stored category sort, or
	 * null on failure. The caller must close it. Title sorts use NOCASE collation, so "apple" and
	 * "Apple" sort together.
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
			// On success the cursor stays open for the caller. It is closed here only when the
			// query threw.
			if (errorFlag != 0 && c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Returns an open cursor over the visible lists (active with permit 1) in the stored list
	 * sort. The caller closes it.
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
	 * Every list row, deleted and hidden ones included, because deletions and status changes also
	 * have to reach the server.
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

	/**
	 * Categories of the list changed since lastSyncDelta, deleted ones included. A row's max delta
	 * is raised whenever any of its fields changes, so this catches every row with at least one
	 * field not yet sent.
	 */
	public Cursor getAllCategoriesCursorForSync(long lastSyncDelta, String myListsLinkId) {
		Cursor c = null;
		int errorFlag = 0;
		try {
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
	 * Items of the list whose I_MAX_DELTA is above the last synced delta, deleted items included.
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
	 * Share rows of the list whose UL_MAX_DELTA is above the last synced delta, deleted ones
	 * included.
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
	 * Active share rows of a list. isListShared counts them to decide whether anyone besides one
	 * member has access.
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

	/**
	 * Sort type 0 orders items by title ascending, 1 by title descending, anything else by manual order.
	 * Checked behavior 0 hides checked items, 1 puts unchecked items first, 2 puts checked items first,
	 * anything else leaves them mixed. An override of -1 uses the stored checked behavior.
	 */
	public Cursor getAllItemsCursorInSortedOrder(String categoryListLinkId, int position) {

		// Example: the seeded item sort 2 with position 3, as getAllItems passes it, falls to the
		// default branches: all active items by I_ORDER. Position -1 with a stored behavior of 1
		// gives STATE ASC, I_ORDER ASC, which puts unchecked items (0) first.
		Cursor c = null;

		try {
			int itemSortType = getItemSortType();
			String[] linkArgs = new String[] { categoryListLinkId };
			// Any position other than -1 overrides the stored checked behavior.
			int checkedOption = position;
			if (checkedOption == -1) {
				checkedOption = getCheckedBehavior();
			}

			switch (itemSortType) {
				case 0: {
					switch (checkedOption) {
						case 0: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", linkArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						case 1: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						case 2: {
							c = db.query(false, "cpc_list", null, "C_ID = ? and I_STATUS = 1", linkArgs, null, null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
							break;
						}
						default: {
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
			// The cursor is closed only on failure; a returned cursor belongs to the caller.
			if ((c != null) && (!c.isClosed())) {
				c.close();
				c = null;
			}
		}
		return c;
	}

	/**
	 * Looks up a list by row id whatever its status or permit. Returns null if it is absent or the
	 * query fails.
	 */
	public MyList getMyList(Long id) {

		MyList list = null;
		Cursor c = null;

		try {
			// The id is concatenated into the SQL. A null Long yields "_id = null", which matches
			// no row, so null is returned.
			c = db.query(false, "cpc_my_lists", null, "_id = " + id, null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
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

	/**
	 * Looks up a list by its link id whatever its status. Returns null unless exactly one row
	 * matches.
	 */
	public MyList getMyList(String mylistLinkId) {

		MyList list = null;
		Cursor c = null;

		try {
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

	/**
	 * Looks up a category by C_ID, deleted categories included. Returns null unless exactly one
	 * row matches.
	 */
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

	/**
	 * Looks up a category by row id, deleted categories included. The duplicate and paste flows
	 * use it with ids from the UI or the clipboard.
	 */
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

	/**
	 * Returns the share row for one email and list, or null. The sync merge uses it to choose
	 * between updating and inserting.
	 */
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

	/**
	 * Loads every visible list as objects in the stored list sort. The result is empty, never
	 * null, when none exist or the query fails.
	 */
	public List<MyList> getAllLists() {
		List<MyList> myLists = new ArrayList<>();

		Cursor c = null;

		try {
			c = getAllListsCursorInSortedOrder();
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

	/**
	 * Loads every list row for sync, deleted and hidden ones included. getSyncableContent walks
	 * this result.
	 */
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

	/**
	 * Loads the list's categories changed after the given delta, for building the sync payload.
	 */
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

	/**
	 * True when the list has more than one active share row. A list whose only active row is a
	 * single member's is not shared.
	 */
	public boolean isListShared(String mlId) {
		boolean isShared = false;
		List<UserList> userLists = getAllUnDeletedUserListsForSync(mlId);
		if (userLists != null && userLists.size() > 1) {
			isShared = true;
		}
		return isShared;
	}

	/**
	 * Loads the active share rows of a list as objects. The result is empty when there are none.
	 */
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
	 * Maps a cpc_my_lists row, including its four sync counters, to a MyList. The cursor must
	 * already be positioned.
	 */
	private static MyList extractMyListFromCursor(Cursor c) {

		MyList myList = new MyList();

		myList.setId(c.getLong(c.getColumnIndex("_id")));
		myList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		myList.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
		myList.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));

		myList.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
		myList.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
		myList.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));

		myList.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
		myList.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
		myList.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));

		// The counters are: latest local delta, delta last sent to the server, delta the server
		// confirmed, and the server-side delta already applied here.
		myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
		myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
		myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));

		myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));

		return myList;
	}

	/**
	 * Maps a cpc_user_list row, each field with its delta and last-modified time, to a UserList.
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

	/**
	 * Looks up an item by row id, deleted items included. Returns null unless exactly one row
	 * matches.
	 */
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

	/**
	 * Looks up an item by its I_ID link id. The sync merge uses it to decide whether an item from
	 * the server already exists here.
	 */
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
	 * Writes ML_ORDER on the list row without a delta, since the list DTO does not carry order. It
	 * then mirrors the order, with delta and time, onto the current user's share row, which sync
	 * does send. Returns the rows changed in both tables.
	 */
	private int editMyListsOrderWithoutTransaction(String mlId, int order, long orderDelta) {
		ContentValues editItems = null;

		int numberOfRowsAffected = 0;

		editItems = new ContentValues();
		editItems.put("ML_ORDER", order);
		// The list table is matched on ML_ID alone, so every row with that link id gets the order.
		numberOfRowsAffected += db.update("cpc_my_lists", editItems, "ML_ID = ?", new String[] { mlId });

		// update User Lists table
		String emailId = getUsername();
		long lastModifiedTime = GeneralUtility.getCurrentTime();

		editItems = new ContentValues();
		editItems.put("UL_MAX_DELTA", orderDelta);
		editItems.put("UL_ORDER", order);
		editItems.put("UL_ORDER_DELTA", orderDelta);
		editItems.put("UL_ORDER_LMD", lastModifiedTime);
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

		// The counter advances only if the update matched a row; the category is read first to
		// learn which list's counter applies.
		db.beginTransaction();

		try {

			// Get Category Details and My List Id for that category, before start updating data
			Category category = getCategory(rowId);
			String mlId = category.getMyListsLinkId();

			// Increment Client Delta
			long newClientDelta = getCurrentLatestClientDelta(mlId) + 1;
			long lastModifiedTime = GeneralUtility.getCurrentTime();

			ContentValues editItems = new ContentValues();

			editItems.put("O_TITLE", cTitle);
			editItems.put("O_TITLE_DELTA", newClientDelta);
			editItems.put("O_TITLE_LMD", lastModifiedTime);

			editItems.put("C_MAX_DELTA", newClientDelta);

			// The row is matched by _id, so editing a deleted category still succeeds and syncs.
			int numberOfRowsAffected = db.update("cpc_category", editItems, "_id = " + rowId, null);

			if (numberOfRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(mlId, newClientDelta);
			}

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

		// The caller supplies the delta and the transaction. moveUpCategory passes the same delta
		// to both rows it swaps.
		long lastModifiedTime = GeneralUtility.getCurrentTime();

		ContentValues editItems = new ContentValues();

		editItems.put("C_ORDER", order);
		editItems.put("C_ORDER_DELTA", newDelta);
		editItems.put("C_ORDER_LMD", lastModifiedTime);

		editItems.put("C_MAX_DELTA", newDelta);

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

		// Every editable field is stamped with the new delta even if its value is unchanged, so
		// the next sync sends all five fields of this item.
		db.beginTransaction();

		try {

			// Get Item Details and My List Id for that item, before start updating data
			ItemList item = getItem(rowId);
			String mlId = item.getMyListsLinkId();

			// Increment Client Delta
			long newClientDelta = getCurrentLatestClientDelta(mlId) + 1;

			long lastModifiedTime = GeneralUtility.getCurrentTime();

			ContentValues editItems = new ContentValues();

			editItems.put("O_TITLE", title);
			editItems.put("O_TITLE_DELTA", newClientDelta);
			editItems.put("O_TITLE_LMD", lastModifiedTime);

			editItems.put("I_NOTES", notes);
			editItems.put("I_NOTES_DELTA", newClientDelta);
			editItems.put("I_NOTES_LMD", lastModifiedTime);

			editItems.put("I_QTY", quantity);
			editItems.put("I_QTY_DELTA", newClientDelta);
			editItems.put("I_QTY_LMD", lastModifiedTime);

			editItems.put("I_MSR_A", distance);
			editItems.put("I_MSR_A_DELTA", newClientDelta);
			editItems.put("I_MSR_A_LMD", lastModifiedTime);

			editItems.put("I_MSR_U", distanceUnit);
			editItems.put("I_MSR_U_DELTA", newClientDelta);
			editItems.put("I_MSR_U_LMD", lastModifiedTime);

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

	/**
	 * Sets I_ORDER and stamps the order delta, the order time and the row's max delta with the
	 * caller's delta. Returns the number of rows matched by _id.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newOrder, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();

		values.put("I_ORDER", newOrder);
		values.put("I_ORDER_DELTA", delta);
		values.put("I_ORDER_LMD", currentTime);


		values.put("I_MAX_DELTA", delta);

		return db.update("cpc_list", values,
				"_id = " + id, null);

	}

	/**
	 * Returns the highest C_ORDER in the list, deleted categories included, or 0 when the list has
	 * none. New categories take this value plus one. Example: orders 1, 2 and a deleted 3 make the
	 * next order 4.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		Cursor result = null;
		int maxOrder = 0;

		try {
			result = db.query(false, "cpc_category", null,
					"ML_ID = ?", new String[] { myListsLinkId },
					null, null, "C_ORDER DESC ", "1");

			if (result == null || result.getCount() < 1) {
				return maxOrder;
			}

			if (result.getCount() > 0) {
				result.moveToFirst();
			}


			maxOrder = result.getInt(result
					.getColumnIndex("C_ORDER"));

		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		} finally {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		return maxOrder;
	}

	/**
	 * Reads the list's change counter. Returns 0 when the list is missing or the query fails.
	 * Every mutator adds one to this value. Example: a counter of 7 means the edit is stamped 8
	 * and 8 is written back.
	 */
	private long getCurrentLatestClientDelta(String myListsLinkId) {
		Cursor result = null;
		long latestClientDelta = 0;

		try {
			result = db.query(false, "cpc_my_lists", null,
					"ML_ID = ?", new String[] { myListsLinkId },
					null, null, null, null);

			if (result == null || result.getCount() < 1) {
				return 0;
			}

			if (result.getCount() > 0) {
				result.moveToFirst();
			}


			latestClientDelta = result.getLong(result.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA"));

		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for current latest client delta ", e);
		} finally {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		return latestClientDelta;
	}

	/**
	 * Delegates to DBOpenHelper, reading the u setting through this class's handle.
	 */
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}

	/**
	 * Returns the stored cloud password from setting p, or null unless exactly one row exists.
	 */
	public String getCloudPassword() {
		Cursor result = null;

		try {
			result = db.query(false, "cpc_settings", null,
					"SE_KEY = 'p'", null,
					null, null, null, null);

			if (result == null || result.getCount() > 1 || result.getCount() < 1) {
				return null;
			}

			if (result.getCount() > 0) {
				result.moveToFirst();
			}


			return result.getString(result.getColumnIndex("SE_VALUE"));

		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for cloud password ", e);
		} finally {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		return null;
	}

	/**
	 * Builds the JSON sync payload holding the local changes of every list
	 * since its last sync with the server.
	 *
	 * @return the SyncDto as JSON
	 */
	public String getSyncableContent() {
		SyncDto dto = new SyncDto();
		List<ListDto> myListDtos = new ArrayList<ListDto>();
		dto.setMyLists(myListDtos);

		// Every list row is visited, so deleted and hidden lists can still report status changes.
		List<MyList> dbMyLists = getAllListsForSync();

		for (MyList dbMyList : dbMyLists) {
			ListDto listDto = new ListDto();

			myListDtos.add(listDto);

			listDto.setListGuid(dbMyList.getMyListsLinkId());
			// Each list carries the server-side delta this device last applied, whether or not it
			// has local changes.
			listDto.setClientsServerDeltaBeforeSync(dbMyList.getServerDeltaAlreadySyncedWithClient() + "");

			// track if there are actually changes available for sending to server
			boolean isChangesAvailable = false;

			// if no delta change is available, only the client and server deltas are sent
			if (dbMyList.getCurrentLatestClientDelta() > dbMyList.getClientDeltaSyncedWithServer()) {
				// sinceDelta is the last delta the server confirmed, and only fields with a higher
				// delta are sent. Example: confirmed 7 and counter 9, with an item whose title
				// changed at 8 and state at 3: the item goes out with its title only.
				long sinceDelta = dbMyList.getClientDeltaSyncedWithServer();

				// skip the list's own fields if none of them changed since the last synced delta
				if (dbMyList.getMaxDelta() > sinceDelta) {
					if (dbMyList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(dbMyList.getTitle());
						listDto.setTitleLmd(dbMyList.getTitleLmd() + "");
					}

					// Status travels with its own last-modified time, so the server can compare it
					// against its own copy.
					if (dbMyList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus(dbMyList.getStatus() + "");
						listDto.setStatusLmd(dbMyList.getStatusLmd() + "");
					}
				}


				// does any change(s) exist in categories for the list
				List<CategoryDto> categoryDtos = getSyncableCategoryUpdates(sinceDelta, dbMyList.getMyListsLinkId());

				if (categoryDtos != null && categoryDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setCategories(categoryDtos);
				}

				// does any change(s) exist for items in the list
				List<ItemDto> itemDtos = getSyncableItemUpdates(sinceDelta, dbMyList.getMyListsLinkId());

				if (itemDtos != null && itemDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setItems(itemDtos);
				}

				// does any change(s) exist for userslist for the list
				List<UserListDto> userListDtos = getSyncableUserListUpdates(sinceDelta, dbMyList.getMyListsLinkId());

				if (userListDtos != null && userListDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setUserLists(userListDtos);
				}
			}

			// since there are no actual changes, we can safely mark current latest client delta
			// as synced with server
			if (!isChangesAvailable) {
				// With nothing to send, the confirmed delta is moved up to the counter, so the
				// next call skips this list until a new edit raises the counter again.
				this.updateClientDeltaSyncedWithServer(dbMyList.getMyListsLinkId(), dbMyList.getCurrentLatestClientDelta());
			} else {
				// there are changes available, so mark the current latest client delta as
				// sent to server
				listDto.setClientsClientDeltaSentToServer(dbMyList.getCurrentLatestClientDelta() + "");
				// Only the sent marker moves here. The confirmed delta is updated from the server
				// reply in updateServerSyncUpdates.
				this.updateClientDeltaSentToServer(dbMyList.getMyListsLinkId(), dbMyList.getCurrentLatestClientDelta());
			}

		}

		return dto.toJson();
	}

	/**
	 * Builds one DTO per changed category, holding its guid and only the fields whose delta is
	 * above sinceDelta, each with its last-modified time. For the list link only the time is sent,
	 * not the guid.
	 */
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listGuid) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();

		List<Category> dbCategories = getAllCategoriesForSync(sinceDelta, listGuid);

		for (Category dbCategory : dbCategories) {
			CategoryDto categoryDto = new CategoryDto();

			categoryDto.setCategoryGuid(dbCategory.getListLinkId());

			// A delta at or below sinceDelta means the server already has that field, so it is
			// left out of the DTO.
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				categoryDto.setListGuidLmd(dbCategory.getMyListsLinkIdLmd() + "");
			}

			if (dbCategory.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(dbCategory.getTitle());
				categoryDto.setTitleLmd(dbCategory.getTitleLmd() + "");
			}

			if (dbCategory.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder(dbCategory.getOrder() + "");
				categoryDto.setSortOrderLmd(dbCategory.getOrderLmd() + "");
			}

			if (dbCategory.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus(dbCategory.getStatus() + "");
				categoryDto.setStatusLmd(dbCategory.getStatusLmd() + "");
			}

			categoryDtos.add(categoryDto);
		}

		return categoryDtos;
	}

	/**
	 * Builds one DTO per changed item, with its guid and only the fields changed since sinceDelta.
	 * Unlike categories, the category guid is included when the item's category link changed.
	 */
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listGuid) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();

		List<ItemList> dbItems = getAllItemsForSync(sinceDelta, listGuid);

		for (ItemList dbItem : dbItems) {
			ItemDto itemDto = new ItemDto();

			itemDto.setItemGuid(dbItem.getItemId());

			if (dbItem.getCategoryLinkIdDelta() > sinceDelta) {
				itemDto.setCategoryGuid(dbItem.getCategoryLinkId());
				itemDto.setCategoryGuidLmd(dbItem.getCategoryLinkIdLmd() + "");
			}

			if (dbItem.getMyListsLinkIdDelta() > sinceDelta) {
				itemDto.setListGuidLmd(dbItem.getMyListsLinkIdLmd() + "");
			}

			if (dbItem.getTitleDelta() > sinceDelta) {
				itemDto.setTitle(dbItem.getTitle());
				itemDto.setTitleLmd(dbItem.getTitleLmd() + "");
			}

			if (dbItem.getOrderDelta() > sinceDelta) {
				itemDto.setSortOrder(dbItem.getOrder() + "");
				itemDto.setSortOrderLmd(dbItem.getOrderLmd() + "");
			}

			if (dbItem.getNotesDelta() > sinceDelta) {
				itemDto.setNotes(dbItem.getNotes());
				itemDto.setNotesLmd(dbItem.getNotesLmd() + "");
			}

			if (dbItem.getStateDelta() > sinceDelta) {
				itemDto.setState(dbItem.getState() + "");
				itemDto.setStateLmd(dbItem.getStateLmd() + "");
			}

			if (dbItem.getQuantityDelta() > sinceDelta) {
				itemDto.setQuantity(dbItem.getQuantity() + "");
				itemDto.setQuantityLmd(dbItem.getQuantityLmd() + "");
			}

			if (dbItem.getMeasurementAmountDelta() > sinceDelta) {
				itemDto.setMeasurementAmount(dbItem.getMeasurementAmount() + "");
				itemDto.setMeasurementAmountLmd(dbItem.getMeasurementAmountLmd() + "");
			}

			if (dbItem.getMeasurementUnitDelta() > sinceDelta) {
				itemDto.setMeasurementUnit(dbItem.getMeasurementUnit());
				itemDto.setMeasurementUnitLmd(dbItem.getMeasurementUnitLmd() + "");
			}

			if (dbItem.getStatusDelta() > sinceDelta) {
				itemDto.setStatus(dbItem.getStatus() + "");
				itemDto.setStatusLmd(dbItem.getStatusLmd() + "");
			}

			itemDtos.add(itemDto);
		}

		return itemDtos;
	}

	/**
	 * Builds one DTO per changed share row, keyed by email, with only the changed order, owner
	 * status, status and app id fields.
	 */
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listGuid) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();

		List<UserList> dbUserLists = getAllUserListsForSync(sinceDelta, listGuid);

		for (UserList dbUserList : dbUserLists) {
			UserListDto userListDto = new UserListDto();

			userListDto.setEmailId(dbUserList.getEmailId());

			if (dbUserList.getOrderDelta() > sinceDelta) {
				userListDto.setSortOrder(dbUserList.getOrder() + "");
				userListDto.setSortOrderLmd(dbUserList.getOrderLmd() + "");
			}

			if (dbUserList.getOwnerStatusDelta() > sinceDelta) {
				userListDto.setOwnerStatus(dbUserList.getOwnerStatus() + "");
				userListDto.setOwnerStatusLmd(dbUserList.getOwnerStatusLmd() + "");
			}

			if (dbUserList.getStatusDelta() > sinceDelta) {
				userListDto.setStatus(dbUserList.getStatus() + "");
				userListDto.setStatusLmd(dbUserList.getStatusLmd() + "");
			}

			if (dbUserList.getAppIdDelta() > sinceDelta) {
				userListDto.setAppId(dbUserList.getAppId() + "");
				userListDto.setAppIdLmd(dbUserList.getAppIdLmd() + "");
			}

			userListDtos.add(userListDto);
		}

		return userListDtos;
	}

	/**
	 * Applies the server's sync response to this db and returns the
	 * consolidated sync status.
	 *
	 * @param jsonContent -- JSON content from server to be merged to this db
	 */
	public int applyCloudSyncChanges(String jsonContent) {
		SyncDto dto = new SyncDto();
		dto.fromJson(jsonContent);


		// parseInt throws when the status is missing or not numeric, and that exception propagates
		// to the caller.
		int syncGlobalStatus = Integer.parseInt(dto.getSyncStatus());
		int currentSyncStatus;

		// server updates are applied only when the global status is 55
		if (syncGlobalStatus == 55) {
			List<ListDto> myListDtos = dto.getMyLists();

			if (myListDtos != null) {
				for (ListDto serverListDto : myListDtos) {
					// A list-level status other than 55 is folded into the global result, but the
					// list's changes are still applied below.
					currentSyncStatus = Integer.parseInt(serverListDto.getSyncStatus());

					if (currentSyncStatus != 55) {
						syncGlobalStatus =
								getConsolidatedSyncStatus(
										syncGlobalStatus, currentSyncStatus);
					}

					try {
						this.updateServerSyncUpdates(serverListDto);
					} catch (Exception e) {
						// A list whose merge throws folds 57 into the result, and the loop goes on
						// with the remaining lists. The failed list's own transaction has already
						// rolled back.
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
					}
				}
			}

		}

		return syncGlobalStatus;
	}

	/**
	 * Applies the list, category, item and user list changes returned by the server
	 * after a sync to the local tables, in one transaction. A field is only taken
	 * from the server when its last modified date is newer than the local one.
	 * @param serverListDto the list as returned by the server, may be null
	 * @throws Exception when the local tables could not be updated
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception
	{
		
		if (serverListDto == null)
		{
			return;
		}
		// One transaction per list, so the merge for one list is applied entirely or not at all.
		db.beginTransaction();
		try{
			
			String myListsLinkId = serverListDto.getListGuid();
			MyList myList = getMyList(myListsLinkId);
			long maxDeltaClient;
			
			if (myList != null)
			{
				// maxDeltaClient is the delta every merged field is stamped with: the server's
				// confirmed client delta when it is sent, otherwise the stored one. Sync sends
				// only fields above the confirmed delta, so server values stamped with it are not
				// sent back.
				maxDeltaClient = myList.getClientDeltaSyncedWithServer();  
				boolean isMyListAltered = false;
				ContentValues cv = new ContentValues();
				
				if (GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer()))
				{
					maxDeltaClient = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
					if (myList.getClientDeltaSyncedWithServer() != maxDeltaClient)
					{
						cv.put("ML_CLIENT_DELTA_SYNC_SERVER", maxDeltaClient);
					}
				}
				
				if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync()))
				{
					long serverDelta = Long.parseLong(serverListDto.getServerDeltaAfterSync());
					if (myList.getServerDeltaAlreadySyncedWithClient() != serverDelta)
					{
						cv.put("ML_SERVER_DELTA", serverDelta);
					}
				}
				
				
				if (GeneralUtility.isValid(serverListDto.getTitleLmd()))
				{
					long lmd = Long.parseLong(serverListDto.getTitleLmd());
					
					// A strictly newer server time wins. An equal or older time keeps the local
					// title.
					if (myList.getTitleLmd() < lmd)
					{
						isMyListAltered = true;
						cv.put("O_TITLE", serverListDto.getTitle());
						cv.put("O_TITLE_DELTA", maxDeltaClient);
						cv.put("O_TITLE_LMD", lmd);
					}
				}
				
				if (GeneralUtility.isValid(serverListDto.getStatusLmd()))
				{
					long lmd = Long.parseLong(serverListDto.getStatusLmd());
					
					if (myList.getStatusLmd() < lmd)
					{
						isMyListAltered = true;
						cv.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
						cv.put("O_STATUS_DELTA", maxDeltaClient);
						cv.put("O_STATUS_LMD", lmd);
					}
				}
				
				if (isMyListAltered)
				{
					// The max delta is only ever raised, never lowered, so local changes with
					// higher deltas stay eligible for sending.
					if (myList.getMaxDelta() < maxDeltaClient)
					{
						cv.put("ML_MAX_DELTA", maxDeltaClient);
					}
				}
	
				// cv may hold only the counter columns, and these are written even when no field
				// was taken from the server.
				if (cv.size() > 0)
				{
					db.update("cpc_my_lists", cv, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
				}
				
			}
			else //MyList not found in our client db, add it here
			{
				// A list unknown here is created with every counter at 1, order 1 and permit 1.
				// Its categories, items and share rows are merged below under the same id.
				maxDeltaClient = 1;
				ContentValues cv = new ContentValues();
				cv.put("ML_ID", myListsLinkId);
				cv.put("ML_CURR_LATEST_CLIENT_DELTA", maxDeltaClient);
				cv.put("ML_CLIENT_DELTA_SENT_SERVER", maxDeltaClient);
				cv.put("ML_CLIENT_DELTA_SYNC_SERVER", maxDeltaClient);
				
				if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync()))
				{
					cv.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
				}
				
				cv.put("ML_MAX_DELTA", maxDeltaClient);
				
				if (GeneralUtility.isValid(serverListDto.getTitleLmd()))
				{
					cv.put("O_TITLE", serverListDto.getTitle());
					cv.put("O_TITLE_DELTA", maxDeltaClient);
					cv.put("O_TITLE_LMD", Long.parseLong(serverListDto.getTitleLmd()));
				}
				
				if (GeneralUtility.isValid(serverListDto.getStatusLmd()))
				{
					cv.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
					cv.put("O_STATUS_DELTA", maxDeltaClient);
					cv.put("O_STATUS_LMD", Long.parseLong(serverListDto.getStatusLmd()));
				}
				
				cv.put("ML_ORDER", 1);
				
				cv.put("ML_PERMIT", 1);
				
				db.insert("cpc_my_lists", null, cv);
			}
			
			//Category update
			
			List<CategoryDto> categoryDtoList = serverListDto.getCategories();
			
			if (categoryDtoList != null)
			{
				for (CategoryDto categoryDto : categoryDtoList)
				{
					String categoryGuid = categoryDto.getCategoryGuid();
					Category category = getCategory(categoryGuid);
					if (category != null)
					{
						ContentValues cv = new ContentValues();
						
						if (GeneralUtility.isValid(categoryDto.getListGuidLmd()))
						{
							long lmd = Long.parseLong(categoryDto.getListGuidLmd());
							
							if (category.getMyListsLinkIdLmd() < lmd)
							{
								// The category is attached to the list being merged; only the time
								// comes from the DTO.
								cv.put("ML_ID", myListsLinkId);
								cv.put("ML_ID_DELTA", maxDeltaClient);
								cv.put("ML_ID_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(categoryDto.getTitleLmd()))
						{
							long lmd = Long.parseLong(categoryDto.getTitleLmd());
							
							if (category.getTitleLmd() < lmd)
							{
								cv.put("O_TITLE", categoryDto.getTitle());
								cv.put("O_TITLE_DELTA", maxDeltaClient);
								cv.put("O_TITLE_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(categoryDto.getStatusLmd()))
						{
							long lmd = Long.parseLong(categoryDto.getStatusLmd());
							
							if (category.getStatusLmd() < lmd)
							{
								cv.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
								cv.put("O_STATUS_DELTA", maxDeltaClient);
								cv.put("O_STATUS_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(categoryDto.getSortOrderLmd()))
						{
							long lmd = Long.parseLong(categoryDto.getSortOrderLmd());
							
							if (category.getOrderLmd() < lmd)
							{
								cv.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
								cv.put("C_ORDER_DELTA", maxDeltaClient);
								cv.put("C_ORDER_LMD", lmd);
							}
						}
						
						// The max delta is raised only when at least one field was taken from the
						// server.
						if (cv.size() > 0)
						{
							if (category.getMaxDelta() < maxDeltaClient)
							{
								cv.put("C_MAX_DELTA", maxDeltaClient);
							}
						}
						
						if (cv.size() > 0)
						{
							db.update("cpc_category", cv, "C_ID = ?", new String[] { String.valueOf(categoryGuid) });
						}
					}
					else
					{
						// A category unknown here is inserted with the fields the server sent;
						// absent fields keep their column defaults.
						ContentValues cv= new ContentValues();
						cv.put("C_ID", categoryGuid);
						
						if (GeneralUtility.isValid(categoryDto.getListGuidLmd()))
						{
							cv.put("ML_ID", myListsLinkId);
							cv.put("ML_ID_DELTA", maxDeltaClient);
							cv.put("ML_ID_LMD", Long.parseLong(categoryDto.getListGuidLmd()));
						}
						
						cv.put("C_MAX_DELTA", maxDeltaClient);
						
						if (GeneralUtility.isValid(categoryDto.getTitleLmd()))
						{
							cv.put("O_TITLE", categoryDto.getTitle());
							cv.put("O_TITLE_DELTA", maxDeltaClient);
							cv.put("O_TITLE_LMD", Long.parseLong(categoryDto.getTitleLmd()));
						}
						
						if (GeneralUtility.isValid(categoryDto.getStatusLmd()))
						{
							cv.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
							cv.put("O_STATUS_DELTA", maxDeltaClient);
							cv.put("O_STATUS_LMD", Long.parseLong(categoryDto.getStatusLmd()));
						}
						
						if (GeneralUtility.isValid(categoryDto.getSortOrderLmd()))
						{
							cv.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
							cv.put("C_ORDER_DELTA", maxDeltaClient);
							cv.put("C_ORDER_LMD", categoryDto.getSortOrderLmd());
						}
						
						// Rows created from sync get the same CREATED_BY value as rows created
						// locally.
						cv.put("CREATED_BY", "_guest");
						
						db.insert("cpc_category", null, cv);
					}
				}
			}

			//Item update
			List<ItemDto> itemDtoList = serverListDto.getItems();
			
			if (itemDtoList != null)
			{
				for (ItemDto itemDto : itemDtoList)
				{
					String itemGuid = itemDto.getItemGuid();
					// Items are matched by I_ID, the guid shared with the server, not by the local
					// row id.
					ItemList item = getItem(itemGuid);
					if (item != null)
					{
						ContentValues cv = new ContentValues();
						
						if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd()))
						{
							long lmd = Long.parseLong(itemDto.getCategoryGuidLmd());
							
							if (item.getCategoryLinkIdLmd() < lmd)
							{
								// The category guid is taken from the server as sent, so the item
								// can move to another category.
								cv.put("C_ID", itemDto.getCategoryGuid());
								cv.put("C_ID_DELTA", maxDeltaClient);
								cv.put("C_ID_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getListGuidLmd()))
						{
							long lmd = Long.parseLong(itemDto.getListGuidLmd());
							
							if (item.getMyListsLinkIdLmd() < lmd)
							{
								cv.put("ML_ID", myListsLinkId);
								cv.put("ML_ID_DELTA", maxDeltaClient);
								cv.put("ML_ID_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getTitleLmd()))
						{
							long lmd = Long.parseLong(itemDto.getTitleLmd());
							
							if (item.getTitleLmd() < lmd)
							{
								cv.put("O_TITLE", itemDto.getTitle());
								cv.put("O_TITLE_DELTA", maxDeltaClient);
								cv.put("O_TITLE_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getSortOrderLmd()))
						{
							long lmd = Long.parseLong(itemDto.getSortOrderLmd());
							
							if (item.getOrderLmd() < lmd)
							{
								cv.put("I_ORDER", Integer.parseInt(itemDto.getSortOrder()));
								cv.put("I_ORDER_DELTA", maxDeltaClient);
								cv.put("I_ORDER_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getNotesLmd()))
						{
							long lmd = Long.parseLong(itemDto.getNotesLmd());
							
							if (item.getNotesLmd() < lmd)
							{
								cv.put("I_NOTES", itemDto.getNotes());
								cv.put("I_NOTES_DELTA", maxDeltaClient);
								cv.put("I_NOTES_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getStateLmd()))
						{
							long lmd = Long.parseLong(itemDto.getStateLmd());
							if (item.getStateLmd() < lmd)
							{
								cv.put("STATE", Integer.parseInt(itemDto.getState()));
								cv.put("STATE_DELTA", maxDeltaClient);
								cv.put("STATE_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getQuantityLmd()))
						{
							long lmd = Long.parseLong(itemDto.getQuantityLmd());
							if (item.getQuantityLmd() < lmd)
							{
								cv.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
								cv.put("I_QTY_DELTA", maxDeltaClient);
								cv.put("I_QTY_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getMeasurementAmountLmd()))
						{
							long lmd = Long.parseLong(itemDto.getMeasurementAmountLmd());
							if (item.getMeasurementAmountLmd() < lmd)
							{
								cv.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
								cv.put("I_MSR_A_DELTA", maxDeltaClient);
								cv.put("I_MSR_A_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getMeasurementUnitLmd()))
						{
							long lmd = Long.parseLong(itemDto.getMeasurementUnitLmd());
							if (item.getMeasurementUnitLmd() < lmd)
							{
								cv.put("I_MSR_U", itemDto.getMeasurementUnit());
								cv.put("I_MSR_U_DELTA", maxDeltaClient);
								cv.put("I_MSR_U_LMD", lmd);
							}
						}
						
						if (GeneralUtility.isValid(itemDto.getStatusLmd()))
						{
							long lmd = Long.parseLong(itemDto.getStatusLmd());
							if (item.getStatusLmd() < lmd)
							{
								cv.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
								cv.put("I_STATUS_DELTA", maxDeltaClient);
								cv.put("I_STATUS_LMD", lmd);
							}
						}
						
						if (cv.size() > 0)
						{
							if (item.getMaxDelta() < maxDeltaClient)
							{
								cv.put("I_MAX_DELTA", maxDeltaClient);
							}
						}
						
						if (cv.size() > 0)
						{
							db.update("cpc_list", cv, "I_ID = ?", new String[] { String.valueOf(itemGuid) });
						}
						
					}
					else
					{
						ContentValues cv= new ContentValues();
						cv.put("I_ID", itemDto.getItemGuid());
						
						if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd()))
						{
							cv.put("C_ID", itemDto.getCategoryGuid());
							cv.put("C_ID_DELTA", maxDeltaClient);
							cv.put("C_ID_LMD", Long.parseLong(itemDto.getCategoryGuidLmd()));
						}
						
						cv.put("I_MAX_DELTA", maxDeltaClient);
						
						if (GeneralUtility.isValid(itemDto.getListGuidLmd()))
						{
							cv.put("ML_ID", myListsLinkId);
							cv.put("ML_ID_DELTA", maxDeltaClient);
							cv.put("ML_ID_LMD", Long.parseLong(itemDto.getListGuidLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getTitleLmd()))
						{
							cv.put("O_TITLE", itemDto.getTitle());
							cv.put("O_TITLE_DELTA", maxDeltaClient);
							cv.put("O_TITLE_LMD", Long.parseLong(itemDto.getTitleLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getSortOrderLmd()))
						{
							cv.put("I_ORDER", Integer.parseInt(itemDto.getSortOrder()));
							cv.put("I_ORDER_DELTA", maxDeltaClient);
							cv.put("I_ORDER_LMD", Long.parseLong(itemDto.getSortOrderLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getNotesLmd()))
						{
							cv.put("I_NOTES", itemDto.getNotes());
							cv.put("I_NOTES_DELTA", maxDeltaClient);
							cv.put("I_NOTES_LMD", Long.parseLong(itemDto.getNotesLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getStateLmd()))
						{
							cv.put("STATE", Integer.parseInt(itemDto.getState()));
							cv.put("STATE_DELTA", maxDeltaClient);
							cv.put("STATE_LMD", Long.parseLong(itemDto.getStateLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getQuantityLmd()))
						{
							cv.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
							cv.put("I_QTY_DELTA", maxDeltaClient);
							cv.put("I_QTY_LMD", Long.parseLong(itemDto.getQuantityLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getMeasurementAmountLmd()))
						{
							cv.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
							cv.put("I_MSR_A_DELTA", maxDeltaClient);
							cv.put("I_MSR_A_LMD", Long.parseLong(itemDto.getMeasurementAmountLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getMeasurementUnitLmd()))
						{
							cv.put("I_MSR_U", itemDto.getMeasurementUnit());
							cv.put("I_MSR_U_DELTA", maxDeltaClient);
							cv.put("I_MSR_U_LMD", Long.parseLong(itemDto.getMeasurementUnitLmd()));
						}
						
						if (GeneralUtility.isValid(itemDto.getStatusLmd()))
						{
							cv.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
							cv.put("I_STATUS_DELTA", maxDeltaClient);
							cv.put("I_STATUS_LMD", Long.parseLong(itemDto.getStatusLmd()));
						}
						
						cv.put("CREATED_BY", "_guest");
						
						db.insert("cpc_list", null, cv);
					}
				}
			}

			//User list update
			List<UserListDto> userListDtoList = serverListDto.getUserLists();
		
			if (userListDtoList != null)
			{
				for (UserListDto userListDto : userListDtoList)
				{
					String userEmailId = userListDto.getEmailId();
					UserList userList = getUserList(userEmailId, myListsLinkId);
					String accountUserName = getUsername();
					
					int ownerStatus = 1;
					// ownerStatus is read from the DTO's status field, not its owner status, and
					// defaults to 1 when it is absent.
					if (GeneralUtility.isValid(userListDto.getStatus()))
					{
						ownerStatus = Integer.parseInt(userListDto.getStatus());
					}
					
					//If this user list belongs to this account and has status 2 on the server, purge the list locally
					if (ownerStatus == 2 
							&& userEmailId.equals(accountUserName))
					{
					 	// When this account's own share is marked 2 on the server, the whole list
					 	// and every row tied to it are hard-deleted here, inside the same
					 	// transaction.
					 	purgeMyListsWithoutTransaction(myListsLinkId);
					}
					else
					{
						if (userList != null)
						{
							ContentValues cv = new ContentValues();
							
							if (GeneralUtility.isValid(userListDto.getSortOrderLmd()))
							{
								long lmd = Long.parseLong(userListDto.getSortOrderLmd());
								
								if (userList.getOrderLmd() < lmd)
								{
									cv.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
									cv.put("UL_ORDER_DELTA", maxDeltaClient);
									cv.put("UL_ORDER_LMD", lmd);

									//For this account, copy the sort order onto the my list as well
									
									if (userEmailId.equals(accountUserName))
									{
										// For this account the share order is also copied to
										// ML_ORDER, the column the visible-list queries sort by.
										ContentValues myListValues = new ContentValues();
										myListValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
										db.update("cpc_my_lists", myListValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
									}
								}
							}
							
							if (GeneralUtility.isValid(userListDto.getOwnerStatusLmd()))
							{
								long lmd = Long.parseLong(userListDto.getOwnerStatusLmd());
								
								if (userList.getOwnerStatusLmd() < lmd)
								{
									cv.put("UL_O_STATUS", Integer.parseInt(userListDto.getOwnerStatus()));
									cv.put("UL_O_STATUS_DELTA", maxDeltaClient);
									cv.put("UL_O_STATUS_LMD", lmd);
								}
							}
							
							if (GeneralUtility.isValid(userListDto.getStatusLmd()))
							{
								long lmd = Long.parseLong(userListDto.getStatusLmd());
								
								if (userList.getStatusLmd() < lmd)
								{
									int userStatus = Integer.parseInt(userListDto.getStatus());
									cv.put("UL_STATUS", userStatus);
									cv.put("UL_STATUS_DELTA", maxDeltaClient);
									cv.put("UL_STATUS_LMD", lmd);
									
									//For this account, the my list permit follows the user list status
									
									if (userEmailId.equals(accountUserName))
									{
										ContentValues myListValues = new ContentValues();
										
										// UL_STATUS 1 sets permit 1 and 2 sets permit 2. Any other
										// status leaves the permit unchanged.
										if (userStatus == 1)
										{
											myListValues.put("ML_PERMIT", 1);
										}
										else if (userStatus == 2)
										{
											myListValues.put("ML_PERMIT", 2);
										}
										
										if (myListValues.size() > 0)
										{
											db.update("cpc_my_lists", myListValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
										}
									}
								}
							}
							
							if (GeneralUtility.isValid(userListDto.getAppIdLmd()))
							{
								long lmd = Long.parseLong(userListDto.getAppIdLmd());
								if (userList.getAppIdLmd() < lmd)
								{
									cv.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
									cv.put("UL_APP_ID_DELTA", maxDeltaClient);
									cv.put("UL_APP_ID_LMD", lmd);
								}
							}
							
							if (cv.size() > 0)
							{
								if (userList.getMaxDelta() < maxDeltaClient)
								{
									cv.put("UL_MAX_DELTA", maxDeltaClient);
								}
							}
							
							if (cv.size() > 0)
							{
								db.update("cpc_user_list", cv, "ML_ID = ? and UL_EMAIL_ID = ?", new String[] { String.valueOf(myListsLinkId), String.valueOf(userEmailId) });
							}
							
						}
						else
						{
							ContentValues cv= new ContentValues();
							cv.put("UL_EMAIL_ID", userEmailId);
							cv.put("ML_ID", myListsLinkId);
							cv.put("UL_MAX_DELTA", maxDeltaClient);
							
							if (GeneralUtility.isValid(userListDto.getSortOrderLmd()))
							{
								cv.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
								cv.put("UL_ORDER_DELTA", maxDeltaClient);
								cv.put("UL_ORDER_LMD", Long.parseLong(userListDto.getSortOrderLmd()));
								
								//For this account, copy the sort order onto the my list as well
								
								if (userEmailId.equals(accountUserName))
								{
									ContentValues myListValues = new ContentValues();
									myListValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
									db.update("cpc_my_lists", myListValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
								}
								
							}
							
							if (GeneralUtility.isValid(userListDto.getOwnerStatusLmd()))
							{
								cv.put("UL_O_STATUS", Integer.parseInt(userListDto.getOwnerStatus()));
								cv.put("UL_O_STATUS_DELTA", maxDeltaClient);
								cv.put("UL_O_STATUS_LMD", Long.parseLong(userListDto.getOwnerStatusLmd()));
							}
							
							if (GeneralUtility.isValid(userListDto.getStatusLmd()))
							{
								int userStatus = Integer.parseInt(userListDto.getStatus());
								cv.put("UL_STATUS", userStatus);
								cv.put("UL_STATUS_DELTA", maxDeltaClient);
								cv.put("UL_STATUS_LMD", Long.parseLong(userListDto.getStatusLmd()));
								
								//For this account, the my list permit follows the user list status
								
								if (userEmailId.equals(accountUserName))
								{
									ContentValues myListValues = new ContentValues();
									
									if (userStatus == 1)
									{
										myListValues.put("ML_PERMIT", 1);
									}
									else if (userStatus == 2)
									{
										myListValues.put("ML_PERMIT", 2);
									}
									
									if (myListValues.size() > 0)
									{
										db.update("cpc_my_lists", myListValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
									}
								}
							}
							
							if (GeneralUtility.isValid(userListDto.getAppIdLmd()))
							{
								cv.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
								cv.put("UL_APP_ID_DELTA", maxDeltaClient);
								cv.put("UL_APP_ID_LMD", Long.parseLong(userListDto.getAppIdLmd()));
							}
							
							// A new share row gets only the fields the server sent, plus the list
							// id, the email and the max delta.
							db.insert("cpc_user_list", null, cv);
						}
					}
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
			// Rethrown after logging so applyCloudSyncChanges counts the list as failed. The
			// finally block ends the transaction, rolling it back, before the exception leaves
			// this method.
			throw e;
		}
		finally
		{
			db.endTransaction();
		}
	
	}

	/**
	 * Merges two sync statuses. Equal values stay, 58 always wins, 52 sticks once reached, and 51
	 * holds unless the new value is 52. Example: (55, 57) gives 57, (51, 57) gives 51, (51, 52)
	 * gives 52, and (52, 51) gives 52.
	 */
	private static int getConsolidatedSyncStatus(int previousSyncStatus, int currentSyncStatus)
	{
		if(previousSyncStatus == currentSyncStatus)
			return currentSyncStatus;

		//async status (58) always wins
		if( currentSyncStatus == 58 )
			return currentSyncStatus;

		//current status is definitely not async
		if (previousSyncStatus == 52)
			return 52;

		//previous status 51 is kept unless the current status is 52
		if(previousSyncStatus == 51 && currentSyncStatus != 52)
			currentSyncStatus = previousSyncStatus;
		return currentSyncStatus;
	}
	
	/**
	 * Each server URL getter reads one settings key (slu, scu, sfu, scp, ssu or tsu) and returns
	 * null unless exactly one row exists. updateCloudSettings rewrites these rows.
	 */
	public String getCloudServerLoginUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'slu'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1))
			{
				return null;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		}
		catch(Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for username ", e);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	
	
	public String getCloudServerCreateAccountUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'scu'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1))
			{
				return null;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		}
		catch(Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for username ", e);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	

	public String getCloudServerForgotPasswordUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'sfu'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1))
			{
				return null;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		}
		catch(Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for username ", e);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	

	public String getCloudServerChangePasswordUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'scp'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1))
			{
				return null;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		}
		catch(Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for username ", e);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	

	public String getCloudServerSyncUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'ssu'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1))
			{
				return null;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		}
		catch(Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for username ", e);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	

	public String getCloudServerTimeCheckUrl() 
	{
		String urlToReturn = null;		
		Cursor c = null;		
		try
		{					
			c = db.query(false, "cpc_settings" , null,
            		"SE_KEY = 'tsu'",
                    null, null, null, null, null);
			if(c == null || (c.getCount() > 1) || (c.getCount() < 1)) {
				return null;
			}
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			urlToReturn = c.getString(c.getColumnIndex("SE_VALUE"));			
		} catch(Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check url ", e);
		} finally {
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return urlToReturn;
	}	

	// Get the highest item order within a particular category
	private int getMaxListItemOrder(String categoryLinkId) 
	{
		// Includes deleted items, so a new item always goes after every row ever placed in the
		// category. Example: orders 1 to 4 with 4 deleted make the next order 5. Returns 0 for an
		// empty category or on error.
		Cursor c = null;
		try {
			c = db.query(false, "cpc_list" , null,
                	"C_ID = ?",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER DESC ", "1");
			if(c == null || (c.getCount() < 1)) {
				return 0;
			}	
	    	
			if (c.getCount() > 0) {
	            c.moveToFirst();
	        }
			return c.getInt(c.getColumnIndex("I_ORDER"));			
		} catch(Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		}
		finally {
			if(c != null && !c.isClosed())
				c.close();
		}
		return 0;
	}

	/**
	 * Adds a category at the end of the list and returns its new C_ID. Returns null if anything
	 * failed, in which case the insert was rolled back.
	 */
	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		String categoryLinkId = null;
		db.beginTransaction();
		try
		{
			// nextDelta is field change delta for the associated list
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(myListsLinkId, categoryTitle, nextDelta);

			//update list delta
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);
        	db.setTransactionSuccessful();	        
	    } catch(Exception e) {
	      	Log.e("uc_cat_update", "Unable to add new category ", e);
	      	categoryLinkId = null;
	    } finally {
	    	db.endTransaction();
		}
		return categoryLinkId;
	}

	/**
	 * Adds an item with no notes and no unit, using GeneralUtility.NO_VALUE for quantity and
	 * amount, at the end of its category. Failures are only logged.
	 */
	public void addNewItem(String itemTitle, String categoryLinkId,	String myListsLinkId) {
		db.beginTransaction();
		try
		{
			// nextDelta is field change delta for the associated list
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, 
					GeneralUtility.NO_VALUE, GeneralUtility.NO_VALUE, null, 
					nextDelta);			
			//update List delta
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

        	db.setTransactionSuccessful();	        
	    }catch(Exception e) {
	      	Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
	    } finally {
	    	db.endTransaction();
		}
	}

	/**
	 * Reactivates an existing share row for this email and list, or inserts a new one. Either way
	 * the list counter advances.
	 */
	public void addNewUserList(String emailId, String myListsLinkId) {		
		db.beginTransaction();
		try {
			// nextDelta is field change delta for the associated list
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			UserList existingUserList = getUserList(emailId, myListsLinkId);
			
			if(existingUserList != null) {
				resurrectUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, nextDelta);				
			} else {
				addNewUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, nextDelta);
			}
			
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);
        	db.setTransactionSuccessful();	        
        } catch(Exception e) {
	      	Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailId 
	      			+ " and mylistslinkId =" + myListsLinkId, e);
	    } finally {
	    	db.endTransaction();
		}
	}
	
	/**
	 * Appends the new item at the end of the category, then moves it up one step at a time until
	 * it takes the order of the item that followed afterThisItem. Example: adding after item 2
	 * among orders 1 to 5, the new item starts at 6 and moves to 5, 4 and 3, pushing the old 3 to
	 * 5 down one each.
	 */
	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle,	String categoryLinkId,
			String myListsLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		Long newItemId = null;
			try {
				ItemList afterThisItem =  getItem(afterThisItemId);
				//sanity checks
				if(afterThisItem == null) {
					return null;
				}
				// nextDelta is field change delta for the associated list
				long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				
				newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, 
						measurementAmount, measurementUnit, nextDelta);
				ItemList newItem = getItem(newItemId);
				int afterThisItemOrder = afterThisItem.getOrder();
				int newItemOrder = newItem.getOrder();
				ItemList nextItemList = getNextItemList(afterThisItemOrder, categoryLinkId);

				int nextItemListOrder = nextItemList.getOrder();
				
				//start at the bottom of the category and move the new item up
				while (newItemOrder != nextItemListOrder && newItemOrder > 0) { 							
					// Every swap reuses nextDelta, the same delta as the insert, so the whole
					// operation raises the counter by one.
					newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), nextDelta);
				}	
				//update List delta
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

	        	db.setTransactionSuccessful();	        
		    }catch(Exception e) {
		      	Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		      	newItemId = null;
		    } finally {
		    	db.endTransaction();
			}
			return newItemId;
	}

	/**
	 * Same walk as addNewItemAfterThis, but it stops at the order beforeThisItem had, so the new
	 * item takes that slot and the old item moves down one.
	 */
	public Long addNewItemBeforeThis(Long beforeThisItemId, String itemTitle,	
			String categoryLinkId, String myListsLinkId, String notes, 
				float quantity, float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		Long newItemId = null;
			try {
				ItemList beforeThisItem =  getItem(beforeThisItemId);
				//sanity checks
				if(beforeThisItem == null) {
					return null;
				}
				// nextDelta is field change delta for the associated list
				long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;

				newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, 
						measurementAmount, measurementUnit, nextDelta);
				ItemList newItem = getItem(newItemId);
				int beforeThisItemOrder = beforeThisItem.getOrder();
				int newItemOrder = newItem.getOrder();
				// The loop also stops on -1, which moveUpItemListWithoutTransaction returns when
				// nothing is above.
				while (newItemOrder != beforeThisItemOrder && newItemOrder > 0) { 														
					newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), nextDelta);
				}
				//update List delta
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

	        	db.setTransactionSuccessful();	        
		    }catch(Exception e) {
		      	Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		      	newItemId = null;
		    } finally {
		    	db.endTransaction();
			}
			return newItemId;
	}
	
	/**
	 * Returns the inserted row id, or -1 if an exception occurs, since the insert is then rolled
	 * back.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId,	String myListsLinkId, 
			String notes, float quantity, float measurementAmount, String measurementUnit) {		
		// rowId is the insert's row id, or -1 when the insert fails.
		long rowId = -1;
		db.beginTransaction();
		try
		{
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			rowId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, 
					measurementAmount, measurementUnit, nextDelta);
			
			//update List delta
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

        	db.setTransactionSuccessful();	        
	    }catch(Exception e) {
	      	Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
	      	rowId = -1;
	    } finally {
	    	db.endTransaction();
		}
	    return rowId;
	}

	public String addNewCategoryWithExceptionWithoutTransaction(
			String myListsLinkId, String categoryTitle, long delta) {

		// The new category goes after the highest existing order, counting deleted categories.
		// Every field is stamped with the caller's delta. The new UUID is returned as its C_ID.
		int categoryOrder = getMaxCategoryOrder(myListsLinkId) + 1;		
		long lastModifiedTime = GeneralUtility.getCurrentTime();
		
		ContentValues cv = new ContentValues();
		
		//category max delta
		cv.put("C_MAX_DELTA", Long.valueOf(delta));
			
		//category title
    	cv.put("O_TITLE", categoryTitle);
    	cv.put("O_TITLE_DELTA", Long.valueOf(delta));
    	cv.put("O_TITLE_LMD", Long.valueOf(lastModifiedTime));
		    	
		//category status
		cv.put("O_STATUS", Integer.valueOf(1));      	
		cv.put("O_STATUS_DELTA", Long.valueOf(delta));	
    	cv.put("O_STATUS_LMD", Long.valueOf(lastModifiedTime));        			
    	
    	//category order
        cv.put("C_ORDER", Integer.valueOf(categoryOrder));  
        cv.put("C_ORDER_DELTA", Long.valueOf(delta));
    	cv.put("C_ORDER_LMD", Long.valueOf(lastModifiedTime));	
    	
    	//category id and owning list id
		String uuid = GeneralUtility.getUUID();				
		cv.put("C_ID", uuid);
		cv.put("ML_ID", myListsLinkId);
		cv.put("ML_ID_DELTA", Long.valueOf(delta));
    	cv.put("ML_ID_LMD", Long.valueOf(lastModifiedTime));			
				
		cv.put("CREATED_BY", "_guest");		    			    
		            
		// The caller commits the insert and saves the list counter.
		db.insert("cpc_category", null, cv);					
		return uuid;
	}
	
	/**
	 * New share row for an invited email, with active status 1 and owner status 2. amIListOwner
	 * only accepts owner status 1, so it reports false for this row.
	 */
	public void addNewUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long delta) {		
		long lastModifiedTime = GeneralUtility.getCurrentTime();
		
		ContentValues cv = new ContentValues();
		
		cv.put("UL_EMAIL_ID", emailId);
		cv.put("ML_ID", myListsLinkId);
		
		//user list max delta
		cv.put("UL_MAX_DELTA", Long.valueOf(delta));
			
		//app id
    	cv.put("UL_APP_ID", Integer.valueOf(42));
    	cv.put("UL_APP_ID_DELTA", Long.valueOf(delta));
    	cv.put("UL_APP_ID_LMD", Long.valueOf(lastModifiedTime));
    	
    	//display order
    	cv.put("UL_ORDER", Integer.valueOf(1));
    	cv.put("UL_ORDER_DELTA", Long.valueOf(delta));
    	cv.put("UL_ORDER_LMD", Long.valueOf(lastModifiedTime));	
    	
    	//ownership status
    	cv.put("UL_O_STATUS", Integer.valueOf(2));
    	cv.put("UL_O_STATUS_DELTA", Long.valueOf(delta));
    	cv.put("UL_O_STATUS_LMD", Long.valueOf(lastModifiedTime));	
    	
    	//active status
    	cv.put("UL_STATUS", Integer.valueOf(1));
    	cv.put("UL_STATUS_DELTA", Long.valueOf(delta));
    	cv.put("UL_STATUS_LMD", Long.valueOf(lastModifiedTime));	
    					            
		db.insert("cpc_user_list", null, cv);		            
	}	

	/**
	 * Only UL_STATUS goes back to 1. Order, owner status and app id keep their earlier values.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long delta) {
		long lastModifiedTime = GeneralUtility.getCurrentTime();
		
		ContentValues cv = new ContentValues();
				
		//user list max delta
		cv.put("UL_MAX_DELTA", Long.valueOf(delta));
		
		//active status
    	cv.put("UL_STATUS", Integer.valueOf(1));
    	cv.put("UL_STATUS_DELTA", Long.valueOf(delta));
    	cv.put("UL_STATUS_LMD", Long.valueOf(lastModifiedTime));	
    					            
		db.update("cpc_user_list", cv, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { String.valueOf(myListsLinkId), String.valueOf(emailId) });		            
	}
	
	public long addNewItemWithExceptionWithoutTransaction(
			String itemTitle, String categoryLinkId, String myListsLinkId,
				String notes, float quantity, float measurementAmount,
				String measurementUnit, long delta) {
		
		// The new item goes after the category's highest order, deleted items included. It starts
		// unchecked (STATE 0) and active (I_STATUS 1), with every field stamped by the caller's
		// delta. The return value is the insert's row id, which callers pass to getItem.
		int listItemOrder = getMaxListItemOrder(categoryLinkId);
		listItemOrder += 1;
		long lastModifiedTime = GeneralUtility.getCurrentTime();
		
		ContentValues cv = new ContentValues();			
				
		//list max delta
		cv.put("I_MAX_DELTA", Long.valueOf(delta));
		
		//category id
    	cv.put("C_ID", categoryLinkId);
    	cv.put("C_ID_DELTA", Long.valueOf(delta));
    	cv.put("C_ID_LMD", Long.valueOf(lastModifiedTime));
    	//my lists id
		cv.put("ML_ID", myListsLinkId);
		cv.put("ML_ID_DELTA", Long.valueOf(delta));
    	cv.put("ML_ID_LMD", Long.valueOf(lastModifiedTime));
    	//item id 
		String uuid = GeneralUtility.getUUID();				
		cv.put("I_ID", uuid);
		//created by
		cv.put("CREATED_BY", "_guest");					
		
		//list item title
		cv.put("O_TITLE", itemTitle);
		cv.put("O_TITLE_DELTA", Long.valueOf(delta));
    	cv.put("O_TITLE_LMD", Long.valueOf(lastModifiedTime));
		
    	//list item state
		cv.put("STATE", Integer.valueOf(0));      	
		cv.put("STATE_DELTA", Long.valueOf(delta));	
    	cv.put("STATE_LMD", Long.valueOf(lastModifiedTime));        			
    	
    	//list item order
        cv.put("I_ORDER", Integer.valueOf(listItemOrder));  
        cv.put("I_ORDER_DELTA", Long.valueOf(delta));
    	cv.put("I_ORDER_LMD", Long.valueOf(lastModifiedTime));	

    	//list item notes
        cv.put("I_NOTES", notes);  
        cv.put("I_NOTES_DELTA", Long.valueOf(delta));
    	cv.put("I_NOTES_LMD", Long.valueOf(lastModifiedTime));	

    	//list item quantity
        cv.put("I_QTY", Float.valueOf(quantity));  
        cv.put("I_QTY_DELTA", Long.valueOf(delta));
    	cv.put("I_QTY_LMD", Long.valueOf(lastModifiedTime));	
        
    	//list item measurement amount
        cv.put("I_MSR_A", Float.valueOf(measurementAmount));  
        cv.put("I_MSR_A_DELTA", Long.valueOf(delta));
    	cv.put("I_MSR_A_LMD", Long.valueOf(lastModifiedTime));	

    	//list item measurement unit
        cv.put("I_MSR_U", measurementUnit);  
        cv.put("I_MSR_U_DELTA", Long.valueOf(delta));
    	cv.put("I_MSR_U_LMD", Long.valueOf(lastModifiedTime));	

    	//list item status
        cv.put("I_STATUS", Integer.valueOf(1));            
		cv.put("I_STATUS_DELTA", Long.valueOf(delta));	
    	cv.put("I_STATUS_LMD", Long.valueOf(lastModifiedTime));        			
			
		return db.insert("cpc_list", null, cv);	
	}
	
	/**
	 * Returns the list title for a link id, whatever the list's status. Returns null unless
	 * exactly one row matches.
	 */
	public String getListName(String myListsLinkId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "cpc_my_lists" , null,
                	"ML_ID = ?",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if(cursor == null || (cursor.getCount() > 1) || (cursor.getCount() < 1))
			{
				return null;
			}	
	    	
			if (cursor.getCount() > 0) {
	            cursor.moveToFirst();
	        }
			return cursor.getString(cursor.getColumnIndex("O_TITLE"));			
		} catch(Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list LINK ID =" + myListsLinkId, e);
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}

	/**
	 * Exact, case-sensitive title match among visible lists. Returns null when no list or several
	 * lists match. isListNameExists, by contrast, ignores case.
	 */
	public String getMyListsLinkId(String listName) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "cpc_my_lists" , null,
                	"O_TITLE = ?" + 
                	" and O_STATUS = 1" + 
                	" and ML_PERMIT = 1",
                    new String[] { String.valueOf(listName) }, null, null, null, null);
			if(cursor == null || (cursor.getCount() > 1) || (cursor.getCount() < 1))
			{
				return null;
			}	
	    	
			if (cursor.getCount() > 0) {
	            cursor.moveToFirst();
	        }
			return cursor.getString(cursor.getColumnIndex("ML_ID"));			
		} catch(Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name ="  + listName, e);
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}

	//*****************************

	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String title){
		// Builds plain text: the title and a blank line, then each category title followed by its
		// items. Items are indented with [x] or [ ] and have indented extra lines for
		// quantity/measurement and for notes. A blank line ends each category that has items.
		Cursor cItems = null;
		Cursor cCategories = null;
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
					// The category cursor moves on before the items are read, so the loop test
					// sees the next category.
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
							// Quantity and measurement share one indented line, and its newline is
							// written once after both.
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
						strb.append("\n");
					}
					// The item cursor is closed for each category. The finally block catches the
					// last one if an exception interrupts the loop.
					if(cItems != null){
						cItems.close();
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
		// True when a personal password hash is stored under p_p and passes isValid.
		String existingPassword = getPersonalPassword();
		return GeneralUtility.isValid(existingPassword);
	}

	//*****************************

	public boolean isAppBetaExpired(){
		// Once the stored time has passed, this returns true and moves the stored time 48 hours
		// (172,800,000 ms) past now, so calls within that window return false. A missing or
		// unparsable value counts as not expired.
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
		// True when no check has been recorded (-1) or the interval has elapsed. Example: last
		// check at 1,000,000 ms, interval 172,800,000 and now 100,000,000: 99,000,000 elapsed is
		// less, so false. A missing interval (-1) always gives true.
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
		// Returns the beta setting as text, or null when it is missing, duplicated or unreadable.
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
		// Returns the last successful server time check in ms. Returns -1 when it is missing; the
		// seeded value is also -1.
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
		// Returns the time check interval in ms, or -1 when it is missing. It is seeded as 48
		// hours.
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
		// Deletes every row under the purchase key, so none is left behind.
		try {
			db.delete("cpc_settings", "SE_KEY = 'com.solsavio.collegepackingchecklistfreegoogle.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	//*****************************

	public void insertGoogleIAPPurchaseRecord(String purchaseRecord){
		try {
			// Deleting first keeps a single row, which populateGoogleIAPPurchaseStatus requires
			// before it will read the receipt.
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
		// Sets the shared status in Constants: 3 when there is not exactly one row, 1 when a valid
		// receipt is stored, and 4 on a query error. An invalid stored receipt is deleted and the
		// status stays 3.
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
		// Returns the stored personal password value. authorizeUser compares it with an MD5 of the
		// entered text. Returns null unless exactly one p_p row exists.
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
		// Flattens a list into FileRows in display order: a row holding only the title for each
		// category, followed by a row for each active item with title, notes, quantity,
		// measurement and checked flag. pasteListIntoList depends on this ordering.
		Cursor cItems = null;
		Cursor cCategories = null;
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
							// STATE 1 becomes checked; any other value becomes unchecked.
							if(listItem.getState() == 1){
								fileItemRow.setChecked(true);
							}else{
								fileItemRow.setChecked(false);
							}

							fileRows.add(fileItemRow);
							cItems.moveToNext();
						}
					}
					if(cItems != null){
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
		// A null input is always refused. With no stored password any non-null input passes.
		// Otherwise the input passes when its MD5 matches, and the last-access time that
		// isAccessGranted checks is then refreshed.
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
		// Renames a list found by row id, stamping the title with the list's next delta so sync
		// sends the new name. An unknown id is logged and rolled back.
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
		// Overwrites the counter with the given value. Callers pass the value they read plus one,
		// so passing a lower value would move the counter back.
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CURR_LATEST_CLIENT_DELTA", pLatestClientDelta);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//**************************************

	public void updateClientDeltaSyncedWithServer(String pMyListLinkId, long pLatestClientDelta){
		// Records the delta the server is known to hold. getSyncableContent sends only fields
		// above it.
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CLIENT_DELTA_SYNC_SERVER", pLatestClientDelta);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//************************************************


	public void updateClientDeltaSentToServer(String pMyListLinkId, long pLatestClientDeltaSentToServer){
		// Records the counter value included in the last payload.
		ContentValues currentDeltasValues = new ContentValues();
		currentDeltasValues.put("ML_CLIENT_DELTA_SENT_SERVER", pLatestClientDeltaSentToServer);
		String where_clause = "ML_ID = ?";
		db.update("cpc_my_lists", currentDeltasValues, where_clause, new String[]{String.valueOf(pMyListLinkId)});
	}

	//*****************************************

	public boolean copyOrMoveList(Long listId, int copyOrMoveConstantValue) {

		// Records a list as the clipboard entry (type 1), replacing any earlier entry. The copy
		// itself happens later, in pasteListIntoList.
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

		// Records a category as the clipboard entry (type 2), with its title for display. The
		// entry is read back by getPasteable.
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

		// Records an item as the clipboard entry (type 3), replacing any earlier one.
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
		// The outer transaction wraps creation, paste and reordering, so a failure in any of them
		// undoes the new list.
		db.beginTransaction();
		try {
			fromDuplicateList = getMyList(listIdToDuplicate);
			if (fromDuplicateList == null) {
				return false;
			}
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList + " Copy";
			// The name check ignores case, so an existing "List copy" already blocks "List Copy"
			// and another " Copy" is appended.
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
			// Example: source at order 2 and next list at 3. The new list, created at 6, moves to
			// 5, 4 and then 3, where the loop stops.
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
		// Unlike duplicateList, no name-uniqueness loop: a second copy gets the same "... Copy"
		// title.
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

	/**
	 * Owns the schema. It creates tables, indexes and seed data for a new database, upgrades
	 * versions 2 to 4 to version 5, and provides the list-insert and CSV-import helpers that
	 * DBHelper calls with its own handle.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Used to open the raw resources that seed the help and packing lists.
		 */
		private Context context;

		public DBOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory,
				int databaseVersion) {
			super(context, databaseName, cursorFactory, databaseVersion);
			this.context = context;
		}

		/**
		 * Creates every table in its version-5 form, so a new install never passes through
		 * onUpgrade. A SQLException is logged rather than thrown, which leaves whatever was
		 * created before it.
		 */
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

				// Settings are seeded first because addNewListWithoutTransaction reads the u row
				// to link the seeded lists to that username.
				prepopulateSettingsTable(db);
				prepopulateDb(db, R.raw.help, "Help");
				prepopulateDb(db, R.raw.collegepackinglist, "College Packing List");
			} catch (SQLException createTableException) {
				Log
						.e("uc_oncreate", "Error while creating DB for the first time.",
								createTableException);
			}
		}

		/**
		 * Seeds one settings row for each server endpoint key. updateCloudSettings can replace
		 * them later.
		 */
		public void prepopulateSettingsTableWithCloudServerUrls( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "slu" );
			values.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/login" );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			values1.put( "SE_KEY", "sfu" );
			values1.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/forgotPassword" );
			db.insert( "cpc_settings", null, values1 );

			ContentValues values2 = new ContentValues();
			values2.put( "SE_KEY", "scu" );
			values2.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/createAccount" );
			db.insert( "cpc_settings", null, values2 );

			ContentValues values3 = new ContentValues();
			values3.put( "SE_KEY", "scp" );
			values3.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/changePassword" );
			db.insert( "cpc_settings", null, values3 );

			ContentValues values4 = new ContentValues();
			values4.put( "SE_KEY", "ssu" );
			values4.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/sync/sync" );
			db.insert( "cpc_settings", null, values4 );

			ContentValues values5 = new ContentValues();
			values5.put( "SE_KEY", "tsu" );
			values5.put( "SE_VALUE", "http://sync.listservice.example/SyncServer/time/time" );
			db.insert( "cpc_settings", null, values5 );
		}

		/**
		 * This method will prepopulate the settings table with the Checked Behavior preference.
		 */
		public void prepopulateSettingsTableWithCheckedBehavior( SQLiteDatabase db ) {
			// Seeds checked behavior 3, which the item cursor treats as its default: checked and
			// unchecked items mixed.
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "i_cb" );
			values.put( "SE_VALUE", 3 );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with the Beta flag preference.
		 */
		public void prepopulateSettingsTableWithBetaFlag( SQLiteDatabase db ) {
			// Seeds the beta setting that isAppBetaExpired reads.
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "beta" );
			values.put( "SE_VALUE", String.valueOf( 1416027600000l ) );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with a default (temp) username-password.
		 */
		public void prepopulateSettingsTableWithUserNamePassword( SQLiteDatabase db ) {
			// Seeds the u and p settings. getCloudSyncStatus returns 1 while u is still TEMP.
			ContentValues userNameValues = new ContentValues();
			userNameValues.put( "SE_KEY", "u" );
			userNameValues.put( "SE_VALUE", "TEMP" );
			db.insert( "cpc_settings", null, userNameValues );

			ContentValues passwordValues = new ContentValues();
			passwordValues.put( "SE_KEY", "p" );
			passwordValues.put( "SE_VALUE", "TEMPPASS" );
			db.insert( "cpc_settings", null, passwordValues );
		}

		/**
		 * This method will prepopulate the settings table with the lists, categories and items sort types.
		 */
		public void prepopulateSettingsTableWithSortTypes( SQLiteDatabase db ) {

			// Seeds all three sort keys with 2, which sends each cursor builder to its
			// manual-order branch.
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "myl_s" );
			values.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			values1.put( "SE_KEY", "c_s" );
			values1.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values1 );

			ContentValues values2 = new ContentValues();
			values2.put( "SE_KEY", "i_s" );
			values2.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values2 );
		}

		/**
		 * This method will prepopulate the settings table with default measurement unit.
		 */
		public void prepopulateSettingsTableWithDefaultMeasurementUnit( SQLiteDatabase db ) {
			// Seeds the default measurement unit index that getDefaultMeasurementUnitIndex reads.
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "l_mu" );
			values.put( "SE_VALUE", "13" );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method returns the default export folder on the device
		 */
		public static String getDefaultExternalStorageDirectory() {
			// Builds the default export folder as the external storage root plus /listdata/.
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			dir += "/listdata/";
			return dir;
		}

		/**
		 * This method will prepopulate the settings table with the default export location.
		 */
		public void prepopulateSettingsTableWithExportLocation( SQLiteDatabase db ) {
			// Seeds ex_p with the default export folder.
			ContentValues values = new ContentValues();
			String solsavioPath = getDefaultExternalStorageDirectory();

			values.put( "SE_KEY", "ex_p" );
			values.put( "SE_VALUE", solsavioPath );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with the backup time, one week from now.
		 */
		public void prepopulateSettingsTableWithLastBackupTime( SQLiteDatabase db ) {
			// Seeds l_b with now plus one week: 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms.
			ContentValues values = new ContentValues();

			long oneweek = ( 1000l * 60 * 60 * 24 * 7 );
			long nextBackupTime = new Date().getTime() + oneweek;

			values.put( "SE_KEY", "l_b" );
			values.put( "SE_VALUE", nextBackupTime );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the time check values in the settings table.
		 */
		public void prepopulateSettingsTableWithTimeCheckValues( SQLiteDatabase db ) {
			// l_ts -1 means no time check yet, so isItTimeToCheckTime returns true. ts_i is 48
			// hours, which is 172,800,000 ms.
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "l_ts" );
			values.put( "SE_VALUE", -1 );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			long twoDays = ( 1000l * 60 * 60 * 48 );
			values1.put( "SE_KEY", "ts_i" );
			values1.put( "SE_VALUE", twoDays );
			db.insert( "cpc_settings", null, values1 );
		}

		/**
		 * One try covers every seed, so a failure stops the seeds that remain and is only logged.
		 */
		public void prepopulateSettingsTable( SQLiteDatabase db ) {
			try {
				prepopulateSettingsTableWithExportLocation( db );
				prepopulateSettingsTableWithLastBackupTime( db );
				prepopulateSettingsTableWithSortTypes( db );

				prepopulateSettingsTableWithDefaultMeasurementUnit( db );
				prepopulateSettingsTableWithCheckedBehavior( db );
				prepopulateSettingsTableWithBetaFlag( db );
				prepopulateSettingsTableWithUserNamePassword( db );
				prepopulateSettingsTableWithTimeCheckValues( db );
				prepopulateSettingsTableWithCloudServerUrls( db );
			} catch( Exception e ) {
				Log.e( "uc_oncreate", "Error while creating settings table", e );
			}
		}

		/**
		 * Inserts a visible list at the bottom of the order, with its counter and max delta at 1
		 * and the sent and synced deltas at 0, so the first sync sends it. It also adds an owner
		 * share row for the stored username at the same order. Returns the new UUID.
		 */
		public String addNewListWithoutTransaction( String listOName, SQLiteDatabase db ) {
			int max = this.getMaxMyListsOrder( db ) + 1;
			String myListsLinkId = GeneralUtility.getUUID();

			long currTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put( "ML_ID", myListsLinkId );
			values.put( "ML_CURR_LATEST_CLIENT_DELTA", 1 );
			values.put( "ML_CLIENT_DELTA_SENT_SERVER", 0 );
			values.put( "ML_CLIENT_DELTA_SYNC_SERVER", 0 );
			values.put( "ML_SERVER_DELTA", 0 );
			values.put( "ML_MAX_DELTA", 1 );

			values.put( "O_TITLE", listOName );
			values.put( "O_TITLE_DELTA", 1 );
			values.put( "O_TITLE_LMD", currTime );

			// 1 means active
			values.put( "O_STATUS", 1 );
			values.put( "O_STATUS_DELTA", 1 );
			values.put( "O_STATUS_LMD", currTime );

			values.put( "ML_ORDER", max );
			values.put( "ML_PERMIT", 1 );

			db.insert( "cpc_my_lists", null, values );

			// Link the new list to the current user
			ContentValues values1 = new ContentValues();
			values1.put( "UL_EMAIL_ID", getUsername( db ) );
			values1.put( "ML_ID", myListsLinkId );
			values1.put( "UL_MAX_DELTA", 1 );
			values1.put( "UL_ORDER", max );
			values1.put( "UL_ORDER_DELTA", 1 );
			values1.put( "UL_ORDER_LMD", currTime );
			// 1 is active
			values1.put( "UL_O_STATUS", 1 );
			values1.put( "UL_O_STATUS_DELTA", 1 );
			values1.put( "UL_O_STATUS_LMD", currTime );
			values1.put( "UL_STATUS", 1 );
			values1.put( "UL_STATUS_DELTA", 1 );
			values1.put( "UL_STATUS_LMD", currTime );
			values1.put( "UL_APP_ID", 42 );
			values1.put( "UL_APP_ID_DELTA", 1 );
			values1.put( "UL_APP_ID_LMD", currTime );

			db.insert( "cpc_user_list", null, values1 );
			return myListsLinkId;
		}

		/**
		 * Returns the highest ML_ORDER across all list rows, deleted ones included, or 0 when
		 * there are none.
		 */
		private int getMaxMyListsOrder( SQLiteDatabase db ) {
			Cursor myListsCursor = null;
			int max = 0;

			try {
				String[] columns = null;
				String where = null;
				String[] args = null;
				String groupBy = null;
				String having = null;
				String orderBy = "ML_ORDER" + " DESC ";
				String limit = "1";

				myListsCursor = db.query( false, "cpc_my_lists", columns, where, args, groupBy, having, orderBy, limit );

				if( myListsCursor == null || myListsCursor.getCount() < 1 ) {
					return max;
				}

				if( myListsCursor.getCount() > 0 ) {
					myListsCursor.moveToFirst();
				}

				max = myListsCursor.getInt( myListsCursor.getColumnIndex( "ML_ORDER" ) );

			} catch( Exception e ) {
				Log.e( "uc_mylists_query", "Unable to query for maximum my lists order ", e );
			} finally {
				if( myListsCursor != null && !myListsCursor.isClosed() )
					myListsCursor.close();
			}
			return max;
		}

		/**
		 * Get the current logged in users email id
		 */
		private String getUsername( SQLiteDatabase db ) {
			// Reads the u setting with the given handle. Returns null unless exactly one row
			// exists.
			Cursor userNameCursor = null;

			try {
				String[] columns = null;
				String where = "SE_KEY" + " = 'u'";
				String[] args = null;
				String groupBy = null;
				String having = null;
				String orderBy = null;

				userNameCursor = db.query( false, "cpc_settings", columns, where, args, groupBy, having, orderBy, null );

				if( ( userNameCursor == null ) || ( userNameCursor.getCount() > 1 ) || ( userNameCursor.getCount() < 1 ) ) {
					return null;
				}

				if( userNameCursor.getCount() > 0 ) {
					userNameCursor.moveToFirst();
				}

				String email = userNameCursor.getString( userNameCursor.getColumnIndex( "SE_VALUE" ) );
				return email;

			} catch( Exception e ) {
				Log.e( "uc_settings_query", "Unable to query for username ", e );
			} finally {
				if( userNameCursor != null && !userNameCursor.isClosed() )
					userNameCursor.close();
			}
			return null;
		}

		/**
		 * Creates a new list from CSV rows read from the given reader. A row with a
		 * value in the first column starts a new category; otherwise the row is an item
		 * of the current category.
		 *
		 * @param reader
		 * @param listName
		 * @param db
		 * @return false if the input could not be read or a row has neither a category nor an item
		 */
		public boolean insertListFromReader( Reader reader, String listName, SQLiteDatabase db ) {
			CsvReader cReader = null;
			try {
				cReader = new CsvReader( reader );
				// Orders restart with each import: categories count from 1, and items count from 1
				// within each category.
				int categoryOrder = 1;
				int listItemOrder = 1;
				String categoryLinkId = null;
				String[] rowFields;

				String myListsLinkId = this.addNewListWithoutTransaction( listName, db );
				if( myListsLinkId == null ) {
					return false;
				}

				while( ( rowFields = cReader.readNext() ) != null ) {
					// Skip the header row; the check ignores case and surrounding spaces
					if( ( rowFields.length > 0 ) && ( rowFields[0].toLowerCase().trim().equals( "category" ) ) ) {
						continue;
					}

					String catName = null, listOName = null;
					String itemChecked = null, itemNotes = null, itemQty = null, itemMeasure = null, itemMeasureUnit = null;

					// Column layout: 0 category, 1 item title, 2 checked, 3 notes, 4 quantity, 5
					// amount, 6 unit. A row with a category ignores its other columns. Example:
					// ",Socks,y,,3" is a checked Socks item with quantity 3.
					if( ( rowFields.length > 0 ) && ( !rowFields[0].trim().equals( "" ) ) ) {
						catName = rowFields[0].trim();
					} else if( !( ( rowFields.length > 1 ) && ( !rowFields[1].trim().equals( "" ) ) ) ) {
						// A row with neither a category nor an item title ends the import with
						// false. Rows inserted before it are not removed here.
						return false;
					} else {
						listOName = rowFields[1].trim();
						if( ( rowFields.length > 2 ) && ( !rowFields[2].trim().equals( "" ) ) ) {
							itemChecked = rowFields[2].trim();
						}
						if( ( rowFields.length > 3 ) && ( !rowFields[3].trim().equals( "" ) ) ) {
							itemNotes = rowFields[3].trim();
						}
						if( ( rowFields.length > 4 ) && ( !rowFields[4].trim().equals( "" ) ) ) {
							itemQty = rowFields[4].trim();
						}
						if( ( rowFields.length > 5 ) && ( !rowFields[5].trim().equals( "" ) ) ) {
							itemMeasure = rowFields[5].trim();
						}
						if( ( rowFields.length > 6 ) && ( !rowFields[6].trim().equals( "" ) ) ) {
							itemMeasureUnit = rowFields[6].trim();
						}
					}

					if( catName != null ) {
						categoryLinkId = GeneralUtility.getUUID();
						String title = catName;
						long currTime = GeneralUtility.getCurrentTime();

						ContentValues values = new ContentValues();
						values.put( "O_TITLE", title );
						values.put( "O_TITLE_DELTA", 1 );
						values.put( "O_TITLE_LMD", currTime );

						values.put( "C_ORDER", categoryOrder );
						values.put( "C_ORDER_DELTA", 1 );
						values.put( "C_ORDER_LMD", currTime );

						categoryOrder++;
						values.put( "C_ID", categoryLinkId );

						values.put( "ML_ID", myListsLinkId );
						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						values.put( "C_MAX_DELTA", 1 );

						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						// 1 is active
						values.put( "O_STATUS", 1 );
						values.put( "O_STATUS_DELTA", 1 );
						values.put( "O_STATUS_LMD", currTime );
						values.put( "CREATED_BY", "_solsavio" );

						db.insert( "cpc_category", null, values );
						listItemOrder = 1;
						continue;
					}
					if( listOName != null ) {
						String listItemLinkId = GeneralUtility.getUUID();
						String title = listOName;
						long currTime = GeneralUtility.getCurrentTime();

						ContentValues values = new ContentValues();
						values.put( "I_MAX_DELTA", 1 );

						values.put( "C_ID", categoryLinkId );
						values.put( "C_ID_DELTA", 1 );
						values.put( "C_ID_LMD", currTime );

						values.put( "ML_ID", myListsLinkId );
						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						values.put( "I_ID", listItemLinkId );
						// Only a lower-case y marks the item checked; anything else leaves it
						// unchecked.
						if( ( itemChecked != null ) && ( "y".equals( itemChecked ) ) ) {
							values.put( "STATE", 1 );
						} else {
							values.put( "STATE", 0 );
						}
						values.put( "STATE_DELTA", 1 );
						values.put( "STATE_LMD", currTime );

						values.put( "I_ORDER", listItemOrder );
						values.put( "I_ORDER_DELTA", 1 );
						values.put( "I_ORDER_LMD", currTime );
						listItemOrder++;

						values.put( "O_TITLE", title );
						values.put( "O_TITLE_DELTA", 1 );
						values.put( "O_TITLE_LMD", currTime );

						values.put( "CREATED_BY", "_solsavio" );

						if( GeneralUtility.isValid( itemNotes ) ) {
							values.put( "I_NOTES", itemNotes );
							values.put( "I_NOTES_DELTA", 1 );
							values.put( "I_NOTES_LMD", currTime );
						} else {
							values.put( "I_NOTES_DELTA", 0 );
							values.put( "I_NOTES_LMD", 0 );
						}

						// The converted quantity is stored in every case. Its delta and time are
						// set only when the text was present, otherwise they are 0.
						float qty = GeneralUtility.getFloatValue( itemQty );
						values.put( "I_QTY", qty );
						if( GeneralUtility.isValid( itemQty ) ) {
							values.put( "I_QTY_DELTA", 1 );
							values.put( "I_QTY_LMD", currTime );
						} else {
							values.put( "I_QTY_DELTA", 0 );
							values.put( "I_QTY_LMD", 0 );
						}

						// The amount and the unit are written only when the converted amount
						// passes isValid. A unit with no valid amount is dropped.
						float measurement = GeneralUtility.getFloatValue( itemMeasure );
						if( GeneralUtility.isValid( measurement ) ) {
							values.put( "I_MSR_A", measurement );
							values.put( "I_MSR_A_DELTA", 1 );
							values.put( "I_MSR_A_LMD", currTime );

							if( GeneralUtility.isValid( itemMeasureUnit ) ) {
								values.put( "I_MSR_U", itemMeasureUnit );
								values.put( "I_MSR_U_DELTA", 1 );
								values.put( "I_MSR_U_LMD", currTime );
							} else {
								values.put( "I_MSR_U_DELTA", 0 );
								values.put( "I_MSR_U_LMD", 0 );
							}
						} else {
							values.put( "I_MSR_A_DELTA", 0 );
							values.put( "I_MSR_A_LMD", 0 );

							values.put( "I_MSR_U_DELTA", 0 );
							values.put( "I_MSR_U_LMD", 0 );
						}

						// 1 is active
						values.put( "I_STATUS", 1 );
						values.put( "I_STATUS_DELTA", 1 );
						values.put( "I_STATUS_LMD", currTime );

						db.insert( "cpc_list", null, values );
					} else {
						return false;
					}
				}
				return true;
			} catch( Exception ex ) {
				// Any read or insert error is logged and the method returns false.
				Log.e( "uc_fileio", "Error while reading the input file", ex );
			} finally {
				if( cReader != null ) {
					try {
						cReader.close();
					} catch( IOException e ) {
					}
				}
			}
			return false;
		}

		/**
		 * Reads a list from the given raw resource and inserts it
		 * into the database under the given list name.
		 */
		public void prepopulateDb(SQLiteDatabase db,int id,String listName) {

			// Opens a raw resource and imports it as a new list. The boolean from
			// insertListFromReader is not checked, and errors are only logged.
			InputStream rawFile = null;
			BufferedReader br = null;

			try {
				rawFile  = context.getResources().openRawResource(id);
				br = new BufferedReader(new InputStreamReader(rawFile), 1016688);
				insertListFromReader(br,listName,db);
			} catch (Exception e) {
				Log.e("uc_fileio","Error while reading the input file",e);
			}finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					//ignore any issues
				}
				try {
					if (rawFile != null) {
						rawFile.close();
					}
				} catch (Exception e) {
					//ignore any issues
				}
			}

		}
		
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException {
			
			
			// Adds per-field delta and time columns to the existing tables, with delta 1 and the
			// upgrade time as defaults. It creates the share table and gives each visible list a
			// share row carrying its order. It then adds indexes and seeds the sync settings and a
			// help list.
			Cursor c = null;
			try {
				long currentTime = GeneralUtility.getCurrentTime();
								
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				// The upgrade time is built into the column default, so every existing row gets
				// that moment as its last-modified time.
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_PERMIT INTEGER DEFAULT 1;");
				
				db.execSQL("ALTER TABLE cpc_category ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD C_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD C_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD C_ORDER_LMD INTEGER DEFAULT "+currentTime+";");
				
				db.execSQL("ALTER TABLE cpc_list ADD I_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD C_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD C_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_ORDER_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD STATE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD STATE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				
				
				db.execSQL("CREATE TABLE cpc_user_list (_id INTEGER PRIMARY KEY autoincrement, " +
						"UL_EMAIL_ID TEXT NOT NULL, " +
						"ML_ID TEXT NOT NULL, " +
						"UL_MAX_DELTA INTEGER, " +
						"UL_ORDER INTEGER, " +
						"UL_ORDER_DELTA INTEGER, " +
						"UL_ORDER_LMD INTEGER, " +
						"UL_O_STATUS INTEGER, " +
						"UL_O_STATUS_DELTA INTEGER, " +
						"UL_O_STATUS_LMD INTEGER, " +
						"UL_APP_ID INTEGER, " +
						"UL_APP_ID_DELTA INTEGER, " +
						"UL_APP_ID_LMD INTEGER, " +
						"UL_STATUS INTEGER, " +
						"UL_STATUS_DELTA INTEGER, " +
						"UL_STATUS_LMD INTEGER);");
				
				//if there are My Lists that are active, transfer the order information to the user list table
				c = db.query(false, "cpc_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
						null, null, null, "ML_ORDER ASC ", null);
				if (c != null && c.getCount() > 0) {
					// TEMP matches the username seeded below by
					// prepopulateSettingsTableWithUserNamePassword. updateUsernamePassword later
					// rewrites every UL_EMAIL_ID, so these rows follow a username change.
					String username="TEMP"; //temp email ID
					String myListsLinkId;
					int order;
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {
						myListsLinkId = c.getString(c.getColumnIndex("ML_ID"));
						order = c.getInt(c.getColumnIndex("ML_ORDER"));
						ContentValues values = new ContentValues();
						values.put("UL_EMAIL_ID", username);
						values.put("ML_ID", myListsLinkId);
						values.put("UL_MAX_DELTA", 1);
						values.put("UL_ORDER", order);
						values.put("UL_ORDER_DELTA", 1);
						values.put("UL_ORDER_LMD", currentTime);
						values.put("UL_O_STATUS", 1);
						values.put("UL_O_STATUS_DELTA", 1);
						values.put("UL_O_STATUS_LMD", currentTime);
						values.put("UL_STATUS", 1);
						values.put("UL_STATUS_DELTA", 1);
						values.put("UL_STATUS_LMD", currentTime);
						values.put("UL_APP_ID", 42);
						values.put("UL_APP_ID_DELTA", 1);
						values.put("UL_APP_ID_LMD", currentTime);
						db.insert("cpc_user_list",null, values);
					}
				}
				
				
				//indices
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON cpc_my_lists (ML_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON cpc_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON cpc_my_lists (ML_PERMIT ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON cpc_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON cpc_list (I_STATUS ASC);");
				
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON cpc_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON cpc_category (O_STATUS ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON cpc_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON cpc_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON cpc_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON cpc_user_list (UL_ORDER ASC);");
				
				prepopulateSettingsTableWithUserNamePassword(db);
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);
				prepopulateDb(db,R.raw.help,"Help For Updated Version");

			} catch (SQLException sqe) {
				throw sqe;
				
			} finally {
				//cleanup
				if (c != null && !c.isClosed()) {
					c.close();
				}				
			}
			
		}
		
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException {
			
			/*
			 * fill in title, set M_TITLE to empty string
			 */
			Cursor c = null;
			
			// Copies any M_TITLE into O_TITLE and blanks M_TITLE, numbers lists by title, adds the
			// notes, quantity and measurement columns, and seeds the sort, unit, checked-behavior
			// and beta settings.
			try {
				c = db.query(false, "cpc_list", null, "M_TITLE IS NOT NULL", null, null, null, null, null);        
				
				if (c != null && c.getCount() > 0) {
					String itemModifiedTitle;
					long id;
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {

						itemModifiedTitle = c.getString(c.getColumnIndex("M_TITLE"));
						id=c.getLong(c.getColumnIndex("_id"));
					
						ContentValues values = new ContentValues();
						values.put("O_TITLE", itemModifiedTitle);
						values.put("M_TITLE", "");
						db.update("cpc_list",values, 
								"_id = "+id,null);
					}
					c.close();
				}
				
				c = db.query(false, "cpc_category", null, "M_TITLE IS NOT NULL", null, null, null, null, null);        
				
				if (c != null && c.getCount() > 0) {
					String categoryModifiedTitle;
					long id;
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {

						categoryModifiedTitle = c.getString(c.getColumnIndex("M_TITLE"));
						id=c.getLong(c.getColumnIndex("_id"));
						

						ContentValues values = new ContentValues();
						values.put("O_TITLE", categoryModifiedTitle);
						values.put("M_TITLE", "");
						db.update("cpc_category",values, 
								"_id = "+id,null);
					}
					c.close();
				}
				
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON cpc_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON cpc_category (O_TITLE ASC);");
				
				//My Lists - add order column, fill in order based on title -- sort ascending.
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_ORDER INTEGER;" );
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON cpc_my_lists (ML_ORDER ASC);" );
				
				c = db.query(false, "cpc_my_lists", null, null, null, 
						null, null, "O_TITLE ASC ", null);
				if (c != null && c.getCount() > 0) {
					c.moveToPosition(-1);
					long id;
					int count = 1;
					// Orders are collected first and written afterwards by row id. Example: titles
					// B, A and C become A 1, B 2, C 3.
					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();
					while (c.moveToNext()) {

						id = c.getLong(c.getColumnIndex("_id"));
						updatedOrderMap.put(id,count);
						count++;
					}
					c.close();
					Set<Long> ids = updatedOrderMap.keySet();
					for (Long l : ids) {
						id = l;
						
						ContentValues values = new ContentValues();
						values.put("ML_ORDER", updatedOrderMap.get(id));
						db.update("cpc_my_lists",values, 
								"_id = "+id,null);
					}
				}
				
				//prepopulate settings table - sort types
				prepopulateSettingsTableWithSortTypes(db);
				
				//add the text notes field to cpc_list, add quantity, add measurement value and unit for quantity
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES TEXT;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY REAL DEFAULT -1999999.0;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A REAL DEFAULT -1999999.0;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U TEXT;" );
				
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON cpc_list (I_NOTES ASC);");
				
				prepopulateSettingsTableWithDefaultMeasurementUnit(db);
				prepopulateSettingsTableWithCheckedBehavior(db);
				prepopulateSettingsTableWithBetaFlag(db);
				
			} catch (SQLException sqe) {
				throw sqe;
				
			} finally {
				//cleanup
				if (c != null && !c.isClosed()) {
					c.close();
				}				
			}
			
		}
		
		
		/**
		 * Only upgrades from 2, 3 or 4 to 5 are handled; other version pairs change nothing. Each
		 * path runs in one transaction and rethrows a SQLException after ending it, so a failed
		 * upgrade is rolled back and opening the database fails.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			
			SQLException exception = null;
			
			if ((oldVersion == 2) && (newVersion == 5)) {
				Cursor c = null;
				db.beginTransaction();
				
				try {
					
					//add copy move table
					StringBuilder copyMoveString = new StringBuilder();
					copyMoveString.append("CREATE TABLE ").append("cpc_copmov").append(" (");
					copyMoveString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					copyMoveString.append("CM_TY").append(" INTEGER, ");
					copyMoveString.append("CM_TY_ID").append(" INTEGER, ");
					copyMoveString.append("CM_TY_NAME").append(" TEXT, ");
					copyMoveString.append("CM_CP_MV").append(" INTEGER);");
					
					//add settings table
					StringBuilder settingsString = new StringBuilder();
					settingsString.append("CREATE TABLE ").append("cpc_settings").append(" (");
					settingsString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					settingsString.append("SE_KEY").append(" TEXT NOT NULL, ");
					settingsString.append("SE_VALUE").append(" TEXT NOT NULL);");
					
					//add my lists table
					StringBuilder myListsString = new StringBuilder();
					myListsString.append("CREATE TABLE ").append("cpc_my_lists").append(" (");
					myListsString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					myListsString.append("O_TITLE").append(" TEXT NOT NULL, ");
					myListsString.append("ML_ID").append(" TEXT NOT NULL);");

					//add new linking columns
					String addMyListsLinkIdToCategoryTable = "ALTER TABLE cpc_category"+
							" ADD ML_ID"+
							" TEXT NOT NULL DEFAULT 'defaultLink';";
					String addMyListsLinkIdToItemTable = "ALTER TABLE cpc_list"+
							" ADD ML_ID"+
							" TEXT NOT NULL DEFAULT 'defaultLink';";

					//add indices
					String settingsKeyIndex = "CREATE INDEX SETTINGS_KEY_IX ON cpc_settings (SE_KEY ASC);";							
					String myListsTitleIndex = "CREATE INDEX MY_LISTS_TITLE_IX ON cpc_my_lists (O_TITLE ASC);";
					String myListsLinkIndex = "CREATE INDEX MY_LISTS_LINK_IX ON cpc_my_lists (ML_ID ASC);";
					String myListsLinkIndexOnLists = "CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON cpc_list (ML_ID ASC);";
					String myListsLinkIndexOnCategories = "CREATE INDEX CAT_MY_LISTS_LINK_IX ON cpc_category (ML_ID ASC);";
					
					//add copy move table, settings table and my lists table
					db.execSQL(copyMoveString.toString());
					db.execSQL(settingsString.toString());
					db.execSQL(myListsString.toString());
					
					//add new linking columns
					db.execSQL(addMyListsLinkIdToCategoryTable);
					db.execSQL(addMyListsLinkIdToItemTable);
					
					//indices
					db.execSQL(settingsKeyIndex);
					db.execSQL(myListsTitleIndex);
					db.execSQL(myListsLinkIndex);
					db.execSQL(myListsLinkIndexOnLists);
					db.execSQL(myListsLinkIndexOnCategories);
					
					//add default settings values
					prepopulateSettingsTableWithExportLocation(db);
					
					//insert last backup time
					prepopulateSettingsTableWithLastBackupTime(db);
					
					//create a my lists group with the value of the previously set category with category id = 0
					String criteria = "C_ID = 0.0";
					// The category with C_ID 0.0, when present, supplies the new list's title and
					// is then deleted. Without it the title is "College Packing List".
					c = db.query(false, "cpc_category", null, criteria, null, null, null, null, null);        
					String title="College Packing List";
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();									
						title = c.getString(c.getColumnIndex("O_TITLE"));
						//remove this category
						db.delete("cpc_category", criteria, null);
					}
					
					// Link id made of the current milliseconds, a dot and a random integer below
					// 100.
					String myListsLinkId = System.currentTimeMillis()+"."+((int)(Math.random()*100.0));
					
					ContentValues myListsValues = new ContentValues();										
					myListsValues.put("ML_ID", myListsLinkId);
					myListsValues.put("O_TITLE", title);
					db.insert("cpc_my_lists",null, myListsValues);
							
					//link up the existing items and categories to the new list
					ContentValues values = new ContentValues();				
					values.put("ML_ID", myListsLinkId);					
					// No where clause, so every existing item and category is linked to the single
					// new list.
					db.update("cpc_list",values, null, null);
					
					ContentValues val = new ContentValues();				
					val.put("ML_ID", myListsLinkId);					
					db.update("cpc_category", val, null, null);
					
					//delete the deleted list items (state = 2) and categories (state = 1)
					db.delete("cpc_list", "STATE = 2",null);
					db.delete("cpc_category", "STATE = 1",null);
					
					performVersion4Changes(db);
					performVersion5Changes(db);
					
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					//cleanup
					if (c != null && !c.isClosed()) {
						c.close();
					}
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						throw exception;
					}
				}
			}
			else if ((oldVersion == 3) && (newVersion == 5)) {
				
				db.beginTransaction();
				
				try {
						
					performVersion4Changes(db);
					performVersion5Changes(db);
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						throw exception;
					}
				}
			}
			else if ((oldVersion == 4) && (newVersion == 5)) {
				
				db.beginTransaction();
				
				try {
						
					performVersion5Changes(db);
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						throw exception;
					}
				}
			}
		}
	}

	/**
	 * Adds "<title> Copy" with the same details through addNewItem, which runs its own nested
	 * transaction. It then moves the copy up until it takes the order of the item that followed
	 * the original, so the copy sits right after it.
	 */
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
			// All moves share one delta, and it is saved as the list counter once the copy is in
			// place.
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
			// Stores the p_p value and starts the l_a access timer at now. Both rows are inserted,
			// not updated.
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
		// Each value that passes isValid replaces its setting; the interval is also trimmed.
		// Invalid values leave the stored setting unchanged.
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
		// Refreshes l_a only while a personal password exists, which restarts the five-minute
		// window in isAccessGranted.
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
			ContentValues unitIndexValue = new ContentValues();
			unitIndexValue.put("SE_VALUE", unitIndex);
			db.update("cpc_settings", unitIndexValue, "SE_KEY = 'l_mu'", null);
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

	/**
	 * Writes an integer setting by key. A key with no row is left absent, since this only updates.
	 */
	public void updateSortType(String keyName, int sortValue) {
		try {
			ContentValues sortTypeValue = new ContentValues();
			sortTypeValue.put("SE_VALUE", sortValue);
			db.update("cpc_settings", sortTypeValue, "SE_KEY = ?", new String[] { String.valueOf(keyName) });
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * Replaces the stored username and cloud password in one transaction. It also rewrites
	 * UL_EMAIL_ID on every share row, other members' rows included.
	 */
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
			// A null where clause updates every row in the share table.
			db.update("cpc_user_list", contentValues, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces only the p setting; the username and share rows stay as they are.
	 */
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
			ContentValues checkedBehaviorValue = new ContentValues();
			checkedBehaviorValue.put("SE_VALUE", checkedBehavior);
			db.update("cpc_settings", checkedBehaviorValue, "SE_KEY = 'i_cb'", null);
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

	/**
	 * Removing both p_p and l_a makes isAccessGranted return true from then on.
	 */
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

	/**
	 * Starts no transaction of its own; the insert runs inside whatever transaction the caller has
	 * open.
	 */
	public String createNewEmptyListWithException(String name) {
		return dbOpenHelper.addNewListWithoutTransaction(name, db);
	}

	/**
	 * Returns the l_a time in ms, or -1 when it is missing or unreadable. isAccessGranted treats
	 * -1 as denied.
	 */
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

	/**
	 * With a password set, access is denied when no access time is stored, or when 300,000 ms or
	 * more have passed. Example: last access at 10:00:00 is granted at 10:04:59 and denied at
	 * 10:05:00.
	 */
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

	/**
	 * Sets one item's checked STATE and stamps it with the list's next delta. The counter advances
	 * even when no row matched the id.
	 */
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

	/**
	 * Imports a raw resource as a list, first soft-deleting a visible list with the same name. The
	 * existence check ignores case, but the delete matches the exact title only. Returns true even
	 * when the import itself reported false.
	 */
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

	/**
	 * Case-insensitive name check among visible lists. A failed query returns true, so a name
	 * counts as taken when the check cannot run.
	 */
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

	/**
	 * True only when this user's share row for the list exists and has owner status 1.
	 */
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
		try {
			// The file is opened before the same-named list is deleted, so an unreadable file
			// leaves that list in place.
			FileReader fileReader = new FileReader(filePath);
			if (isListNameExists(listNameToImport)) {
				deleteListWithListName(listNameToImport);
			}
			// Returns the import's own result, so a bad row after a successful delete still
			// returns false.
			return dbOpenHelper.insertListFromReader(fileReader, listNameToImport, db);
		} catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			return false;
		}
	}

	/**
	 * Static pass-through so callers outside the database code can get the default export folder.
	 */
	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}
}
