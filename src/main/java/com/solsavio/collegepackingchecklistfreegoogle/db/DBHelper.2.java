package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;

public class DBHelper {
    private SQLiteDatabase db;

    /**
     * Swaps this category's order with the nearest active category above it in the same list, in
     * one transaction. Returns the category's new order, or -1 when it was already first, had no
     * active neighbour above, or an exception was logged and the transaction rolled back.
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
                    // This swaps the neighbour's actual order, not order - 1. Orders can have gaps
                    // where rows are not active. For example, with order 4 and the nearest active
                    // row above at 2, this row gets 2 and that row gets 4.
                    int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), prevCategory.getOrder(), newDelta);
                    rowsAffected += editCategoryOrderWithoutTransaction(prevCategory.getId(), order, newDelta);
                    // The list's latest delta only advances when at least one row was really
                    // changed.
                    if (rowsAffected > 0) {
                        updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
                    }
                    // This must run before the return below. The finally block still ends the
                    // transaction, and without this call the swap is rolled back.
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
     * Swaps this category's order with the next active category in its list. Errors are logged and
     * leave both orders unchanged.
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
            // On the last active category, nothing has been written. Returning without marking
            // success just ends an empty transaction.
            if (nextCategory == null) {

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

    private MyList getPreviousMyList(int order) {
        Cursor c = null;
        MyList myList = null;
        try {

            // Across all lists, only rows with O_STATUS = 1 and ML_PERMIT = 1 count as neighbours.
            // The closest lower ML_ORDER wins.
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

    private Category getPreviousCategory(String myListsLinkId, int order) {
        Cursor c = null;
        Category category = null;
        try {

            // A limit of 1 with descending order picks the closest lower order among active
            // categories of this list only. An empty result gives null, which callers treat as
            // "cannot move".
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
     * The cursor must already be positioned on a row. Every column read here must be in the result
     * set, which the callers ensure by querying all columns.
     */
    private static Category extractCategoryFromCursor(Cursor c) {
        Category category = new Category();
        category.setId(c.getLong(c.getColumnIndex("_id")));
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

    private MyList getNextMyList(int order) {
        Cursor c = null;
        MyList myList = null;
        try {

            // The closest higher ML_ORDER among rows with O_STATUS = 1 and ML_PERMIT = 1. It
            // returns null when none exists or the query fails.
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

    private Category getNextCategory(String myListsLinkId, int order) {
        Cursor c = null;
        Category category = null;
        try {

            // Ascending order with a limit of 1 picks the closest higher active order within this
            // list. It returns null when the category is already last.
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
     * Returns 1 when the username equals "TEMP", ignoring case, and 2 for any other username.
     */
    public int getCloudSyncStatus() {
        int cloudSyncStatus = 1;
        String username = getUsername();
        if (!username.equalsIgnoreCase("TEMP")) {
            cloudSyncStatus = 2;
        }
        return cloudSyncStatus;
    }

    public int getMyListsSortType() {
        return getSortType("myl_s");
    }

    public int getCategorySortType() {
        return getSortType("c_s");
    }

    public int getItemSortType() {
        return getSortType("i_s");
    }

    public int getDefaultMeasurementUnitIndex() {
        int unitIndex = -1;
        Cursor c = null;
        try {
            // Returns -1 when the key is absent, appears more than once, or the query fails.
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

    public int getSortType(String sortKey) {
        int sortType = -1;
        Cursor c = null;
        try {
            // With no limit, a key stored twice yields several rows. That case, a missing key, or
            // a failed query all return -1.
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

    public int getCheckedBehavior() {
        int checkedAppearance = -1;
        Cursor c = null;
        try {
            // Returns -1 when the key is absent, duplicated, or the query fails.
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

    public String getCurrentExportPath() {
        String exportPath = null;

        Cursor c = null;
        try {
            // Returns null when the key is absent, duplicated, or the query fails.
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

    public String getLastBackupTime() {
        String backupTime = null;

        Cursor c = null;
        try {
            // The value is returned as the stored string. It is null when the key is absent,
            // duplicated, or unreadable.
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
     * The caller must already hold a transaction and supply the new delta. This method does not
     * advance the list's latest client delta, so the caller must do that. Exceptions are not
     * caught here and reach the caller. Returns the new order, or -1 when nothing moved.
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
            // The neighbour is searched only within the same category, among items with I_STATUS =
            // 1.
            if (prevItemList != null) {
                //Get the order of this item and the order of previous item and change that
                editItemOrderWithoutTransaction(itemList.getId(), prevItemList.getOrder(), newLatestClientDelta);
                editItemOrderWithoutTransaction(prevItemList.getId(), order, newLatestClientDelta);
                finalOrder = prevItemList.getOrder();
            }
        }
        return finalOrder;

    }

    /**
     * Swaps this item's order with the next active item in its category, all in one transaction.
     * Exceptions are logged and roll the swap back.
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

    private ItemList getPreviousItemList(int order, String catLinkId) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // The closest lower I_ORDER among active items of the given category. It returns null
            // when none exists or the query fails.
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

    private ItemList getNextItemList(int order, String catLinkId) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // The closest higher I_ORDER among active items of the given category. It returns null
            // for the last item or on failure.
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
     * The cursor must already be positioned on a row of cpc_list, with all columns selected.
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
     * The item is read first only to find its list, because the delta counter is kept per list. A
     * logged exception rolls back both the delete and the counter update.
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

    public void deleteUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {

            // With a null list id nothing is deleted, but the empty transaction is still marked
            // successful.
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

    public void deleteMyUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {

            if (myListsLinkId != null) {
                long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1l;
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newDelta);
                if (rowsAffected > 0) {
                    // The permit status is cleared only when a share row was really removed. It
                    // commits or rolls back together with that delete.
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

}
