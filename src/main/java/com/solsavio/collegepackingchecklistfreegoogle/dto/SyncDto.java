/*
 * Wraps every list in one object that Gson turns into JSON and back.
 */
package com.solsavio.collegepackingchecklistfreegoogle.dto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import java.util.List;

public class SyncDto {

	private String syncStatus;
	private List<ListDto> myLists;

	public String getSyncStatus() {
		return syncStatus;
	}

	public List<ListDto> getMyLists() {
		return myLists;
	}

	public void setMyLists(List<ListDto> myLists) {
		this.myLists = myLists;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	/**
	 * Fills this instance from the given JSON.
	 */
	public void fromJson(String json) {
		// The InstanceCreator hands Gson this very object, so JSON keys overwrite its fields in
		// place and absent keys leave them as they were. The value Gson returns is dropped.
		new GsonBuilder().registerTypeAdapter(SyncDto.class, (InstanceCreator<SyncDto>) type -> this)
				.create().fromJson(json, SyncDto.class);
	}
}
