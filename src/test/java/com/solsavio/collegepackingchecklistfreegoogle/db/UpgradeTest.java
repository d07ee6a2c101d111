/*
 * Builds a database file in each older schema with raw SQL, stamps its schema version, then opens
 * it through DBHelper so the helper upgrades it, and checks the lists, items and settings that
 * come out. Each test passes the schema arrays in order, starting with VERSION_2, because later
 * arrays alter tables the earlier ones create. itemTitles and assertWritable then read and write
 * through DBHelper. closeDatabase calls DBHelper.cleanup after every test, since every test
 * rebuilds the same database file.
 */
package com.solsavio.collegepackingchecklistfreegoogle.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Databases built in the older schemas that onUpgrade implies are opened by DBHelper and become
 * version 5 with their lists kept.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Only the category and item tables, with no list table and no ML_ID column, so rows here
	 * belong to no list.
	 */
	private static final String[] VERSION_2 = {
			"CREATE TABLE cpc_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL,"
					+ " M_TITLE TEXT, C_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL);",
			"CREATE TABLE cpc_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, C_ID TEXT NOT NULL,"
					+ " O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL);" };

	/**
	 * Adds the list table and links existing categories and items to 'defaultLink' through ML_ID.
	 * It also seeds the ex_p and l_b settings.
	 */
	private static final String[] VERSION_3 = {
			"CREATE TABLE cpc_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);",
			"CREATE TABLE cpc_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);",
			"CREATE TABLE cpc_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL);",
			"ALTER TABLE cpc_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';",
			"ALTER TABLE cpc_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';",
			"INSERT INTO cpc_settings (SE_KEY, SE_VALUE) VALUES ('ex_p', '/sdcard/listdata/'), ('l_b', '0');" };

	/**
	 * Adds list ordering, item notes, quantity and measure columns, and seeds more settings.
	 */
	private static final String[] VERSION_4 = {
			"ALTER TABLE cpc_my_lists ADD ML_ORDER INTEGER;",
			"ALTER TABLE cpc_list ADD I_NOTES TEXT;",
			"ALTER TABLE cpc_list ADD I_QTY REAL DEFAULT -1999999.0;",
			"ALTER TABLE cpc_list ADD I_MSR_A REAL DEFAULT -1999999.0;",
			"ALTER TABLE cpc_list ADD I_MSR_U TEXT;",
			"INSERT INTO cpc_settings (SE_KEY, SE_VALUE) VALUES ('myl_s', '2'), ('c_s', '2'), ('i_s', '2'), ('l_mu', '13'),"
					+ " ('i_cb', '3'), ('beta', '1416027600000');" };

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() {
		DBHelper.cleanup();
	}

	/**
	 * Statements run in argument order on a raw connection. setVersion stores the version the
	 * helper compares against, and close comes first so getDBHelper opens the file and upgrades
	 * from that stored version.
	 */
	private DBHelper upgrade(int version, String[]... statements) {
		File file = context.getDatabasePath("j_cpc_checklist");
		// The database directory may not exist yet in the test environment.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String[] step : statements) {
			for (String statement : step) {
				old.execSQL(statement);
			}
		}
		old.setVersion(version);
		old.close();
		return DBHelper.getDBHelper(context);
	}

	/**
	 * Flattens one list into category titles ending in ":", each followed by its item titles, with
	 * " [x]" added when an item's state is 1. For example, version 2's Bedding gives "Bedding:",
	 * "Warm blanket", "Pillow [x]".
	 */
	private static List<String> itemTitles(DBHelper db, String myListsLinkId) {
		List<String> titles = new ArrayList<String>();
		Cursor c = db.getAllCategoriesCursorInSortedOrder(myListsLinkId);
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("O_TITLE")) + ":");
			for (ItemList item : db.getAllItems(c.getString(c.getColumnIndex("C_ID")))) {
				titles.add(item.getTitle() + (item.getState() == 1 ? " [x]" : ""));
			}
		}
		c.close();
		return titles;
	}

	/** The upgraded list takes writes as a version 5 list does. */
	private static void assertWritable(DBHelper db, String myListsLinkId) {
		assertTrue(db.amIListOwner(myListsLinkId));
		String category = db.addNewCategory(myListsLinkId, "Added");
		db.addNewItem("New", category, myListsLinkId);
		assertEquals(3, db.getMyList(myListsLinkId).getCurrentLatestClientDelta());
		assertTrue(db.getSyncableContent().contains("\"title\":\"New\""));
	}

	@Test
	public void version2Becomes5() {
		DBHelper db = upgrade(2, VERSION_2, new String[] {
				"INSERT INTO cpc_category (C_ID, O_TITLE, C_ORDER, STATE, CREATED_BY) VALUES ('0.0', 'My packing', 0, 0, 'u'),"
						+ " ('1.5', 'Bedding', 1, 0, 'u'), ('2.5', 'Removed', 2, 1, 'u');",
				"INSERT INTO cpc_list (I_ID, C_ID, O_TITLE, M_TITLE, I_ORDER, STATE, CREATED_BY) VALUES"
						+ " ('3.5', '1.5', 'Blanket', 'Warm blanket', 1, 0, 'u'), ('4.5', '1.5', 'Pillow', NULL, 2, 1, 'u'),"
						+ " ('5.5', '1.5', 'Gone', NULL, 3, 2, 'u');" });
		// The version 2 category '0.0', 'My packing', comes back as a list title, not a category.
		// The removed category (state 1) and the item in state 2 are also expected to be absent.
		assertEquals(asList("My packing", "Help For Updated Version"), DatabaseTestCase.titles(db.getAllListsCursorInSortedOrder()));
		String list = db.getMyListsLinkId("My packing");
		// The item's M_TITLE 'Warm blanket' is expected in place of its O_TITLE 'Blanket'.
		assertEquals(asList("Bedding:", "Warm blanket", "Pillow [x]"), itemTitles(db, list));
		// The last 10 characters are exactly "/listdata/", so only the path's tail is compared.
		assertEquals("/listdata/", db.getCurrentExportPath().substring(db.getCurrentExportPath().length() - 10));
		assertWritable(db, list);
	}

	@Test
	public void version3Becomes5() {
		DBHelper db = upgrade(3, VERSION_2, VERSION_3, new String[] {
				"INSERT INTO cpc_my_lists (O_TITLE, ML_ID) VALUES ('Trip', '100.2'), ('Dorm', '100.1');",
				"INSERT INTO cpc_category (C_ID, O_TITLE, M_TITLE, C_ORDER, STATE, CREATED_BY, ML_ID) VALUES"
						+ " ('1.5', 'Bedding', 'Beds', 1, 0, 'u', '100.1'), ('2.5', 'Gear', NULL, 1, 0, 'u', '100.2');",
				"INSERT INTO cpc_list (I_ID, C_ID, O_TITLE, I_ORDER, STATE, CREATED_BY, ML_ID) VALUES"
						+ " ('3.5', '1.5', 'Pillow', 1, 0, 'u', '100.1'), ('4.5', '2.5', 'Tent', 1, 1, 'u', '100.2');" });
		// No ML_ORDER exists in version 3, and Dorm is expected before Trip even though Trip was
		// inserted first.
		assertEquals(asList("Dorm", "Trip", "Help For Updated Version"), DatabaseTestCase.titles(db.getAllListsCursorInSortedOrder()));
		assertEquals(asList("Beds:", "Pillow"), itemTitles(db, "100.1"));
		assertEquals(asList("Gear:", "Tent [x]"), itemTitles(db, "100.2"));
		// Version 3 seeds no 'i_s' setting, yet an item sort type of 2 is expected after the
		// upgrade.
		assertEquals(2, db.getItemSortType());
		assertWritable(db, "100.2");
	}

	@Test
	public void version4Becomes5() {
		DBHelper db = upgrade(4, VERSION_2, VERSION_3, VERSION_4, new String[] {
				"INSERT INTO cpc_my_lists (O_TITLE, ML_ID, ML_ORDER) VALUES ('Trip', '100.2', 1), ('Dorm', '100.1', 2);",
				"INSERT INTO cpc_category (C_ID, O_TITLE, C_ORDER, STATE, CREATED_BY, ML_ID) VALUES ('2.5', 'Gear', 1, 0, 'u', '100.2');",
				"INSERT INTO cpc_list (I_ID, C_ID, O_TITLE, I_ORDER, STATE, CREATED_BY, ML_ID, I_NOTES, I_QTY) VALUES"
						+ " ('4.5', '2.5', 'Tent', 1, 0, 'u', '100.2', 'Two person', 1.0);" });
		// ML_ORDER values 1 and 2 put Trip before Dorm, the reverse of the version 3 result.
		assertEquals(asList("Trip", "Dorm", "Help For Updated Version"), DatabaseTestCase.titles(db.getAllListsCursorInSortedOrder()));
		ItemList tent = db.getItem("4.5");
		assertEquals("Two person", tent.getNotes());
		// A delta of 0 demands that the quantity 1.0 is kept exactly.
		assertEquals(1f, tent.getQuantity(), 0f);
		assertEquals("TEMP", db.getUsername());
		assertWritable(db, "100.2");
	}
}
