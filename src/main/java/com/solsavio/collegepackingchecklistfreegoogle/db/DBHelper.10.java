package com.solsavio.collegepackingchecklistfreegoogle.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.collegepackingchecklistfreegoogle.utility.CsvReader;
import com.solsavio.collegepackingchecklistfreegoogle.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

	private static class DBOpenHelper extends SQLiteOpenHelper {

		public void prepopulateSettingsTableWithCloudServerUrls( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "slu" );
			values.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/login" );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			values1.put( "SE_KEY", "sfu" );
			values1.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/forgotPassword" );
			db.insert( "cpc_settings", null, values1 );

			ContentValues values2 = new ContentValues();
			values2.put( "SE_KEY", "scu" );
			values2.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/createAccount" );
			db.insert( "cpc_settings", null, values2 );

			ContentValues values3 = new ContentValues();
			values3.put( "SE_KEY", "scp" );
			values3.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/account/changePassword" );
			db.insert( "cpc_settings", null, values3 );

			ContentValues values4 = new ContentValues();
			values4.put( "SE_KEY", "ssu" );
			values4.put( "SE_VALUE", "https://sync.listservice.example/SyncServer/sync/sync" );
			db.insert( "cpc_settings", null, values4 );

			ContentValues values5 = new ContentValues();
			values5.put( "SE_KEY", "tsu" );
			values5.put( "SE_VALUE", "http://sync.listservice.example/SyncServer/time/time" );
			db.insert( "cpc_settings", null, values5 );
		}

		/**
		 * This method will prepopulate the settings table with the Checked Behavior preference.
		 */
		public void prepopulateSettingsTableWithCheckedBehavior( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "i_cb" );
			values.put( "SE_VALUE", 3 );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with the Beta flag preference.
		 */
		public void prepopulateSettingsTableWithBetaFlag( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "beta" );
			values.put( "SE_VALUE", String.valueOf( 1416027600000l ) );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with a default (temp) username-password.
		 */
		public void prepopulateSettingsTableWithUserNamePassword( SQLiteDatabase db ) {
			ContentValues volUN = new ContentValues();
			volUN.put( "SE_KEY", "u" );
			volUN.put( "SE_VALUE", "TEMP" );
			db.insert( "cpc_settings", null, volUN );

			ContentValues volPass = new ContentValues();
			volPass.put( "SE_KEY", "p" );
			volPass.put( "SE_VALUE", "TEMPPASS" );
			db.insert( "cpc_settings", null, volPass );
		}

		/**
		 * This method will prepopulate the settings table with the lists, categories and items sort types.
		 */
		public void prepopulateSettingsTableWithSortTypes( SQLiteDatabase db ) {

			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "myl_s" );
			values.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			values1.put( "SE_KEY", "c_s" );
			values1.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values1 );

			ContentValues values2 = new ContentValues();
			values2.put( "SE_KEY", "i_s" );
			values2.put( "SE_VALUE", 2 );
			db.insert( "cpc_settings", null, values2 );
		}

		/**
		 * This method will prepopulate the settings table with default measurement unit.
		 */
		public void prepopulateSettingsTableWithDefaultMeasurementUnit( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "l_mu" );
			values.put( "SE_VALUE", "13" );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method returns the default export folder on the device
		 */
		public static String getDefaultExternalStorageDirectory() {
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The result ends with a slash, e.g. the storage root followed by "/listdata/".
			dir += "/listdata/";
			return dir;
		}

		/**
		 * This method will prepopulate the settings table with the default export location.
		 */
		public void prepopulateSettingsTableWithExportLocation( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			String solsavioPath = getDefaultExternalStorageDirectory();

			values.put( "SE_KEY", "ex_p" );
			values.put( "SE_VALUE", solsavioPath );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the settings table with the backup time, one week from now.
		 */
		public void prepopulateSettingsTableWithLastBackupTime( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();

			// The first factor is long, so the product is computed in long: 1000 * 60 * 60 * 24 *
			// 7 = 604,800,000 ms, and the stored value is the current epoch milliseconds plus
			// that.
			long oneweek = ( 1000l * 60 * 60 * 24 * 7 );
			long nextworkTime = new Date().getTime() + oneweek;

			values.put( "SE_KEY", "l_b" );
			values.put( "SE_VALUE", nextworkTime );
			db.insert( "cpc_settings", null, values );
		}

		/**
		 * This method will prepopulate the time check values in the settings table.
		 */
		public void prepopulateSettingsTableWithTimeCheckValues( SQLiteDatabase db ) {
			ContentValues values = new ContentValues();
			values.put( "SE_KEY", "l_ts" );
			values.put( "SE_VALUE", -1 );
			db.insert( "cpc_settings", null, values );

			ContentValues values1 = new ContentValues();
			// 1000 * 60 * 60 * 48 = 172,800,000 ms, stored as a long.
			long twoDays = ( 1000l * 60 * 60 * 48 );
			values1.put( "SE_KEY", "ts_i" );
			values1.put( "SE_VALUE", twoDays );
			db.insert( "cpc_settings", null, values1 );
		}

		public void prepopulateSettingsTable( SQLiteDatabase db ) {
			// All defaults share one try block, so an exception stops the remaining inserts while
			// the rows already inserted stay.
			try {
				prepopulateSettingsTableWithExportLocation( db );
				prepopulateSettingsTableWithLastBackupTime( db );
				prepopulateSettingsTableWithSortTypes( db );

				prepopulateSettingsTableWithDefaultMeasurementUnit( db );
				prepopulateSettingsTableWithCheckedBehavior( db );
				prepopulateSettingsTableWithBetaFlag( db );
				prepopulateSettingsTableWithUserNamePassword( db );
				prepopulateSettingsTableWithTimeCheckValues( db );
				prepopulateSettingsTableWithCloudServerUrls( db );
			} catch( Exception e ) {
				Log.e( "uc_oncreate", "Error while creating settings table", e );
			}
		}

		public String addNewListWithoutTransaction( String listOName, SQLiteDatabase db ) {
			// Orders start at 1 because the helper returns 0 for an empty table, e.g. existing
			// orders 1, 2 and 5 give the new list 6. The same value is used for UL_ORDER.
			int max = this.getMaxMyListsOrder( db ) + 1;
			String myListsLinkId = GeneralUtility.getUUID();

			long currTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put( "ML_ID", myListsLinkId );
			// Fields set at creation start at delta 1, and nothing has been sent to or synced with
			// the server yet, so those counters start at 0.
			values.put( "ML_CURR_LATEST_CLIENT_DELTA", 1 );
			values.put( "ML_CLIENT_DELTA_SENT_SERVER", 0 );
			values.put( "ML_CLIENT_DELTA_SYNC_SERVER", 0 );
			values.put( "ML_SERVER_DELTA", 0 );
			values.put( "ML_MAX_DELTA", 1 );

			values.put( "O_TITLE", listOName );
			values.put( "O_TITLE_DELTA", 1 );
			values.put( "O_TITLE_LMD", currTime );

			// 1 means active
			values.put( "O_STATUS", 1 );
			values.put( "O_STATUS_DELTA", 1 );
			values.put( "O_STATUS_LMD", currTime );

			values.put( "ML_ORDER", max );
			values.put( "ML_PERMIT", 1 );

			db.insert( "cpc_my_lists", null, values );

			// Link the new list to the current user
			ContentValues values1 = new ContentValues();
			// This stays null unless exactly one "u" row exists in the settings table.
			values1.put( "UL_EMAIL_ID", getUsername( db ) );
			values1.put( "ML_ID", myListsLinkId );
			values1.put( "UL_MAX_DELTA", 1 );
			values1.put( "UL_ORDER", max );
			values1.put( "UL_ORDER_DELTA", 1 );
			values1.put( "UL_ORDER_LMD", currTime );
			// 1 is active
			values1.put( "UL_O_STATUS", 1 );
			values1.put( "UL_O_STATUS_DELTA", 1 );
			values1.put( "UL_O_STATUS_LMD", currTime );
			values1.put( "UL_STATUS", 1 );
			values1.put( "UL_STATUS_DELTA", 1 );
			values1.put( "UL_STATUS_LMD", currTime );
			values1.put( "UL_APP_ID", 42 );
			values1.put( "UL_APP_ID_DELTA", 1 );
			values1.put( "UL_APP_ID_LMD", currTime );

			db.insert( "cpc_user_list", null, values1 );
			return myListsLinkId;
		}

		private int getMaxMyListsOrder( SQLiteDatabase db ) {
			Cursor myListsCursor = null;
			int max = 0;

			try {
				String[] columns = null;
				String where = null;
				String[] args = null;
				String groupBy = null;
				String having = null;
				String orderBy = "ML_ORDER" + " DESC ";
				String limit = "1";

				myListsCursor = db.query( false, "cpc_my_lists", columns, where, args, groupBy, having, orderBy, limit );

				// Returns 0 for an empty table and also when the query fails, so callers cannot
				// tell the two apart.
				if( myListsCursor == null || myListsCursor.getCount() < 1 ) {
					return max;
				}

				if( myListsCursor.getCount() > 0 ) {
					myListsCursor.moveToFirst();
				}

				max = myListsCursor.getInt( myListsCursor.getColumnIndex( "ML_ORDER" ) );

			} catch( Exception e ) {
				Log.e( "uc_mylists_query", "Unable to query for maximum my lists order ", e );
			} finally {
				if( myListsCursor != null && !myListsCursor.isClosed() )
					myListsCursor.close();
			}
			return max;
		}

		/**
		 * Get the current logged in users email id
		 */
		private String getUsername( SQLiteDatabase db ) {
			Cursor userNameCursor = null;

			try {
				String[] columns = null;
				String where = "SE_KEY" + " = 'u'";
				String[] args = null;
				String groupBy = null;
				String having = null;
				String orderBy = null;

				userNameCursor = db.query( false, "cpc_settings", columns, where, args, groupBy, having, orderBy, null );

				// Both zero rows and duplicate "u" rows yield null instead of choosing one.
				if( ( userNameCursor == null ) || ( userNameCursor.getCount() > 1 ) || ( userNameCursor.getCount() < 1 ) ) {
					return null;
				}

				if( userNameCursor.getCount() > 0 ) {
					userNameCursor.moveToFirst();
				}

				String email = userNameCursor.getString( userNameCursor.getColumnIndex( "SE_VALUE" ) );
				return email;

			} catch( Exception e ) {
				Log.e( "uc_settings_query", "Unable to query for username ", e );
			} finally {
				if( userNameCursor != null && !userNameCursor.isClosed() )
					userNameCursor.close();
			}
			return null;
		}

		/**
		 * Creates a new list from CSV rows read from the given reader. A row with a
		 * value in the first column starts a new category; otherwise the row is an item
		 * of the current category.
		 *
		 * @param reader
		 * @param listName
		 * @param db
		 * @return false if the input could not be read or a row has neither a category nor an item
		 */
		public boolean insertListFromReader( Reader reader, String listName, SQLiteDatabase db ) {
			CsvReader cReader = null;
			try {
				cReader = new CsvReader( reader );
				int categoryOrder = 1;
				int listItemOrder = 1;
				String categoryLinkId = null;
				String[] customerFields;

				String myListsLinkId = this.addNewListWithoutTransaction( listName, db );
				if( myListsLinkId == null ) {
					return false;
				}

				// Rows are written one at a time with no transaction here, so rows inserted before
				// a false return or an exception remain in the database, including the new list
				// itself.
				while( ( customerFields = cReader.readNext() ) != null ) {
					// Skip the header row; the check ignores case and surrounding spaces
					if( ( customerFields.length > 0 ) && ( customerFields[0].toLowerCase().trim().equals( "category" ) ) ) {
						continue;
					}

					String catName = null, listOName = null;
					String itemChecked = null, itemNotes = null, itemQty = null, itemMeasure = null, itemMeasureUnit = null;

					// Columns by position: 0 category, 1 item title, 2 checked, 3 notes, 4
					// quantity, 5 measure amount, 6 measure unit. Blank or whitespace-only cells
					// count as absent, and a row with neither a category nor an item title ends
					// the import.
					if( ( customerFields.length > 0 ) && ( !customerFields[0].trim().equals( "" ) ) ) {
						catName = customerFields[0].trim();
					} else if( !( ( customerFields.length > 1 ) && ( !customerFields[1].trim().equals( "" ) ) ) ) {
						return false;
					} else {
						listOName = customerFields[1].trim();
						if( ( customerFields.length > 2 ) && ( !customerFields[2].trim().equals( "" ) ) ) {
							itemChecked = customerFields[2].trim();
						}
						if( ( customerFields.length > 3 ) && ( !customerFields[3].trim().equals( "" ) ) ) {
							itemNotes = customerFields[3].trim();
						}
						if( ( customerFields.length > 4 ) && ( !customerFields[4].trim().equals( "" ) ) ) {
							itemQty = customerFields[4].trim();
						}
						if( ( customerFields.length > 5 ) && ( !customerFields[5].trim().equals( "" ) ) ) {
							itemMeasure = customerFields[5].trim();
						}
						if( ( customerFields.length > 6 ) && ( !customerFields[6].trim().equals( "" ) ) ) {
							itemMeasureUnit = customerFields[6].trim();
						}
					}

					// A category row only opens a new category: any item cells on that same row
					// are ignored. Item numbering restarts at 1 under each category.
					if( catName != null ) {
						categoryLinkId = GeneralUtility.getUUID();
						String title = catName;
						long currTime = GeneralUtility.getCurrentTime();

						ContentValues values = new ContentValues();
						values.put( "O_TITLE", title );
						values.put( "O_TITLE_DELTA", 1 );
						values.put( "O_TITLE_LMD", currTime );

						values.put( "C_ORDER", categoryOrder );
						values.put( "C_ORDER_DELTA", 1 );
						values.put( "C_ORDER_LMD", currTime );

						categoryOrder++;
						values.put( "C_ID", categoryLinkId );

						values.put( "ML_ID", myListsLinkId );
						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						values.put( "C_MAX_DELTA", 1 );

						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						// 1 is active
						values.put( "O_STATUS", 1 );
						values.put( "O_STATUS_DELTA", 1 );
						values.put( "O_STATUS_LMD", currTime );
						values.put( "CREATED_BY", "_solsavio" );

						db.insert( "cpc_category", null, values );
						listItemOrder = 1;
						continue;
					}
					if( listOName != null ) {
						String listItemLinkId = GeneralUtility.getUUID();
						String title = listOName;
						long currTime = GeneralUtility.getCurrentTime();

						ContentValues values = new ContentValues();
						values.put( "I_MAX_DELTA", 1 );

						// Items that come before the first category row are stored with a null
						// C_ID.
						values.put( "C_ID", categoryLinkId );
						values.put( "C_ID_DELTA", 1 );
						values.put( "C_ID_LMD", currTime );

						values.put( "ML_ID", myListsLinkId );
						values.put( "ML_ID_DELTA", 1 );
						values.put( "ML_ID_LMD", currTime );

						values.put( "I_ID", listItemLinkId );
						// Only a trimmed value of exactly lowercase "y" marks the item checked;
						// "Y" or "yes" leave it unchecked.
						if( ( itemChecked != null ) && ( "y".equals( itemChecked ) ) ) {
							values.put( "STATE", 1 );
						} else {
							values.put( "STATE", 0 );
						}
						values.put( "STATE_DELTA", 1 );
						values.put( "STATE_LMD", currTime );

						values.put( "I_ORDER", listItemOrder );
						values.put( "I_ORDER_DELTA", 1 );
						values.put( "I_ORDER_LMD", currTime );
						listItemOrder++;

						values.put( "O_TITLE", title );
						values.put( "O_TITLE_DELTA", 1 );
						values.put( "O_TITLE_LMD", currTime );

						values.put( "CREATED_BY", "_solsavio" );

						if( GeneralUtility.isValid( itemNotes ) ) {
							values.put( "I_NOTES", itemNotes );
							values.put( "I_NOTES_DELTA", 1 );
							values.put( "I_NOTES_LMD", currTime );
						} else {
							// A DELTA and LMD of 0 record that the field was never set, while a
							// set field gets DELTA 1 and the current time.
							values.put( "I_NOTES_DELTA", 0 );
							values.put( "I_NOTES_LMD", 0 );
						}

						float qty = GeneralUtility.getFloatValue( itemQty );
						// Quantity is written even when the cell is absent; only its DELTA and LMD
						// show whether a value was given.
						values.put( "I_QTY", qty );
						if( GeneralUtility.isValid( itemQty ) ) {
							values.put( "I_QTY_DELTA", 1 );
							values.put( "I_QTY_LMD", currTime );
						} else {
							values.put( "I_QTY_DELTA", 0 );
							values.put( "I_QTY_LMD", 0 );
						}

						float measurement = GeneralUtility.getFloatValue( itemMeasure );
						if( GeneralUtility.isValid( measurement ) ) {
							values.put( "I_MSR_A", measurement );
							values.put( "I_MSR_A_DELTA", 1 );
							values.put( "I_MSR_A_LMD", currTime );

							// The unit is stored only together with a valid amount; a unit without
							// an amount is dropped.
							if( GeneralUtility.isValid( itemMeasureUnit ) ) {
								values.put( "I_MSR_U", itemMeasureUnit );
								values.put( "I_MSR_U_DELTA", 1 );
								values.put( "I_MSR_U_LMD", currTime );
							} else {
								values.put( "I_MSR_U_DELTA", 0 );
								values.put( "I_MSR_U_LMD", 0 );
							}
						} else {
							values.put( "I_MSR_A_DELTA", 0 );
							values.put( "I_MSR_A_LMD", 0 );

							values.put( "I_MSR_U_DELTA", 0 );
							values.put( "I_MSR_U_LMD", 0 );
						}

						// 1 is active
						values.put( "I_STATUS", 1 );
						values.put( "I_STATUS_DELTA", 1 );
						values.put( "I_STATUS_LMD", currTime );

						db.insert( "cpc_list", null, values );
					} else {
						return false;
					}
				}
				return true;
			} catch( Exception ex ) {
				Log.e( "uc_fileio", "Error while reading the input file", ex );
			} finally {
				if( cReader != null ) {
					try {
						// An IOException on close is ignored, so it cannot change the result
						// already returned.
						cReader.close();
					} catch( IOException e ) {
					}
				}
			}
			return false;
		}

	}
}
