package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.dto.CategoryDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ItemDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.ListDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.SyncDto;
import com.solsavio.collegepackingchecklistfreegoogle.dto.UserListDto;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * Writes the new order with its delta and last-modified time, and sets the row's max delta to
	 * the same delta. It runs no transaction of its own, so the caller must provide one when
	 * several rows move together. Returns the number of rows updated.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newOrder, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();

		values.put("I_ORDER", newOrder);
		values.put("I_ORDER_DELTA", delta);
		values.put("I_ORDER_LMD", currentTime);


		values.put("I_MAX_DELTA", delta);

		// The id is placed in the clause as text. A null id gives "_id = null", which matches no
		// row, so 0 is returned.
		return db.update("cpc_list", values,
				"_id = " + id, null);

	}

	/**
	 * Returns the highest C_ORDER among the list's categories. Returns 0 when the list has no
	 * categories or the query fails.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		Cursor result = null;
		int maxOrder = 0;

		try {
			// Sorting by C_ORDER in descending order with a limit of "1" leaves only the maximum
			// row.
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
	 * Returns 0 when the list has no row or the query fails. If several rows match, the first one
	 * is used.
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

	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}

	/**
	 * Returns the value of the 'p' setting. Returns null unless exactly one such row exists, and
	 * null if the query fails.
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

		List<MyList> dbMyLists = getAllListsForSync();

		for (MyList dbMyList : dbMyLists) {
			ListDto listDto = new ListDto();

			// Every list is added to the payload, even one with no changes, so the server always
			// gets its guid and deltas.
			myListDtos.add(listDto);

			listDto.setListGuid(dbMyList.getMyListsLinkId());
			listDto.setClientsServerDeltaBeforeSync(dbMyList.getServerDeltaAlreadySyncedWithClient() + "");

			// track if there are actually changes available for sending to server
			boolean isChangesAvailable = false;

			// if no delta change is available, only the client and server deltas are sent
			if (dbMyList.getCurrentLatestClientDelta() > dbMyList.getClientDeltaSyncedWithServer()) {
				// This is the last client delta the server has confirmed. Any field whose own
				// delta is greater changed after it. For example, with synced 9 and latest 12,
				// fields at deltas 10 to 12 are sent and "12" is reported as sent.
				long sinceDelta = dbMyList.getClientDeltaSyncedWithServer();

				// skip the list's own fields if none of them changed since the last synced delta
				if (dbMyList.getMaxDelta() > sinceDelta) {
					// Each field is sent only when its own delta passed sinceDelta, paired with
					// its last-modified time.
					if (dbMyList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(dbMyList.getTitle());
						listDto.setTitleLmd(dbMyList.getTitleLmd() + "");
					}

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
				// Nothing needs sending, so the latest delta counts as synced at once. The next
				// sync then skips this list until a new change raises its delta.
				this.updateClientDeltaSyncedWithServer(dbMyList.getMyListsLinkId(), dbMyList.getCurrentLatestClientDelta());
			} else {
				// there are changes available, so mark the current latest client delta as
				// sent to server
				listDto.setClientsClientDeltaSentToServer(dbMyList.getCurrentLatestClientDelta() + "");
				// With changes, the delta is recorded only as sent to the server, not as synced.
				this.updateClientDeltaSentToServer(dbMyList.getMyListsLinkId(), dbMyList.getCurrentLatestClientDelta());
			}

		}

		return dto.toJson();
	}

	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listGuid) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();

		List<Category> dbCategories = getAllCategoriesForSync(sinceDelta, listGuid);

		for (Category dbCategory : dbCategories) {
			CategoryDto categoryDto = new CategoryDto();

			// The guid is always set so the server can match the row, even when only some fields
			// follow.
			categoryDto.setCategoryGuid(dbCategory.getListLinkId());

			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				// Only the last-modified time of the list link is sent here, not a guid.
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
				// As with categories, only the list link's last-modified time is sent.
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

	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listGuid) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();

		List<UserList> dbUserLists = getAllUserListsForSync(sinceDelta, listGuid);

		for (UserList dbUserList : dbUserLists) {
			UserListDto userListDto = new UserListDto();

			// The email id is always set because it identifies the row to the server.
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


		// Integer.parseInt throws NumberFormatException when the status is missing or not numeric.
		int syncGlobalStatus = Integer.parseInt(dto.getSyncStatus());
		int currentSyncStatus;

		// server updates are applied only when the global status is 55
		if (syncGlobalStatus == 55) {
			List<ListDto> myListDtos = dto.getMyLists();

			if (myListDtos != null) {
				for (ListDto serverListDto : myListDtos) {
					currentSyncStatus = Integer.parseInt(serverListDto.getSyncStatus());

					// A list's status other than 55 is folded into the global status.
					if (currentSyncStatus != 55) {
						syncGlobalStatus =
								getConsolidatedSyncStatus(
										syncGlobalStatus, currentSyncStatus);
					}

					// Each list's updates are applied whatever its own status. A failure is folded
					// in as 57 and does not stop the remaining lists.
					try {
						this.updateServerSyncUpdates(serverListDto);
					} catch (Exception e) {
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
					}
				}
			}

		}

		// When the global status was not 55, nothing was applied and that status is returned
		// unchanged.
		return syncGlobalStatus;
	}
}
