package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.dto.CategoryDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ItemDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ListDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.UserListDto;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.List;

/**
 * Writes sync results from the server into the local cpc_* tables through the db connection.
 */
public class DBHelper {

	private SQLiteDatabase db;
	
	/**
	 * Applies the list, category, item and user list changes returned by the server
	 * after a sync to the local tables, in one transaction. A field is only taken
	 * from the server when its last modified date is newer than the local one.
	 * @param serverListDto the list as returned by the server, may be null
	 * @throws Exception when the local tables could not be updated
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception
	{
		
		// With no server data there is nothing to apply, and no transaction is opened.
		if (serverListDto == null)
		{
			return;
		}
		// Any exception thrown below, including a NumberFormatException from a non-numeric delta,
		// timestamp, status or order, ends the transaction without marking it successful. All rows
		// written in this pass are then rolled back.
		db.beginTransaction();
		try{
			
			String myListsLinkId = serverListDto.getListGuid();
			// A null result means the list is not stored locally, so it is inserted in the else
			// branch.
			MyList myList = getMyList(myListsLinkId);
			long maxDeltaClient;
			
			if (myList != null)
			{
				// Every *_DELTA and *_MAX_DELTA value written in this pass comes from this one
				// number. It starts as the locally stored synced client delta and is replaced by
				// the server's value when one is sent. For example, a local 5 and a server "7"
				// stamp every changed field below with 7.
				maxDeltaClient = myList.getClientDeltaSyncedWithServer();  
				boolean isMyListAltered = false;
				ContentValues cv = new ContentValues();
				
				if (GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer()))
				{
					maxDeltaClient = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
					// The counter is written only when it differs, so an unchanged list leaves cv
					// empty and no update is issued.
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
					
					// The server value wins only when its timestamp is strictly newer. With equal
					// timestamps the local value is kept. For example, local 100 and server 120
					// take the server title, while 120 and 120 keep the local one.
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
					// The list's max delta is only ever raised, and only when a title or status
					// was taken. Changes to the sync counters alone leave it as it is.
					if (myList.getMaxDelta() < maxDeltaClient)
					{
						cv.put("ML_MAX_DELTA", maxDeltaClient);
					}
				}
	
				// The update is skipped when nothing differs, because SQLiteDatabase.update
				// rejects empty ContentValues.
				if (cv.size() > 0)
				{
					db.update("cpc_my_lists", cv, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
				}
				
			}
			else //MyList not found in our client db, add it here
			{
				// A list unknown to this client starts all of its client delta counters at 1.
				// Every category, item and user list row written below is then stamped with 1.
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
				
				// A new row has nothing local to compare against, so every field the server sent a
				// timestamp for is taken as is.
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
				
				// These defaults can be overwritten later in this pass when the server sends a
				// sort order or status for this account's own user list.
				cv.put("ML_ORDER", 1);
				
				cv.put("ML_PERMIT", 1);
				
				db.insert("cpc_my_lists", null, cv);
			}
			
			//Category update
			
			List<CategoryDto> categoryDtoList = serverListDto.getCategories();
			
			// A null category list is skipped, and the items and user lists are still applied.
			if (categoryDtoList != null)
			{
				for (CategoryDto categoryDto : categoryDtoList)
				{
					String categoryGuid = categoryDto.getCategoryGuid();
					// A null result means the category is not stored locally, so it is inserted
					// below.
					Category category = getCategory(categoryGuid);
					if (category != null)
					{
						ContentValues cv = new ContentValues();
						
						if (GeneralUtility.isValid(categoryDto.getListGuidLmd()))
						{
							long lmd = Long.parseLong(categoryDto.getListGuidLmd());
							
							if (category.getMyListsLinkIdLmd() < lmd)
							{
								// The category is always linked to the list being synced. The
								// server's list guid is not read here, only its timestamp.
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
						// server, and it is never lowered.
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
						ContentValues cv= new ContentValues();
						cv.put("C_ID", categoryGuid);
						
						// The link is set only when the server sent its timestamp. Otherwise the
						// new category row has no ML_ID.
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
						
						// Rows created from server data are marked with this fixed creator value.
						cv.put("CREATED_BY", "_guest");
						
						db.insert("cpc_category", null, cv);
					}
				}
			}

			//Item update
			List<ItemDto> itemDtoList = serverListDto.getItems();
			
			// A null item list is skipped in the same way.
			if (itemDtoList != null)
			{
				for (ItemDto itemDto : itemDtoList)
				{
					String itemGuid = itemDto.getItemGuid();
					// A null result means the item is not stored locally, so it is inserted below.
					ItemList item = getItem(itemGuid);
					if (item != null)
					{
						ContentValues cv = new ContentValues();
						
						if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd()))
						{
							long lmd = Long.parseLong(itemDto.getCategoryGuidLmd());
							
							if (item.getCategoryLinkIdLmd() < lmd)
							{
								// Unlike the list link below, the category link takes the guid
								// sent by the server.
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
						
						// This is the same raise-only rule as for categories, applied to the
						// item's max delta.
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
						
						// The same applies here: a new item gets ML_ID only when the server sent
						// the link timestamp.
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
						
						// Items inserted from server data use the same fixed creator value as
						// categories.
						cv.put("CREATED_BY", "_guest");
						
						db.insert("cpc_list", null, cv);
					}
				}
			}

			//User list update
			List<UserListDto> userListDtoList = serverListDto.getUserLists();
		
			// A null user list collection is skipped in the same way.
			if (userListDtoList != null)
			{
				for (UserListDto userListDto : userListDtoList)
				{
					String userEmailId = userListDto.getEmailId();
					// The lookup uses the email together with the list id; null means this email
					// has no row for the list yet.
					UserList userList = getUserList(userEmailId, myListsLinkId);
					String accountUserName = getUsername();
					
					// A missing status counts as 1, so only an explicit status of 2 for this
					// account's own email can trigger the purge.
					int ownerStatus = 1;
					if (GeneralUtility.isValid(userListDto.getStatus()))
					{
						ownerStatus = Integer.parseInt(userListDto.getStatus());
					}
					
					//If this user list belongs to this account and has status 2 on the server, purge the list locally
					if (ownerStatus == 2 
							&& userEmailId.equals(accountUserName))
					{
					 	// This runs while the transaction opened above is still open, so the purge
					 	// commits or rolls back together with the category and item rows written
					 	// earlier in this pass. The user list row itself is not updated or
					 	// inserted in this case.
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
										ContentValues cv2 = new ContentValues();
										cv2.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
										// ML_ORDER is written straight to the list row, with no
										// delta or timestamp of its own. It relies on the
										// cpc_my_lists row written or inserted above already
										// existing.
										db.update("cpc_my_lists", cv2, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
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
										ContentValues cv2 = new ContentValues();
										
										// Only statuses 1 and 2 map to a permit value.
										if (userStatus == 1)
										{
											cv2.put("ML_PERMIT", 1);
										}
										else if (userStatus == 2)
										{
											cv2.put("ML_PERMIT", 2);
										}
										
										db.update("cpc_my_lists", cv2, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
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
							
							// This is the same raise-only rule, applied to the user list row.
							if (cv.size() > 0)
							{
								if (userList.getMaxDelta() < maxDeltaClient)
								{
									cv.put("UL_MAX_DELTA", maxDeltaClient);
								}
							}
							
							if (cv.size() > 0)
							{
								// A user list row is identified by the list id together with the
								// email, so one list can have one row per email.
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
									ContentValues cv2 = new ContentValues();
									cv2.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
									db.update("cpc_my_lists", cv2, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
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
									ContentValues cv2 = new ContentValues();
									
									if (userStatus == 1)
									{
										cv2.put("ML_PERMIT", 1);
									}
									else if (userStatus == 2)
									{
										cv2.put("ML_PERMIT", 2);
									}
									
									db.update("cpc_my_lists", cv2, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
								}
							}
							
							if (GeneralUtility.isValid(userListDto.getAppIdLmd()))
							{
								cv.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
								cv.put("UL_APP_ID_DELTA", maxDeltaClient);
								cv.put("UL_APP_ID_LMD", Long.parseLong(userListDto.getAppIdLmd()));
							}
							
							db.insert("cpc_user_list", null, cv);
						}
					}
				}
			}
			
			// This must remain the last statement in the try block, so that the commit covers
			// every write above.
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
			// The exception is rethrown after logging so that the caller learns the local tables
			// were left unchanged.
			throw e;
		}
		finally
		{
			// This runs on every path. Without the success mark set just above, ending the
			// transaction discards all changes.
			db.endTransaction();
		}
	
	}

}
