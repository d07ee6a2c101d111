/*
 * Exercises DBHelper's list, category and item calls against the factory data, comparing lists of
 * titles after each create, rename, delete, check, reorder, copy, move, paste and duplicate. The
 * counts in the expectations follow from the factory College Packing List, whose Bedding, Bathroom
 * and Desk categories hold three items each, and from Help, which holds four. Most tests also pass
 * ids such as 999 that match no row, and assert what the helper returns for them and that nothing
 * changes.
 */
package com.solsavio.collegepackingchecklistfreegoogle.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.collegepackingchecklistfreegoogle.model.Category;
import com.solsavio.collegepackingchecklistfreegoogle.model.IPasteable;
import com.solsavio.collegepackingchecklistfreegoogle.model.ItemList;
import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableCategory;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableItem;
import com.solsavio.collegepackingchecklistfreegoogle.model.PasteableList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ListsCategoriesItemsTest extends DatabaseTestCase {

	/**
	 * Quantity and amount that the tests pass and expect when an item has none; addNewItem without
	 * them stores this value, as the check on Pens shows.
	 */
	private static final float NONE = -1.999999E06F;

	@Test
	public void newDatabaseHoldsTheFactoryLists() {
		assertEquals(asList("Help", "College Packing List"), listTitles());
		assertEquals(asList("Bedding", "Bathroom", "Desk"), categoryTitles(college()));
		assertEquals(asList("Sheets", "Pillow", "Blanket"), itemTitles(categoryLinkId("Bedding")));
		assertEquals(4, db.getNumberOfItemsInList(db.getMyListsLinkId("Help")));
	}

	@Test
	public void lists() {
		db.createNewEmptyList("Trip");
		db.createNewEmptyList("Camp");
		// The two factory lists plus the two just made.
		assertEquals(4, db.getTotalNumberOfLists());
		assertEquals(4, db.getAllLists().size());
		// Lower-case trip still matches Trip, so the name check ignores case.
		assertTrue(db.isListNameExists("trip"));
		String tripLinkId = db.getMyListsLinkId("Trip");
		MyList trip = db.getMyList(tripLinkId);
		// Trip, the first list made after the two factory lists, takes order 3.
		assertEquals(3, trip.getOrder());
		// getMyList accepts the numeric id as well as the link id, and both reach the same row.
		assertEquals(tripLinkId, db.getMyList(trip.getId()).getMyListsLinkId());

		db.updateListName(trip.getId(), "Beach");
		assertEquals("Beach", db.getListName(tripLinkId));
		// The rename changes the title but keeps the link id, so the old title no longer resolves
		// to anything.
		assertNull(db.getMyListsLinkId("Trip"));
		assertEquals(asList("Help", "College Packing List", "Beach", "Camp"), listTitles());

		db.deleteList(trip.getId());
		db.deleteListWithListName("Camp");
		assertEquals(asList("Help", "College Packing List"), listTitles());
		assertFalse(db.isListNameExists("Camp"));

		// A missing id gives null, and deleting by an unknown id or name removes nothing, so the
		// count stays at 2.
		assertNull(db.getMyList(999L));
		db.deleteList(999L);
		db.deleteListWithListName("No such list");
		assertEquals(2, db.getTotalNumberOfLists());
	}

	@Test
	public void categories() {
		String college = college();
		String kitchenLinkId = db.addNewCategory(college, "Kitchen");
		Category kitchen = db.getCategory(kitchenLinkId);
		// The new category is appended after the three factory categories, so it gets order 4.
		assertEquals(4, kitchen.getOrder());
		db.editCategory(kitchen.getId(), "Food");
		assertEquals("Food", db.getCategory(kitchen.getId()).getTitle());
		assertEquals(asList("Bedding", "Bathroom", "Desk", "Food"), categoryTitles(college));

		Category bedding = category(college, "Bedding");
		db.deleteCategory(bedding.getId(), bedding.getListLinkId());
		db.deleteCategory(kitchen.getId(), kitchenLinkId);
		assertEquals(asList("Bathroom", "Desk"), categoryTitles(college));
		// Bedding's three items go with it, so 9 minus 3 leaves 6.
		assertEquals(6, db.getNumberOfItemsInList(college));

		// Edits and deletes on ids that match nothing must not raise the list's sync delta.
		long delta = latestDelta(college);
		db.editCategory(999L, "Nothing");
		db.deleteCategory(999L, "no such category");
		assertNull(db.getCategory(999L));
		assertEquals(delta, latestDelta(college));
	}

	@Test
	public void items() {
		String college = college();
		String desk = categoryLinkId("Desk");
		Long laptopId = item(desk, "Laptop").getId();
		db.addNewItem("Pens", desk, college);
		long chairId = db.addNewItem("Chair", desk, college, "Folding", 1f, 2f, "kg");
		db.addNewItemAfterThis(laptopId, "Mouse", desk, college, null, NONE, NONE, null);
		db.addNewItemBeforeThis(laptopId, "Bag", desk, college, null, NONE, NONE, null);
		// Trace: Desk starts as Laptop, Notebooks, Desk lamp. Pens and Chair are appended, Mouse
		// lands after Laptop, and Bag lands before it.
		assertEquals(asList("Bag", "Laptop", "Mouse", "Notebooks", "Desk lamp", "Pens", "Chair"), itemTitles(desk));
		// The three-argument addNewItem stores NONE as the quantity.
		assertEquals(NONE, item(desk, "Pens").getQuantity(), 0f);

		db.editItem(chairId, "Stool", "Low", 2f, 3f, "lb");
		// Reads the row back through the other getItem overload, keyed by getItemId.
		ItemList stool = db.getItem(db.getItem(chairId).getItemId());
		assertEquals("Stool", stool.getTitle());
		assertEquals("Low", stool.getNotes());
		assertEquals(2f, stool.getQuantity(), 0f);
		assertEquals(3f, stool.getMeasurementAmount(), 0f);
		assertEquals("lb", stool.getMeasurementUnit());

		db.deleteItem(chairId);
		// deleteItem keeps the row with status 2, so getItem still finds it while getAllItems
		// drops it, and 7 items become 6.
		assertEquals(2, db.getItem(chairId).getStatus());
		assertEquals(6, db.getAllItems(desk).size());

		// With a null list link id the purge is limited to this category; Laptop is the checked
		// factory item that goes.
		db.deleteAllCheckedItems(null, desk);
		assertEquals(asList("Bag", "Mouse", "Notebooks", "Desk lamp", "Pens"), itemTitles(desk));
		// A null category link id widens the purge to the whole list and takes the checked Pillow
		// from Bedding. Passing both as null widens it to every list, so Help drops from 4 items
		// to 3.
		db.deleteAllCheckedItems(college, null);
		assertEquals(asList("Sheets", "Blanket"), itemTitles(categoryLinkId("Bedding")));
		db.deleteAllCheckedItems(null, null);
		assertEquals(3, db.getTotalNumberOfItemsInList(db.getMyListsLinkId("Help")));

		// An unknown anchor id returns null and adds no row, so Desk keeps its 5 items.
		assertNull(db.addNewItemAfterThis(999L, "Lost", desk, college, null, NONE, NONE, null));
		assertNull(db.addNewItemBeforeThis(999L, "Lost", desk, college, null, NONE, NONE, null));
		db.editItem(999L, "Lost", null, NONE, NONE, null);
		assertEquals(5, db.getNumberOfItems(desk));
	}

	@Test
	public void checkingAndCounts() {
		String college = college();
		String bedding = categoryLinkId("Bedding");
		// Pillow is already checked in the factory data, so checking Sheets leaves only Blanket
		// unchecked in Bedding. College then has 9 minus Laptop, Pillow and Sheets, which is 6.
		db.updateItemStatus(item(bedding, "Sheets").getId(), 1);
		assertEquals(3, db.getNumberOfItems(bedding));
		assertEquals(1, db.getNumberOfUnCheckedItems(bedding));
		assertEquals(6, db.getNumberOfUnCheckedItemsInMyList(college));

		// checkAllItems and unCheckAllItems touch only this category's rows.
		db.checkAllItems(bedding);
		assertEquals(0, db.getNumberOfUnCheckedItems(bedding));
		db.unCheckAllItems(bedding);
		assertEquals(3, db.getNumberOfUnCheckedItems(bedding));

		db.checkAllItemsInList(college);
		assertEquals(0, db.getTotalNumberOfUnCheckedItemsInList(college));
		db.unCheckAllItemsInList(college);
		// After the whole list is unchecked all 9 items count, and the four counting calls agree.
		assertEquals(9, db.getTotalNumberOfUnCheckedItemsInList(college));
		assertEquals(9, db.getNumberOfUnCheckedItemsInMyList(college));
		assertEquals(9, db.getTotalNumberOfItemsInList(college));
		assertEquals(9, db.getNumberOfItemsInList(college));

		// An unknown id, and an uncheck with nothing checked, change no row, so the delta stays
		// put.
		long delta = latestDelta(college);
		db.updateItemStatus(999L, 1);
		db.unCheckAllItemsInList(college);
		assertEquals(delta, latestDelta(college));
	}

	@Test
	public void reordering() {
		String college = college();
		MyList collegeList = db.getMyList(college);
		// The move returns the new order, or -1 when the row is already first.
		assertEquals(1, db.moveUpMyList(collegeList.getId()));
		assertEquals(asList("College Packing List", "Help"), listTitles());
		assertEquals(-1, db.moveUpMyList(collegeList.getId()));

		// Desk moves from order 3 to 2 above Bathroom, then Bedding moves down past Desk, giving
		// Desk, Bedding, Bathroom.
		assertEquals(2, db.moveUpCategory(category(college, "Desk").getId()));
		db.moveDownCategory(category(college, "Bedding").getId());
		assertEquals(asList("Desk", "Bedding", "Bathroom"), categoryTitles(college));
		assertEquals(-1, db.moveUpCategory(category(college, "Desk").getId()));

		String bedding = categoryLinkId("Bedding");
		// Sheets drops below Pillow, and then Blanket moves up from order 3 to 2, past Sheets.
		db.moveDownItemList(item(bedding, "Sheets").getId());
		// This variant takes the delta to stamp from its caller; here it is one past the list's
		// latest.
		assertEquals(2, db.moveUpItemListWithoutTransaction(item(bedding, "Blanket").getId(), latestDelta(college) + 1));
		assertEquals(asList("Pillow", "Blanket", "Sheets"), itemTitles(bedding));

		// Maps each row's id, narrowed to int, to the order that row should get.
		Map<Integer, Integer> order = new HashMap<Integer, Integer>();
		order.put((int) list("Help").getId(), 1);
		order.put((int) collegeList.getId(), 2);
		assertTrue(db.updateOrderForAllMyLists(order));
		assertEquals(asList("Help", "College Packing List"), listTitles());

		order.clear();
		order.put((int) category(college, "Bathroom").getId(), 1);
		order.put((int) category(college, "Bedding").getId(), 2);
		order.put((int) category(college, "Desk").getId(), 3);
		assertTrue(db.updateOrderForAllCategories(order));
		assertEquals(asList("Bathroom", "Bedding", "Desk"), categoryTitles(college));

		order.clear();
		order.put((int) item(bedding, "Sheets").getId(), 1);
		order.put((int) item(bedding, "Pillow").getId(), 2);
		order.put((int) item(bedding, "Blanket").getId(), 3);
		assertTrue(db.updateOrderForAllItems(order));
		assertEquals(asList("Sheets", "Pillow", "Blanket"), itemTitles(bedding));

		// A single id that matches no list makes the whole update report false.
		order.put(999, 1);
		assertFalse(db.updateOrderForAllMyLists(order));
	}

	@Test
	public void copyOrMoveThenPaste() {
		String college = college();
		MyList help = list("Help");
		// Copy-or-move only records a pending pasteable and copies nothing yet. The tests use 1
		// for copy and 2 for move, and only with 1 does the source survive the paste.
		assertTrue(db.copyOrMoveList(help.getId(), 1));
		IPasteable pasteable = db.getPasteable();
		assertTrue(pasteable instanceof PasteableList);
		assertEquals("Help", pasteable.getName());
		// Pasting a list into a list appends the source's categories, Lists and Items, after the
		// target's own categories and clears the pending entry.
		assertTrue(db.pasteListIntoList(pasteable.getId(), db.getMyList(college).getId(), pasteable.getCopyOrMove()));
		assertNull(db.getPasteable());
		assertEquals(asList("Bedding", "Bathroom", "Desk", "Lists", "Items"), categoryTitles(college));
		assertEquals(asList("Help", "College Packing List"), listTitles());

		assertTrue(db.copyOrMoveCategory(category(college, "Desk").getId(), 2));
		pasteable = db.getPasteable();
		assertTrue(pasteable instanceof PasteableCategory);
		assertEquals(2, pasteable.getCopyOrMove());
		// With 2, Desk leaves College and arrives in Help with its three items.
		assertTrue(db.pasteCategoryIntoList(pasteable.getId(), help.getId(), 2));
		assertEquals(asList("Bedding", "Bathroom", "Lists", "Items"), categoryTitles(college));
		String helpDesk = category(help.getMyListsLinkId(), "Desk").getListLinkId();
		assertEquals(asList("Laptop", "Notebooks", "Desk lamp"), itemTitles(helpDesk));

		assertTrue(db.copyOrMoveItem(item(categoryLinkId("Bedding"), "Sheets").getId(), 1));
		pasteable = db.getPasteable();
		assertTrue(pasteable instanceof PasteableItem);
		// With 1 the item is copied, so Help's Desk gains Sheets and Bedding keeps it.
		assertTrue(db.pasteItemIntoCategory(pasteable.getId(), db.getCategory(helpDesk).getId(), 1));
		assertEquals(asList("Laptop", "Notebooks", "Desk lamp", "Sheets"), itemTitles(helpDesk));
		assertEquals(asList("Sheets", "Pillow", "Blanket"), itemTitles(categoryLinkId("Bedding")));

		// Paste calls also work on raw ids with no copyOrMove call first. Moving a category into a
		// category appends its items to the target and removes the source category.
		assertTrue(db.pasteCategoryIntoCategory(category(college, "Bathroom").getId(), category(college, "Bedding").getId(), 2));
		assertEquals(asList("Sheets", "Pillow", "Blanket", "Towels", "Shampoo", "Shower shoes"), itemTitles(categoryLinkId("Bedding")));
		assertEquals(asList("Bedding", "Lists", "Items"), categoryTitles(college));

		assertTrue(db.pasteItemIntoCategory(item(categoryLinkId("Bedding"), "Towels").getId(), db.getCategory(helpDesk).getId(), 2));
		// Moving Towels out leaves Bedding with 6 minus 1 items.
		assertEquals(5, db.getNumberOfItems(categoryLinkId("Bedding")));

		assertTrue(db.copyOrMoveList(help.getId(), 2));
		// clearCopyMoveTable drops the pending move without running it.
		db.clearCopyMoveTable();
		assertNull(db.getPasteable());
		assertFalse(db.copyOrMoveList(999L, 1));
		assertFalse(db.pasteListIntoList(999L, help.getId(), 1));
		assertFalse(db.pasteItemIntoCategory(999L, db.getCategory(helpDesk).getId(), 1));
	}

	@Test
	public void movingAListDeletesItsSource() {
		MyList help = list("Help");
		assertTrue(db.pasteListIntoList(help.getId(), db.getMyList(college()).getId(), 2));
		assertEquals(asList("College Packing List"), listTitles());
		// College gains Help's 4 items, so 9 plus 4 makes 13, and Help's link id then matches no
		// items.
		assertEquals(13, db.getNumberOfItemsInList(college()));
		assertEquals(0, db.getNumberOfItemsInList(help.getMyListsLinkId()));
	}

	@Test
	public void duplicatesGoRightAfterTheOriginal() {
		assertTrue(db.duplicateList(list("Help").getId()));
		// A duplicate takes the original title plus Copy and goes right after its original, with
		// its categories or items copied along.
		assertEquals(asList("Help", "Help Copy", "College Packing List"), listTitles());
		assertEquals(asList("Lists", "Items"), categoryTitles(db.getMyListsLinkId("Help Copy")));

		String college = college();
		assertTrue(db.duplicateCategory(category(college, "Bedding").getId()));
		assertEquals(asList("Bedding", "Bedding Copy", "Bathroom", "Desk"), categoryTitles(college));
		assertEquals(asList("Sheets", "Pillow", "Blanket"), itemTitles(category(college, "Bedding Copy").getListLinkId()));

		String bedding = categoryLinkId("Bedding");
		assertTrue(db.duplicateItem(item(bedding, "Sheets").getId()));
		assertTrue(db.duplicateItem(item(bedding, "Blanket").getId()));
		// Each item copy lands right after its own original, not at the end of the category.
		assertEquals(asList("Sheets", "Sheets Copy", "Pillow", "Blanket", "Blanket Copy"), itemTitles(bedding));

		assertFalse(db.duplicateList(999L));
		assertFalse(db.duplicateCategory(999L));
		assertFalse(db.duplicateItem(999L));
	}

	@Test
	public void sortTypesAndCheckedBehaviourOrderTheRows() {
		String bedding = categoryLinkId("Bedding");
		db.addNewItem("apple", bedding, college());
		// Each row holds the item sort type, the checked behaviour and then the expected titles,
		// with Pillow as the checked item. The rows show sort type 0 ordering by title regardless
		// of case, 1 reversing that, and 2 keeping the stored order. Checked behaviour 0 drops
		// checked items, 1 puts them last, 2 puts them first, and 3 leaves them in place.
		String[][] expected = {
				{ "0", "3", "apple", "Blanket", "Pillow", "Sheets" },
				{ "0", "1", "apple", "Blanket", "Sheets", "Pillow" },
				{ "1", "2", "Pillow", "Sheets", "Blanket", "apple" },
				{ "1", "0", "Sheets", "Blanket", "apple" },
				{ "2", "0", "Sheets", "Blanket", "apple" },
				{ "2", "1", "Sheets", "Blanket", "apple", "Pillow" },
				{ "2", "2", "Pillow", "Sheets", "Blanket", "apple" },
				{ "2", "3", "Sheets", "Pillow", "Blanket", "apple" } };
		for (String[] row : expected) {
			db.updateItemSortType(Integer.parseInt(row[0]));
			db.updateCheckedBehavior(Integer.parseInt(row[1]));
			// The joined row is used as the failure message, so it names the case that broke.
			assertEquals(String.join(",", row), asList(row).subList(2, row.length), itemTitles(bedding));
		}
		// An explicit 0 drops the checked Pillow even though the stored behaviour is now 3, while
		// itemTitles passes -1 and shows all four items.
		assertEquals(asList("Sheets", "Blanket", "apple"), titles(db.getAllItemsCursorInSortedOrder(bedding, 0)));

		// List and category sort types follow the same pattern: 0 orders by title and 1 reverses
		// it.
		db.updateMyListsSortType(0);
		assertEquals(asList("College Packing List", "Help"), listTitles());
		db.updateMyListsSortType(1);
		assertEquals(asList("Help", "College Packing List"), listTitles());
		db.updateCategorySortType(0);
		assertEquals(asList("Bathroom", "Bedding", "Desk"), categoryTitles(college()));
		db.updateCategorySortType(1);
		assertEquals(asList("Desk", "Bedding", "Bathroom"), categoryTitles(college()));
	}
}
