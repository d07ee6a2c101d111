package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.collegepackingchecklistfreegoogle.R;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {


	/**
	 * Schema upgrade logic for the checklist database. Every upgrade path runs in a single
	 * transaction.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper{

		/**
		 * Must be non-null before prepopulateDb runs, since it reads resources through it.
		 */
		private Context context;
		
		/**
		 * Reads a list from the given raw resource and inserts it
		 * into the database under the given list name.
		 */
		public void prepopulateDb(SQLiteDatabase db,int id,String listName) {

			InputStream rawFile = null;
			BufferedReader br = null;

			try {
				rawFile  = context.getResources().openRawResource(id);
				br = new BufferedReader(new InputStreamReader(rawFile), 1016688);
				insertListFromReader(br,listName,db);
			} catch (Exception e) {
				// All exceptions are swallowed, so a missing or unreadable resource leaves the
				// list unpopulated instead of failing the caller's transaction.
				Log.e("uc_fileio","Error while reading the input file",e);
			}finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					//ignore any issues
				}
				// Reader and stream are closed separately, so a failure closing one still lets the
				// other close.
				try {
					if (rawFile != null) {
						rawFile.close();
					}
				} catch (Exception e) {
					//ignore any issues
				}
			}

		}
		
		/**
		 * Adds the per-field DELTA and LMD columns, creates cpc_user_list from the active lists,
		 * builds indexes and seeds settings. Expects to run inside the caller's transaction, after
		 * version 4.
		 */
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException {
			
			
			Cursor c = null;
			try {
				// Captured once, so every LMD default and every inserted user-list row share one
				// timestamp.
				long currentTime = GeneralUtility.getCurrentTime();
								
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				// A DEFAULT must be a constant, so the upgrade time is written into the schema.
				// Later inserts that omit this column also get that same time.
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_my_lists ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_PERMIT INTEGER DEFAULT 1;");
				
				db.execSQL("ALTER TABLE cpc_category ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD C_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_category ADD C_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_category ADD C_ORDER_LMD INTEGER DEFAULT "+currentTime+";");
				
				db.execSQL("ALTER TABLE cpc_list ADD I_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD C_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD C_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_ORDER_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD STATE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD STATE_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U_LMD INTEGER DEFAULT "+currentTime+";");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE cpc_list ADD I_STATUS_LMD INTEGER DEFAULT "+currentTime+";");
				
				
				// Created before the copy below, which inserts into it.
				db.execSQL("CREATE TABLE cpc_user_list (_id INTEGER PRIMARY KEY autoincrement, " +
						"UL_EMAIL_ID TEXT NOT NULL, " +
						"ML_ID TEXT NOT NULL, " +
						"UL_MAX_DELTA INTEGER, " +
						"UL_ORDER INTEGER, " +
						"UL_ORDER_DELTA INTEGER, " +
						"UL_ORDER_LMD INTEGER, " +
						"UL_O_STATUS INTEGER, " +
						"UL_O_STATUS_DELTA INTEGER, " +
						"UL_O_STATUS_LMD INTEGER, " +
						"UL_APP_ID INTEGER, " +
						"UL_APP_ID_DELTA INTEGER, " +
						"UL_APP_ID_LMD INTEGER, " +
						"UL_STATUS INTEGER, " +
						"UL_STATUS_DELTA INTEGER, " +
						"UL_STATUS_LMD INTEGER);");
				
				//if there are My Lists that are active, transfer the order information to the user list table
				c = db.query(false, "cpc_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
						null, null, null, "ML_ORDER ASC ", null);
				// Every row that existed before this upgrade matches the filter, because O_STATUS
				// and ML_PERMIT were just added with DEFAULT 1. This query must stay after those
				// ALTERs and after cpc_user_list is created.
				if (c != null && c.getCount() > 0) {
					String username="TEMP"; //temp email ID
					String myListsLinkId;
					int order;
					// One user-list row per active list, carrying ML_ORDER over as UL_ORDER.
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {
						myListsLinkId = c.getString(c.getColumnIndex("ML_ID"));
						order = c.getInt(c.getColumnIndex("ML_ORDER"));
						ContentValues values = new ContentValues();
						values.put("UL_EMAIL_ID", username);
						values.put("ML_ID", myListsLinkId);
						values.put("UL_MAX_DELTA", 1);
						values.put("UL_ORDER", order);
						values.put("UL_ORDER_DELTA", 1);
						values.put("UL_ORDER_LMD", currentTime);
						values.put("UL_O_STATUS", 1);
						values.put("UL_O_STATUS_DELTA", 1);
						values.put("UL_O_STATUS_LMD", currentTime);
						values.put("UL_STATUS", 1);
						values.put("UL_STATUS_DELTA", 1);
						values.put("UL_STATUS_LMD", currentTime);
						values.put("UL_APP_ID", 42);
						values.put("UL_APP_ID_DELTA", 1);
						values.put("UL_APP_ID_LMD", currentTime);
						db.insert("cpc_user_list",null, values);
					}
				}
				
				
				//indices
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON cpc_my_lists (ML_MAX_DELTA ASC);");
				// Indexes are built after the bulk inserts above.
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON cpc_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON cpc_my_lists (ML_PERMIT ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON cpc_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON cpc_list (I_STATUS ASC);");
				
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON cpc_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON cpc_category (O_STATUS ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON cpc_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON cpc_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON cpc_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON cpc_user_list (UL_ORDER ASC);");
				
				prepopulateSettingsTableWithUserNamePassword(db);
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);
				// A failure to read this resource is logged inside prepopulateDb and does not
				// abort the upgrade.
				prepopulateDb(db,R.raw.help,"Help For Updated Version");

			} catch (SQLException sqe) {
				// Rethrown unchanged so onUpgrade can record it and roll back.
				throw sqe;
				
			} finally {
				//cleanup
				if (c != null && !c.isClosed()) {
					c.close();
				}				
			}
			
		}
		
		/**
		 * Expects to run inside the caller's transaction. It throws SQLException to the caller, so
		 * the caller decides whether to roll back.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException {
			
			/*
			 * fill in title, set M_TITLE to empty string
			 */
			Cursor c = null;
			
			try {
				// Moves each non-null M_TITLE into O_TITLE and then sets M_TITLE to an empty
				// string.
				c = db.query(false, "cpc_list", null, "M_TITLE IS NOT NULL", null, null, null, null, null);        
				
				if (c != null && c.getCount() > 0) {
					String itemModifiedTitle;
					long id;
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {

						itemModifiedTitle = c.getString(c.getColumnIndex("M_TITLE"));
						id=c.getLong(c.getColumnIndex("_id"));
					
						ContentValues values = new ContentValues();
						values.put("O_TITLE", itemModifiedTitle);
						values.put("M_TITLE", "");
						db.update("cpc_list",values, 
								"_id = "+id,null);
					}
					// Closed here because c is reassigned to the next query, and the finally block
					// only closes the last cursor.
					c.close();
				}
				
				c = db.query(false, "cpc_category", null, "M_TITLE IS NOT NULL", null, null, null, null, null);        
				
				if (c != null && c.getCount() > 0) {
					String categoryModifiedTitle;
					long id;
					for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {

						categoryModifiedTitle = c.getString(c.getColumnIndex("M_TITLE"));
						id=c.getLong(c.getColumnIndex("_id"));
						

						ContentValues values = new ContentValues();
						values.put("O_TITLE", categoryModifiedTitle);
						values.put("M_TITLE", "");
						db.update("cpc_category",values, 
								"_id = "+id,null);
					}
					c.close();
				}
				
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON cpc_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON cpc_category (O_TITLE ASC);");
				
				//My Lists - add order column, fill in order based on title -- sort ascending.
				db.execSQL("ALTER TABLE cpc_my_lists ADD ML_ORDER INTEGER;" );
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON cpc_my_lists (ML_ORDER ASC);" );
				
				// Reads every list, regardless of status, to assign its initial order.
				c = db.query(false, "cpc_my_lists", null, null, null, 
						null, null, "O_TITLE ASC ", null);
				if (c != null && c.getCount() > 0) {
					c.moveToPosition(-1);
					long id;
					// Orders are 1-based in ascending title order. For example, titles "B" and "A"
					// get A=1 and B=2.
					int count = 1;
					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();
					while (c.moveToNext()) {

						id = c.getLong(c.getColumnIndex("_id"));
						updatedOrderMap.put(id,count);
						count++;
					}
					// All ids are collected and the cursor is closed before any update touches
					// cpc_my_lists. The map's iteration order does not matter, because each id
					// carries its own value.
					c.close();
					Set<Long> ids = updatedOrderMap.keySet();
					for (Long l : ids) {
						id = l.longValue();
						
						ContentValues values = new ContentValues();
						values.put("ML_ORDER", updatedOrderMap.get(id));
						db.update("cpc_my_lists",values, 
								"_id = "+id,null);
					}
				}
				
				//prepopulate settings table - sort types
				prepopulateSettingsTableWithSortTypes(db);
				
				//add the text notes field to cpc_list, add quantity, add measurement value and unit for quantity
				db.execSQL("ALTER TABLE cpc_list ADD I_NOTES TEXT;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_QTY REAL DEFAULT -1999999.0;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_A REAL DEFAULT -1999999.0;" );
				db.execSQL("ALTER TABLE cpc_list ADD I_MSR_U TEXT;" );
				
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON cpc_list (I_NOTES ASC);");
				
				prepopulateSettingsTableWithDefaultMeasurementUnit(db);
				prepopulateSettingsTableWithCheckedBehavior(db);
				prepopulateSettingsTableWithBetaFlag(db);
				
			} catch (SQLException sqe) {
				throw sqe;
				
			} finally {
				//cleanup
				if (c != null && !c.isClosed()) {
					c.close();
				}				
			}
			
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			
			// Holds the failure so it can be thrown after the transaction is ended.
			SQLException exception = null;
			
			// Only the 2→5, 3→5 and 4→5 upgrades are handled; any other version pair leaves the
			// schema untouched. Each path replays the later steps in order, because version 5
			// reads ML_ORDER, which version 4 adds.
			if ((oldVersion == 2) && (newVersion == 5)) {
				Cursor c = null;
				// One transaction covers every step of the 2→5 path, including the nested version
				// methods.
				db.beginTransaction();
				
				try {
					
					//add copy move table
					StringBuilder copyMoveString = new StringBuilder();
					copyMoveString.append("CREATE TABLE ").append("cpc_copmov").append(" (");
					copyMoveString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					copyMoveString.append("CM_TY").append(" INTEGER, ");
					copyMoveString.append("CM_TY_ID").append(" INTEGER, ");
					copyMoveString.append("CM_TY_NAME").append(" TEXT, ");
					copyMoveString.append("CM_CP_MV").append(" INTEGER);");
					
					//add settings table
					StringBuilder settingsString = new StringBuilder();
					settingsString.append("CREATE TABLE ").append("cpc_settings").append(" (");
					settingsString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					settingsString.append("SE_KEY").append(" TEXT NOT NULL, ");
					settingsString.append("SE_VALUE").append(" TEXT NOT NULL);");
					
					//add my lists table
					StringBuilder myListsString = new StringBuilder();
					myListsString.append("CREATE TABLE ").append("cpc_my_lists").append(" (");
					myListsString.append("_id").append(" INTEGER PRIMARY KEY autoincrement, ");
					myListsString.append("O_TITLE").append(" TEXT NOT NULL, ");
					myListsString.append("ML_ID").append(" TEXT NOT NULL);");

					//add new linking columns
					String addMyListsLinkIdToCategoryTable = "ALTER TABLE cpc_category"+
							" ADD ML_ID"+
							" TEXT NOT NULL DEFAULT 'defaultLink';";
					// SQLite needs a default to add a NOT NULL column to a table that has rows.
					// 'defaultLink' only fills existing rows until the update below replaces it
					// with the new list's link id.
					String addMyListsLinkIdToItemTable = "ALTER TABLE cpc_list"+
							" ADD ML_ID"+
							" TEXT NOT NULL DEFAULT 'defaultLink';";

					//add indices
					String settingsKeyIndex = "CREATE INDEX SETTINGS_KEY_IX ON cpc_settings (SE_KEY ASC);";							
					String myListsTitleIndex = "CREATE INDEX MY_LISTS_TITLE_IX ON cpc_my_lists (O_TITLE ASC);";
					String myListsLinkIndex = "CREATE INDEX MY_LISTS_LINK_IX ON cpc_my_lists (ML_ID ASC);";
					String myListsLinkIndexOnLists = "CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON cpc_list (ML_ID ASC);";
					String myListsLinkIndexOnCategories = "CREATE INDEX CAT_MY_LISTS_LINK_IX ON cpc_category (ML_ID ASC);";
					
					//add copy move table, settings table and my lists table
					db.execSQL(copyMoveString.toString());
					db.execSQL(settingsString.toString());
					db.execSQL(myListsString.toString());
					
					//add new linking columns
					db.execSQL(addMyListsLinkIdToCategoryTable);
					db.execSQL(addMyListsLinkIdToItemTable);
					
					//indices
					db.execSQL(settingsKeyIndex);
					db.execSQL(myListsTitleIndex);
					db.execSQL(myListsLinkIndex);
					db.execSQL(myListsLinkIndexOnLists);
					db.execSQL(myListsLinkIndexOnCategories);
					
					//add default settings values
					prepopulateSettingsTableWithExportLocation(db);
					
					//insert last backup time
					prepopulateSettingsTableWithLastBackupTime(db);
					
					//create a my lists group with the value of the previously set category with category id = 0
					String criteria = "C_ID = 0.0";
					// The category with C_ID 0 supplies the title for the single list that all
					// existing data moves into. It is deleted afterwards, and the fixed title is
					// used when no such category exists.
					c = db.query(false, "cpc_category", null, criteria, null, null, null, null, null);        
					String title="College Packing List";
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();									
						title = c.getString(c.getColumnIndex("O_TITLE"));
						//remove this category
						db.delete("cpc_category", criteria, null);
					}
					
					// The link id is the millisecond clock, a dot and an integer from 0 to 99. For
					// example, 1000 ms and a random 0.375 give "1000.37".
					String myListsLinkId = System.currentTimeMillis()+"."+((int)(Math.random()*100.0));
					
					ContentValues myListsValues = new ContentValues();										
					myListsValues.put("ML_ID", myListsLinkId);
					myListsValues.put("O_TITLE", title);
					db.insert("cpc_my_lists",null, myListsValues);
							
					//link up the existing items and categories to the new list
					ContentValues values = new ContentValues();				
					values.put("ML_ID", myListsLinkId);					
					// A null where-clause updates every row, linking all existing items to the new
					// list.
					db.update("cpc_list",values, null, null);
					
					ContentValues val = new ContentValues();				
					val.put("ML_ID", myListsLinkId);					
					db.update("cpc_category", val, null, null);
					
					//delete the deleted list items (state = 2) and categories (state = 1)
					db.delete("cpc_list", "STATE = 2",null);
					db.delete("cpc_category", "STATE = 1",null);
					
					// The new ML_ID columns and tables must exist before these run, and version 4
					// must run before version 5.
					performVersion4Changes(db);
					performVersion5Changes(db);
					
					// Reached only if every step succeeded; otherwise endTransaction discards the
					// work.
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					//cleanup
					if (c != null && !c.isClosed()) {
						c.close();
					}
					// Ending the transaction without setTransactionSuccessful rolls back every
					// step, including those inside performVersion4Changes and
					// performVersion5Changes, so a failed upgrade leaves the old schema intact.
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						// Rethrown only after endTransaction, so the rollback is complete before
						// the caller sees the failure.
						throw exception;
					}
				}
			}
			else if ((oldVersion == 3) && (newVersion == 5)) {
				
				// Version 3 already has the my-lists tables, so only the version 4 and 5 steps
				// run.
				db.beginTransaction();
				
				try {
						
					performVersion4Changes(db);
					performVersion5Changes(db);
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						throw exception;
					}
				}
			}
			else if ((oldVersion == 4) && (newVersion == 5)) {
				
				db.beginTransaction();
				
				try {
						
					performVersion5Changes(db);
					db.setTransactionSuccessful();
					
				} catch (SQLException sqe) {
					Log.e("uc_onupdate","Error while updating DB from version ="+oldVersion+" to version ="+newVersion,sqe);
					exception = sqe;
					
				} finally {
					
					db.endTransaction();
					
					//rethrow the failure once the transaction has been ended
					if (exception != null) {
						throw exception;
					}
				}
			}
		}
	}		
}
