/*
 * Groups one list for sync: its guid, its title and status with Lmd partners, several sync values
 * as text, and the nested categories, items and userLists. Gson in SyncDto reads and writes fields
 * directly, so every field takes part in the JSON whether or not it has a getter or setter.
 */
package com.solsavio.collegepackingchecklistfreegoogle.dto;

import java.util.List;

public class ListDto {

	private String listGuid;
	/**
	 * syncStatus has only a getter, so code here can read it once JSON fills it but cannot set it.
	 * serverDeltaAfterSync is the same.
	 */
	private String syncStatus;
	/**
	 * These two have only setters, so code can fill them for sending but cannot read them back
	 * from this object.
	 */
	private String clientsServerDeltaBeforeSync;
	private String clientsClientDeltaSentToServer;
	private String clientDeltaSyncedWithServer;
	private String serverDeltaAfterSync;
	private String title;
	private String titleLmd;
	private String status;
	private String statusLmd;
	/**
	 * Gson leaves these lists null when the JSON lacks the key, so callers check for null before
	 * looping.
	 */
	private List<CategoryDto> categories;
	private List<ItemDto> items;
	private List<UserListDto> userLists;

	public String getListGuid() {
		return listGuid;
	}

	public void setListGuid(String listGuid) {
		this.listGuid = listGuid;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setClientsServerDeltaBeforeSync(String clientsServerDeltaBeforeSync) {
		this.clientsServerDeltaBeforeSync = clientsServerDeltaBeforeSync;
	}

	public void setClientsClientDeltaSentToServer(String clientsClientDeltaSentToServer) {
		this.clientsClientDeltaSentToServer = clientsClientDeltaSentToServer;
	}

	public String getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}

	public void setClientDeltaSyncedWithServer(String clientDeltaSyncedWithServer) {
		this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
	}

	public String getServerDeltaAfterSync() {
		return serverDeltaAfterSync;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleLmd() {
		return titleLmd;
	}

	public void setTitleLmd(String titleLmd) {
		this.titleLmd = titleLmd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusLmd() {
		return statusLmd;
	}

	public void setStatusLmd(String statusLmd) {
		this.statusLmd = statusLmd;
	}

	public List<CategoryDto> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryDto> categories) {
		this.categories = categories;
	}

	public List<ItemDto> getItems() {
		return items;
	}

	public void setItems(List<ItemDto> items) {
		this.items = items;
	}

	public List<UserListDto> getUserLists() {
		return userLists;
	}

	public void setUserLists(List<UserListDto> userLists) {
		this.userLists = userLists;
	}
}
