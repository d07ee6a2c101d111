/*
 * Tests DBHelper's cloud sync in both directions, and list sharing. getSyncableContent is parsed
 * as JSON to see what would be sent: for each list, the rows changed since the last synced client
 * delta, plus the delta counters. applyCloudSyncChanges is fed server replies built as JSON
 * strings, in which each field is paired with a last-modified time named after the field plus Lmd.
 * The tests check that newer times win, that unknown guids are inserted, and what status comes
 * back.
 */
package com.solsavio.collegepackingchecklistfreegoogle.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsavio.collegepackingchecklistfreegoogle.model.UserList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class SyncAndSharingTest extends DatabaseTestCase {

	/**
	 * One minute past the test's start and newer than the local rows' times, so fields stamped
	 * with it win.
	 */
	private final String later = String.valueOf(System.currentTimeMillis() + 60000L);

	/** The list with this guid in what getSyncableContent sends. */
	private JsonObject syncable(String listGuid) {
		JsonArray lists = JsonParser.parseString(db.getSyncableContent()).getAsJsonObject().getAsJsonArray("myLists");
		// Both factory lists must be present on every call.
		assertEquals(2, lists.size());
		for (JsonElement list : lists) {
			if (list.getAsJsonObject().get("listGuid").getAsString().equals(listGuid)) {
				return list.getAsJsonObject();
			}
		}
		return null;
	}

	private static int size(JsonObject list, String member) {
		// An array left out of the JSON counts as empty.
		return list.has(member) ? list.getAsJsonArray(member).size() : 0;
	}

	private int apply(String status, String... lists) {
		// Wraps the lists in a reply with a top-level syncStatus and returns the status that
		// applyCloudSyncChanges reports.
		return db.applyCloudSyncChanges("{\"syncStatus\":\"" + status + "\",\"myLists\":[" + String.join(",", lists) + "]}");
	}

	private static String syncedList(String listGuid, String status, String members) {
		// members must begin with a comma, or be empty.
		return "{\"listGuid\":\"" + listGuid + "\",\"syncStatus\":\"" + status + "\"" + members + "}";
	}

	@Test
	public void syncOutReportsEachListsChangesUntilTheyAreSynced() {
		String college = college();
		JsonObject sent = syncable(college);
		assertEquals("College Packing List", sent.get("title").getAsString());
		// Before any sync, College sends its 3 categories, 9 items and its own user list, with
		// client delta 1.
		assertEquals(asList(3, 9, 1), asList(size(sent, "categories"), size(sent, "items"), size(sent, "userLists")));
		assertEquals("1", sent.get("clientsClientDeltaSentToServer").getAsString());

		// Acknowledging client delta 1 with server delta 7 clears the pending changes. The next
		// payload has no rows or title and carries 7 back.
		assertEquals(55, apply("55", syncedList(college, "55", ",\"clientDeltaSyncedWithServer\":\"1\",\"serverDeltaAfterSync\":\"7\"")));
		sent = syncable(college);
		assertEquals(asList(0, 0, 0), asList(size(sent, "categories"), size(sent, "items"), size(sent, "userLists")));
		assertFalse(sent.has("title"));
		assertEquals("7", sent.get("clientsServerDeltaBeforeSync").getAsString());

		db.updateItemStatus(item(categoryLinkId("Bedding"), "Sheets").getId(), 1);
		sent = syncable(college);
		assertEquals(1, size(sent, "items"));
		JsonObject sheets = sent.getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals("1", sheets.get("state").getAsString());
		assertFalse(sheets.has("title"));
		// Checking Sheets raises the delta to 2 and sends only that item, with just its changed
		// state.
		assertEquals("2", sent.get("clientsClientDeltaSentToServer").getAsString());
	}

	@Test
	public void eachWriteRaisesTheListsDeltaAndIsSyncedOut() {
		final String college = college();
		// Marks delta 1 as synced so the payload at the end holds only these writes.
		apply("55", syncedList(college, "55", ",\"clientDeltaSyncedWithServer\":\"1\""));
		final String bedding = categoryLinkId("Bedding");
		final Long sheets = item(bedding, "Sheets").getId();
		Map<String, Runnable> writes = new LinkedHashMap<String, Runnable>();
		writes.put("addNewCategory", () -> db.addNewCategory(college, "Kitchen"));
		writes.put("editCategory", () -> db.editCategory(category(college, "Desk").getId(), "Study"));
		writes.put("moveDownCategory", () -> db.moveDownCategory(category(college, "Bedding").getId()));
		writes.put("addNewItem", () -> db.addNewItem("Fan", bedding, college));
		writes.put("editItem", () -> db.editItem(sheets, "Sheet set", null, 2f, -1.999999E06F, null));
		writes.put("updateItemStatus", () -> db.updateItemStatus(sheets, 1));
		writes.put("checkAllItems", () -> db.checkAllItems(bedding));
		writes.put("moveDownItemList", () -> db.moveDownItemList(sheets));
		writes.put("deleteItem", () -> db.deleteItem(sheets));
		writes.put("updateListName", () -> db.updateListName(db.getMyList(college).getId(), "College"));
		writes.put("addNewUserList", () -> db.addNewUserList("friend@example.com", college));
		for (Map.Entry<String, Runnable> write : writes.entrySet()) {
			long before = latestDelta(college);
			write.getValue().run();
			// Every write must raise the delta by exactly one; the key names the write that
			// failed.
			assertEquals(write.getKey(), before + 1, latestDelta(college));
		}
		JsonObject sent = syncable(college);
		assertEquals("College", sent.get("title").getAsString());
		// Rows are sent once however often they changed: all four categories, the four items in
		// Bedding, and one user list.
		assertEquals(asList(4, 4, 1), asList(size(sent, "categories"), size(sent, "items"), size(sent, "userLists")));
	}

	@Test
	public void syncInTakesNewerFieldsAndInsertsUnknownRows() {
		String college = college();
		String bedding = categoryLinkId("Bedding");
		String list = ",\"title\":\"Shared\",\"titleLmd\":\"" + later + "\",\"status\":\"1\",\"statusLmd\":\"" + later + "\""
				+ ",\"categories\":[{\"categoryGuid\":\"c1\",\"listGuidLmd\":\"" + later + "\",\"title\":\"Tools\",\"titleLmd\":\""
				+ later + "\",\"sortOrder\":\"1\",\"sortOrderLmd\":\"" + later + "\",\"status\":\"1\",\"statusLmd\":\"" + later + "\"}]"
				+ ",\"items\":[{\"itemGuid\":\"i1\",\"categoryGuid\":\"c1\",\"categoryGuidLmd\":\"" + later + "\",\"listGuidLmd\":\""
				+ later + "\",\"title\":\"Hammer\",\"titleLmd\":\"" + later + "\",\"state\":\"0\",\"stateLmd\":\"" + later
				+ "\",\"sortOrder\":\"1\",\"sortOrderLmd\":\"" + later + "\",\"status\":\"1\",\"statusLmd\":\"" + later + "\"}]"
				+ ",\"userLists\":[{\"emailId\":\"TEMP\",\"sortOrder\":\"3\",\"sortOrderLmd\":\"" + later
				+ "\",\"ownerStatus\":\"2\",\"ownerStatusLmd\":\"" + later + "\",\"status\":\"1\",\"statusLmd\":\"" + later + "\"}]";
		String changes = ",\"title\":\"College\",\"titleLmd\":\"" + later + "\""
				+ ",\"categories\":[{\"categoryGuid\":\"" + bedding + "\",\"title\":\"Beds\",\"titleLmd\":\"1\"}]";
		// server-list is unknown locally, so it is inserted with its category c1 and item i1.
		// College's title is taken because its time is later, while Bedding keeps its title
		// because time 1 is older.
		assertEquals(55, apply("55", syncedList("server-list", "55", list), syncedList(college, "55", changes)));

		assertEquals(asList("Help", "College", "Shared"), listTitles());
		assertEquals("Bedding", db.getCategory(bedding).getTitle());
		assertEquals(asList("Tools"), categoryTitles("server-list"));
		assertEquals(asList("Hammer"), itemTitles("c1"));
		// The sync-in gave TEMP ownerStatus 2 on the new list, which amIListOwner reads as not the
		// owner.
		assertFalse(db.amIListOwner("server-list"));
	}

	@Test
	public void syncInOfOwnRemovedUserListPurgesTheList() {
		String college = college();
		// A status 2 row for this user's own share removes the whole list and its items.
		apply("55", syncedList(college, "55", ",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"2\",\"statusLmd\":\"" + later + "\"}]"));
		assertNull(db.getMyList(college));
		assertEquals(0, db.getNumberOfItemsInList(college));
		assertEquals(asList("Help"), listTitles());
	}

	@Test
	public void syncInOfOwnUserListWithAnotherStatusKeepsTheRestOfTheSync() {
		String college = college();
		String own = ",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"3\",\"statusLmd\":\"" + later + "\"}]";
		// Status 3 on the user's own share keeps both lists and the rest of the sync, so the title
		// change and the new list still apply.
		assertEquals(55, apply("55", syncedList(college, "55", ",\"title\":\"College\",\"titleLmd\":\"" + later + "\"" + own),
				syncedList("server-list", "55", ",\"title\":\"Shared\",\"titleLmd\":\"" + later + "\",\"status\":\"1\",\"statusLmd\":\"" + later + "\"" + own)));
		assertEquals(asList("Help", "Shared", "College"), listTitles());
		assertEquals(3, db.getUserList("TEMP", college).getStatus());
	}

	@Test
	public void syncInConsolidatesTheListsStatuses() {
		String college = college();
		String help = db.getMyListsLinkId("Help");
		// The returned status is combined from the per-list statuses. These cases fix the expected
		// results, including 57 when a Lmd value cannot be read as a time.
		assertEquals(51, apply("55", syncedList(college, "51", ""), syncedList(help, "53", "")));
		assertEquals(52, apply("55", syncedList(college, "51", ""), syncedList(help, "52", "")));
		assertEquals(58, apply("55", syncedList(college, "52", ""), syncedList(help, "58", "")));
		assertEquals(57, apply("55", syncedList(college, "55", ",\"titleLmd\":\"not a time\"")));
		// With a top-level status other than 55, that status is returned and the title change is
		// not applied.
		assertEquals(53, apply("53", syncedList(college, "55", ",\"title\":\"Ignored\",\"titleLmd\":\"" + later + "\"")));
		assertEquals("College Packing List", db.getListName(college));
	}

	@Test
	public void sharing() {
		String college = college();
		db.addNewUserList("friend@example.com", college);
		// Adding another user marks the list as shared, with this user as owner; the friend gets
		// ownerStatus 2.
		assertTrue(db.isListShared(college));
		assertTrue(db.amIListOwner(college));
		UserList friend = db.getUserList("friend@example.com", college);
		assertEquals(2, friend.getOwnerStatus());

		// deleteUserShare keeps the row with status 2, and re-adding the same email reuses that
		// row with the same id.
		db.deleteUserShare("friend@example.com", college);
		assertFalse(db.isListShared(college));
		assertEquals(2, db.getUserList("friend@example.com", college).getStatus());
		db.addNewUserList("friend@example.com", college);
		assertEquals(friend.getId(), db.getUserList("friend@example.com", college).getId());
		assertTrue(db.isListShared(college));

		// Removing this user's own share hides the list. purgeNotSharedLists then deletes it along
		// with its user lists, and a second purge finds nothing.
		db.deleteMyUserShare("TEMP", college);
		assertEquals(asList("Help"), listTitles());
		assertTrue(db.purgeNotSharedLists() > 0);
		assertNull(db.getMyList(college));
		assertNull(db.getUserList("friend@example.com", college));

		assertFalse(db.amIListOwner("no such list"));
		// A null list link id matches nothing.
		db.deleteUserShare("friend@example.com", null);
		assertEquals(0, db.purgeNotSharedLists());
	}
}
