package com.solsavio.collegepackingchecklistfreegoogle.model;

import android.content.Context;

/**
 * What is waiting to be pasted: a list, a category or an item, copied (1) or moved (2).
 */
public abstract class IPasteable {

	private int copyOrMove;
	private long id;
	private String name;
	private Context context;

	public int getCopyOrMove() {
		return copyOrMove;
	}

	public void setCopyOrMove(int copyOrMove) {
		this.copyOrMove = copyOrMove;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
