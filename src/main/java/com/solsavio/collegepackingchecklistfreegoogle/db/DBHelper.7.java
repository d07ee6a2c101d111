package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;

/*
 * This is a helper class which will be used to access the database to perform various operations. 
 */
public class DBHelper {
	private SQLiteDatabase db;
		
	/**
	 * Merges two sync statuses into one. Equal inputs return that value. A current 58 always wins.
	 * After that, a previous 52 is kept, and a previous 51 is kept unless the current one is 52.
	 * Otherwise the current value is returned. Examples: (52, 51) gives 52, (51, 53) gives 51,
	 * (51, 52) gives 52, (53, 51) gives 51.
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
	 * Reads the 'slu' setting. It returns null unless exactly one row matches, so a duplicate key
	 * yields null rather than either value. Query errors are logged and also give null. The cursor
	 * is closed in finally, even on the early return.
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
	
	/**
	 * Same single-row lookup as getCloudServerLoginUrl, for key 'scu'.
	 */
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

	/**
	 * Same single-row lookup, for key 'sfu'.
	 */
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

	/**
	 * Same single-row lookup, for key 'scp'.
	 */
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

	/**
	 * Same single-row lookup, for key 'ssu'.
	 */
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

	/**
	 * Same single-row lookup, for key 'tsu'.
	 */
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
		// Returns the highest I_ORDER in the category, or 0 when the category has no rows or the
		// query throws.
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

	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		String categoryLinkId = null;
		// One delta per operation: the list's latest delta + 1 is stamped on every changed field.
		// It is then saved as the list's latest delta in the same transaction. Example: latest 7
		// means every field gets 8 and the list's latest becomes 8. Any exception is logged and
		// swallowed, and the rollback leaves both the row and the delta unchanged.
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
	    } finally {
	    	db.endTransaction();
		}
		return categoryLinkId;
	}

	public void addNewItem(String itemTitle, String categoryLinkId,	String myListsLinkId) {
		db.beginTransaction();
		try
		{
			// nextDelta is field change delta for the associated list
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			// Notes and unit are null, and quantity and measurement amount both get the same fixed
			// value.
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, 
					-1.999999E06F, -1.999999E06F, null, 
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
	 * Adds or reactivates the user list for this email and list under one delta. Errors are logged
	 * and the transaction is rolled back.
	 */
	public void addNewUserList(String emailId, String myListsLinkId) {		
		db.beginTransaction();
		try {
			// nextDelta is field change delta for the associated list
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			
			// An existing row for this email and list, in any status, is reactivated in place, not
			// inserted again. This keeps a single row per pair.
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
	
	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle,	String categoryLinkId,
			String myListsLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		Long newItemId = null;
			try {
				// An early return skips setTransactionSuccessful, so endTransaction in finally
				// rolls back and nothing is written.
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

				// The new item was appended at max order + 1 and climbs until it holds
				// nextItemList's order. Example: if nextItemList has order 4 and the new item has
				// order 7, it moves 7 to 6 to 5 to 4.
				int nextItemListOrder = nextItemList.getOrder();
				
				//start at the bottom of the category and move the new item up
				while (newItemOrder != nextItemListOrder && newItemOrder > 0) { 							
					// Each call moves the new item up one step and returns its new order. All
					// moves are stamped with the same nextDelta as the insert. The newItemOrder >
					// 0 guard ends the loop if the target order is never reached.
					newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), nextDelta);
				}	
				//update List delta
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

	        	db.setTransactionSuccessful();	        
		    }catch(Exception e) {
		      	Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		    } finally {
		    	db.endTransaction();
			}
			return newItemId;
	}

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
				// Same climb as addNewItemAfterThis, but the target is beforeThisItem's own order.
				// Example: with a target of 2, an item at 6 moves 6 to 5 to 4 to 3 to 2.
				while (newItemOrder != beforeThisItemOrder && newItemOrder > 0) { 														
					newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), nextDelta);
				}
				//update List delta
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);

	        	db.setTransactionSuccessful();	        
		    }catch(Exception e) {
		      	Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		    } finally {
		    	db.endTransaction();
			}
			return newItemId;
	}
	
	/**
	 * Returns the inserted row id. It stays -1 if an exception occurs before the insert returns.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId,	String myListsLinkId, 
			String notes, float quantity, float measurementAmount, String measurementUnit) {		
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
	    } finally {
	    	db.endTransaction();
		}
	    return rowId;
	}

	/**
	 * Adds a category after the current highest C_ORDER, with a fresh UUID as its C_ID. All fields
	 * share one delta and one timestamp. The caller must hold the transaction.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(
			String myListsLinkId, String categoryTitle, long delta) {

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
		            
		db.insert("cpc_category", null, cv);					
		return uuid;
	}
	
	/**
	 * Inserts a new user list row. Every field's _DELTA gets the given delta and every _LMD gets
	 * one shared timestamp. The caller must hold the transaction.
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
	 * Only UL_STATUS and UL_MAX_DELTA change. Order, app id and ownership status keep the values
	 * already stored. The caller must hold the transaction and advance the list delta.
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
	
	/**
	 * Appends the item at the bottom of its category. Every field's _DELTA gets the given delta
	 * and every _LMD gets the same timestamp. The caller must hold the transaction and advance the
	 * list delta afterwards. Exceptions propagate so the caller can roll back.
	 */
	public long addNewItemWithExceptionWithoutTransaction(
			String itemTitle, String categoryLinkId, String myListsLinkId,
				String notes, float quantity, float measurementAmount,
				String measurementUnit, long delta) {
		
		// getMaxListItemOrder returns 0 for an empty category, so the first item gets order 1.
		// Example: a max of 4 gives 5.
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
			
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return db.insert("cpc_list", null, cv);	
	}
	
	/**
	 * Returns the list title only when exactly one row has this ML_ID. It returns null otherwise
	 * or on error.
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
	 * Only rows with O_STATUS 1 and ML_PERMIT 1 match. Two matching lists with the same title give
	 * null, as do none.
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
}
