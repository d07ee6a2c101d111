/*
 * Gives each Robolectric test a DBHelper from the app context and releases it afterwards, plus
 * lookups that turn titles into the ids the helper's calls take. Lists are found by title through
 * getMyListsLinkId. Categories are found by scanning the list's sorted category cursor. Items are
 * found by scanning getAllItems for a category's link id, so categoryLinkId feeds both item and
 * itemTitles. The titles helpers read O_TITLE from a cursor in its order and close it, and sql
 * reaches the helper's private SQLite connection by reflection.
 */
package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens DBHelper as the app does, on a new database with the two factory lists, and closes it
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DatabaseTestCase {

	protected final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so this runs before every test and is paired with
	 * the cleanup call in closeDatabase.
	 */
	protected DBHelper db = DBHelper.getDBHelper(context);

	@After
	public void closeDatabase() {
		DBHelper.cleanup();
	}

	protected MyList list(String title) {
		return db.getMyList(db.getMyListsLinkId(title));
	}

	protected String college() {
		return db.getMyListsLinkId("College Packing List");
	}

	protected Category category(String myListsLinkId, String title) {
		Cursor c = db.getAllCategoriesCursorInSortedOrder(myListsLinkId);
		try {
			// An empty cursor makes moveToFirst false, so the loop is skipped and null is
			// returned.
			for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				if (title.equals(c.getString(c.getColumnIndex("O_TITLE")))) {
					return db.getCategory(c.getString(c.getColumnIndex("C_ID")));
				}
			}
			return null;
		} finally {
			// Also runs on the early return from inside the loop, so the cursor is closed on every
			// path.
			c.close();
		}
	}

	protected String categoryLinkId(String title) {
		// category gives null for an unknown title, which makes this call throw a
		// NullPointerException.
		return category(college(), title).getListLinkId();
	}

	protected ItemList item(String categoryLinkId, String title) {
		for (ItemList item : db.getAllItems(categoryLinkId)) {
			if (item.getTitle().equals(title)) {
				return item;
			}
		}
		return null;
	}

	/** Titles in the cursor's order; the cursor is closed. */
	protected static List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<String>();
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("O_TITLE")));
		}
		c.close();
		return titles;
	}

	protected List<String> listTitles() {
		return titles(db.getAllListsCursorInSortedOrder());
	}

	protected List<String> categoryTitles(String myListsLinkId) {
		return titles(db.getAllCategoriesCursorInSortedOrder(myListsLinkId));
	}

	protected List<String> itemTitles(String categoryLinkId) {
		return titles(db.getAllItemsCursorInSortedOrder(categoryLinkId, -1));
	}

	protected long latestDelta(String myListsLinkId) {
		return db.getMyList(myListsLinkId).getCurrentLatestClientDelta();
	}

	/** Runs SQL on the helper's own connection, for states no public call reaches. */
	protected void sql(String statement, Object... args) throws Exception {
		// This is DBHelper's own private field named db, not the db field of this class.
		Field field = DBHelper.class.getDeclaredField("db");
		field.setAccessible(true);
		((SQLiteDatabase) field.get(db)).execSQL(statement, args);
	}
}
