/*
 * Covers DBHelper's CSV import, its export rows and share text, and the values it keeps in its
 * settings table. Those values are the sort preferences, export path, backup time, a personal
 * password with an access window, the beta expiry, and the cloud account and server settings.
 * Import tests write their CSV to a temp file in the cache directory and pass its path. The raw
 * sql helper sets times that no public call can reach.
 */
package com.solsavio.collegepackingchecklistfreegoogle.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.model.FileRow;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import org.junit.Test;

public class SettingsImportExportTest extends DatabaseTestCase {

	private static final float NONE = -1.999999E06F;

	private String csvFile(String content) throws Exception {
		File file = File.createTempFile("import", ".csv", context.getCacheDir());
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}

	@Test
	public void importReadsEachCellAndReplacesAListOfTheSameName() throws Exception {
		// After the header row, a row with a title in its first column starts a category, and rows
		// that begin with a comma are its items; the quoted title keeps its comma. Only lower-case
		// y marks Tent as checked, since Y and yes leave state 0. Empty cells read back as null or
		// NONE, and so does the unparsable quantity " x".
		String path = csvFile("Category,Item,Checked,Notes,Quantity,Amount,Unit\n"
				+ "Gear\n,Tent,y,Two person,1,3.5,kg\n,Stove,Y\n,Rope,,,,,m\n,\"Map, paper\",yes,, x\n"
				+ "Food\n,Water,,,,2,l\n");
		assertTrue(db.populatePersonalList(path, "Trip"));
		// A second import under the same name replaces Trip, so it appears only once with the same
		// two categories.
		assertTrue(db.populatePersonalList(path, "Trip"));
		assertEquals(asList("Help", "College Packing List", "Trip"), listTitles());
		String trip = db.getMyListsLinkId("Trip");
		assertEquals(asList("Gear", "Food"), categoryTitles(trip));

		String gear = category(trip, "Gear").getListLinkId();
		assertEquals(asList("Tent", "Stove", "Rope", "Map, paper"), itemTitles(gear));
		ItemList tent = item(gear, "Tent");
		assertEquals(1, tent.getState());
		assertEquals("Two person", tent.getNotes());
		assertEquals(1f, tent.getQuantity(), 0f);
		assertEquals(3.5f, tent.getMeasurementAmount(), 0f);
		assertEquals("kg", tent.getMeasurementUnit());
		assertEquals(0, item(gear, "Stove").getState());
		assertEquals(0, item(gear, "Map, paper").getState());
		assertEquals(NONE, item(gear, "Map, paper").getQuantity(), 0f);
		ItemList rope = item(gear, "Rope");
		assertNull(rope.getNotes());
		assertEquals(NONE, rope.getMeasurementAmount(), 0f);
		assertNull(rope.getMeasurementUnit());
		ItemList water = item(category(trip, "Food").getListLinkId(), "Water");
		assertEquals(2f, water.getMeasurementAmount(), 0f);
		assertEquals("l", water.getMeasurementUnit());

		// A blank line makes the import fail, while the list and the Gear category read before it
		// remain.
		assertFalse(db.populatePersonalList(csvFile("Gear\n,Tent\n\nFood\n,Water\n"), "Broken"));
		assertEquals(asList("Gear"), categoryTitles(db.getMyListsLinkId("Broken")));
		// A missing file creates no list, and it fails without touching an existing Trip.
		assertFalse(db.populatePersonalList(new File(context.getCacheDir(), "missing.csv").getPath(), "Missing"));
		assertFalse(db.isListNameExists("Missing"));
		assertFalse(db.populatePersonalList(new File(context.getCacheDir(), "missing.csv").getPath(), "Trip"));
		assertEquals(asList("Gear", "Food"), categoryTitles(db.getMyListsLinkId("Trip")));
	}

	@Test
	public void factoryListIsImportedAgain() {
		// Removing an item first shows that the reimport restores Help's four items; Help comes
		// back after College in the list order.
		db.deleteItem(item(category(db.getMyListsLinkId("Help"), "Lists").getListLinkId(), "Tap a list to open it").getId());
		assertTrue(db.populateFactoryList(R.raw.help, "Help"));
		assertEquals(asList("College Packing List", "Help"), listTitles());
		assertEquals(4, db.getNumberOfItemsInList(db.getMyListsLinkId("Help")));
	}

	@Test
	public void exportAndShare() {
		List<FileRow> rows = db.getAllCategoriesAndItems(college());
		// 3 category rows plus 9 item rows. Desk's row is index 8 because Bedding and Bathroom
		// take four rows each.
		assertEquals(12, rows.size());
		assertEquals("Bedding", rows.get(0).getCategory());
		assertEquals("Sheets", rows.get(1).getItem());
		assertEquals("Twin XL", rows.get(1).getNotes());
		assertEquals(2f, rows.get(1).getQuantity(), 0f);
		assertEquals(NONE, rows.get(1).getMeasurementAmount(), 0f);
		assertEquals("Desk", rows.get(8).getCategory());

		String text = db.getAllCategoriesAndItemsForSharing(context, college(), "Packing");
		// Share text is the title and a blank line, then each category with its items indented
		// under [ ] or [x]. Each item is followed by a quantity line and, when the item has notes,
		// a notes line.
		assertTrue(text, text.startsWith("Packing\n\nBedding\n   [ ] Sheets\n       2.0 Qty    \n       Twin XL\n   [x] Pillow\n"));
		assertTrue(text, text.contains("\nBathroom\n   [ ] Towels\n       3.0 Qty    \n   [ ] Shampoo\n       1.0 Qty    12.0 oz\n"));
		// An unknown list yields only the title and the blank line.
		assertEquals("Nothing\n\n", db.getAllCategoriesAndItemsForSharing(context, "no such list", "Nothing"));

		assertTrue(DBHelper.getDefaultExternalStorageDirectory().endsWith("/listdata/"));
		assertEquals(DBHelper.getDefaultExternalStorageDirectory(), db.getCurrentExportPath());
		db.updateExportPath("/sdcard/lists/");
		assertEquals("/sdcard/lists/", db.getCurrentExportPath());

		long now = System.currentTimeMillis();
		// A new database holds a last backup time more than six days ahead of now;
		// updateLastBackup then sets it to the current time.
		assertTrue(Long.parseLong(db.getLastBackupTime()) > now + 6 * 86400000L);
		db.updateLastBackup();
		assertTrue(Math.abs(Long.parseLong(db.getLastBackupTime()) - now) < 60000L);
	}

	@Test
	public void preferences() {
		// Defaults, in order: list sort type, category sort type, item sort type, checked
		// behaviour and unit index.
		assertEquals(asList(2, 2, 2, 3, 13), asList(db.getMyListsSortType(), db.getCategorySortType(),
				db.getItemSortType(), db.getCheckedBehavior(), db.getDefaultMeasurementUnitIndex()));
		db.updateMyListsSortType(0);
		db.updateCategorySortType(1);
		db.updateItemSortType(1);
		db.updateCheckedBehavior(0);
		db.updateDefaultMeasurementUnitIndex(4);
		assertEquals(asList(0, 1, 1, 0, 4), asList(db.getMyListsSortType(), db.getCategorySortType(),
				db.getItemSortType(), db.getCheckedBehavior(), db.getDefaultMeasurementUnitIndex()));
		// A key with no setting gives -1.
		assertEquals(-1, db.getSortType("no such key"));
	}

	@Test
	public void personalPasswordLock() throws Exception {
		// Without a password, access is open and any input is accepted.
		assertFalse(db.isPasswordSet());
		assertTrue(db.isAccessGranted());
		assertTrue(db.authorizeUser("anything"));

		// The stored value is the md5 of the password, while authorizeUser is given the plain
		// text.
		db.insertPersonalPassword(GeneralUtility.md5("secret"));
		assertTrue(db.isPasswordSet());
		assertFalse(db.authorizeUser("wrong"));
		assertFalse(db.authorizeUser(null));
		long now = System.currentTimeMillis();
		// Writes the last access time 301 seconds back straight into the settings row. Access is
		// then refused until authorizeUser succeeds and records the current time again.
		sql("UPDATE cpc_settings SET SE_VALUE = ? WHERE SE_KEY = 'l_a'", now - 301000L);
		assertFalse(db.isAccessGranted());
		assertTrue(db.authorizeUser("secret"));
		assertTrue(Math.abs(db.getLastAccessed() - now) < 60000L);
		assertTrue(db.isAccessGranted());
		// At 290 seconds back access still holds, so the window ends somewhere between 290 and 301
		// seconds.
		sql("UPDATE cpc_settings SET SE_VALUE = ? WHERE SE_KEY = 'l_a'", now - 290000L);
		assertTrue(db.isAccessGranted());
		db.updateLastAccessed();
		assertTrue(Math.abs(db.getLastAccessed() - now) < 60000L);

		db.updatePersonalPassword(GeneralUtility.md5("new"));
		assertFalse(db.authorizeUser("secret"));
		assertTrue(db.authorizeUser("new"));
		db.clearPersonalPassword();
		assertFalse(db.isPasswordSet());
		// Clearing the password also resets the last access time to -1.
		assertEquals(-1L, db.getLastAccessed());
	}

	@Test
	public void betaExpiryPushesItselfTwoDaysAhead() {
		assertEquals("1416027600000", db.getBetaValue());
		// The stored beta value is already past. The first check reports expiry and moves the
		// value to two days from now, 172800000 ms, so the next check passes.
		assertTrue(db.isAppBetaExpired());
		long twoDaysAhead = System.currentTimeMillis() + 172800000L;
		assertTrue(Math.abs(Long.parseLong(db.getBetaValue()) - twoDaysAhead) < 60000L);
		assertFalse(db.isAppBetaExpired());
		db.updateBetaValue(System.currentTimeMillis() - 1);
		assertTrue(db.isAppBetaExpired());
	}

	@Test
	public void cloudAccountAndServerSettings() {
		assertEquals("TEMP", db.getUsername());
		assertEquals("TEMPPASS", db.getCloudPassword());
		assertEquals(1, db.getCloudSyncStatus());
		// Setting credentials moves the sync status from 1 to 2 and leaves a user list under the
		// new name for College.
		db.updateUsernamePassword("me@example.com", "secret");
		assertEquals("me@example.com", db.getUsername());
		assertEquals("secret", db.getCloudPassword());
		assertEquals(2, db.getCloudSyncStatus());
		assertNotNull(db.getUserList("me@example.com", college()));
		db.updateCloudPassword("other");
		assertEquals("other", db.getCloudPassword());

		assertEquals("https://sync.listservice.example/SyncServer/account/login", db.getCloudServerLoginUrl());
		// The arguments are the interval, then the time check, sync, change password and create
		// account settings. The null and empty last two arguments keep the forgot password and
		// login defaults.
		db.updateCloudSettings("1000", "http://localhost/time", "http://localhost/sync", "http://localhost/change",
				"http://localhost/create", null, "");
		assertEquals(asList("http://localhost/time", "http://localhost/sync", "http://localhost/change",
				"http://localhost/create", "https://sync.listservice.example/SyncServer/account/forgotPassword",
				"https://sync.listservice.example/SyncServer/account/login"),
				asList(db.getCloudServerTimeCheckUrl(), db.getCloudServerSyncUrl(), db.getCloudServerChangePasswordUrl(),
						db.getCloudServerCreateAccountUrl(), db.getCloudServerForgotPasswordUrl(), db.getCloudServerLoginUrl()));

		assertEquals(1000L, db.getTimeCheckInterval());
		assertEquals(-1L, db.getLastTimeCheck());
		// No check has run yet, shown as -1, so one is due.
		assertTrue(db.isItTimeToCheckTime());
		long now = System.currentTimeMillis();
		db.updateLastTimeCheck(now);
		assertEquals(now, db.getLastTimeCheck());
		assertFalse(db.isItTimeToCheckTime());
		// 2000 ms ago exceeds the 1000 ms interval set above, so a check is due again.
		db.updateLastTimeCheck(now - 2000L);
		assertTrue(db.isItTimeToCheckTime());
	}
}
