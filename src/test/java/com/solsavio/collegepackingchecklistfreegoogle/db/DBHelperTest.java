package com.solsavio.collegepackingchecklistfreegoogle.db;

import static org.junit.Assert.assertEquals;

import com.solsavio.collegepackingchecklistfreegoogle.model.MyList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final DBHelper db = DBHelper.getDBHelper(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		DBHelper.cleanup();
	}

	@Test
	public void newDatabaseHoldsTheFactoryLists() {
		List<MyList> lists = db.getAllLists();
		assertEquals(2, lists.size());
		assertEquals("Help", lists.get(0).getTitle());
		assertEquals("College Packing List", lists.get(1).getTitle());
		assertEquals(9, db.getNumberOfItemsInList(lists.get(1).getMyListsLinkId()));
	}
}
