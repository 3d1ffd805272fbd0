/*
 * Keeps the app's local SQLite schema in step with DATABASE_VERSION through an ordered array of
 * migrations, where entry i moves the schema from version i to i+1. A fresh database runs every
 * migration in order, an upgrade applies the entries from the old version upward, and a downgrade
 * reverts them from the top down. A database written by a newer version than the array covers has
 * its known tables dropped and is rebuilt from scratch. Callers share one helper obtained through
 * getHelper.
 */
package com.melvato.movecoachlib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvato.movecoachlib.util.Log;

/**
 * RuncoachDatabase
 * 
 * Database for Runcoach data.
 * 
 */
public class RuncoachDatabase extends SQLiteOpenHelper
{
	private static final String TAG = "RuncoachDatabase";

	private static final String DATABASE_NAME = "runcoach.db";
	/**
	 * Kept equal to MIGRATIONS.length, because onUpgrade indexes the array up to newVersion - 1
	 * and a higher version would run past its end.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private static RuncoachDatabase instance;

	/**
	 * Synchronized so that callers racing on the first request all get the same helper; it is
	 * built from App.getContext(), so the application context must exist before the first call.
	 */
	public static synchronized RuncoachDatabase getHelper()
	{
		if (instance == null)
			instance = new RuncoachDatabase( App.getContext() );

		return instance;
	}

	/**
	 * Order matters: entry 1 alters completed_workouts, which entry 0 creates, so the entries can
	 * only be applied in array order and reverted in the opposite order.
	 */
	private static final Migration[] MIGRATIONS = new Migration[]
	{
		new Migration() {
			@Override
			public void apply( SQLiteDatabase db )
			{
				db.execSQL( "DROP TABLE IF EXISTS completed_workouts"	 );
				db.execSQL( "CREATE TABLE completed_workouts ("
						+ "cw_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "cw_json TEXT, "
						+ "cw_upload_state TEXT "
						+ ");" );
			}
			@Override
			public void revert( SQLiteDatabase db )
			{
				db.execSQL( "DROP TABLE IF EXISTS completed_workouts" );
			}
		},
		new Migration()
		{
			@Override
			public void apply( SQLiteDatabase db )
			{
				db.execSQL( "ALTER TABLE completed_workouts ADD COLUMN cw_date INTEGER" );
				db.execSQL( "ALTER TABLE completed_workouts ADD COLUMN was_scheduled INTEGER" );
				db.execSQL( "ALTER TABLE completed_workouts ADD COLUMN refreshed_date_millis INTEGER" );
				db.execSQL( "CREATE TABLE scheduled_workouts (sw_id INTEGER UNIQUE, sw_date INTEGER, refreshed_date_millis INTEGER, sw_json)" );
			}
			@Override
			public void revert( SQLiteDatabase db )
			{
				db.execSQL( "ALTER TABLE completed_workouts DROP COLUMN cw_date" );
				db.execSQL( "ALTER TABLE completed_workouts DROP COLUMN was_scheduled" );
				db.execSQL( "ALTER TABLE completed_workouts DROP COLUMN refreshed_date_millis" );
				db.execSQL( "DROP TABLE IF EXISTS scheduled_workouts" );
			}
		},
		new Migration()
		{
			@Override
			public void apply( SQLiteDatabase db )
			{
				db.execSQL( "CREATE TABLE followers (_id INTEGER UNIQUE, image_url TEXT, first_name TEXT, last_name TEXT, location TEXT, state TEXT, city TEXT, follow TEXT, date_millis INTEGER)" );
				db.execSQL( "CREATE TABLE following (_id INTEGER UNIQUE, image_url TEXT, first_name TEXT, last_name TEXT, location TEXT, state TEXT, city TEXT, follow TEXT, date_millis INTEGER)" );
			}
			@Override
			public void revert( SQLiteDatabase db )
			{
				db.execSQL( "DROP TABLE IF EXISTS followers" );
				db.execSQL( "DROP TABLE IF EXISTS following" );
			}
		},
		new Migration()
		{
			@Override
			public void apply( SQLiteDatabase db )
			{
				db.execSQL( "CREATE TABLE api_auth (token TEXT UNIQUE)" );
			}
			@Override
			public void revert( SQLiteDatabase db )
			{
				db.execSQL( "DROP TABLE IF EXISTS api_auth" );
			}
		}
	};

	RuncoachDatabase( Context context )
	{
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		Log.i( TAG , "Creating DB" );
		
		db.execSQL( "DROP TABLE IF EXISTS completed_workouts"	 );

		for( int i = 0; i < MIGRATIONS.length; i++ )
		{
			// The count starts at -1, so the first line reads "-1 --> 0" for the migration that
			// builds completed_workouts.
			Log.d( TAG , String.format( "Applying migration: %d --> %d" , ( i - 1 ) , i ) );
			MIGRATIONS[i].apply( db );
		}
	}

	@Override
	public void onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion )
	{
		Log.i( TAG , String.format( "Upgrading DB: %d --> %d" , oldVersion , newVersion ) );

		// Entry i upgrades version i to i+1, so going from version 2 to 4 applies entries 2 and 3
		// and nothing else.
		for( int i = oldVersion; i < newVersion; i++ )
			MIGRATIONS[i].apply( db );
	}

	@Override
	public void onDowngrade( SQLiteDatabase db , int oldVersion , int newVersion )
	{
		Log.w( TAG , String.format( "Downgrading DB: %d --> %d" , oldVersion , newVersion ) );

		// A stored version above the array length, for example 6 when four migrations exist, has
		// no entries to walk back through one step at a time.
		if ( oldVersion > MIGRATIONS.length )
		{
			Log.w( TAG , String.format( "DB version is more recent than this application knows about: %d" , oldVersion ) );

			Log.w( TAG , "Recreating DB from scratch." );

			// Drop every table this version knows, then build the whole schema again.
			for( int i = MIGRATIONS.length - 1; i > 1; i-- )
				MIGRATIONS[i].revert( db );
			// The loop above stops before entries 1 and 0, reverting only entries 3 and 2, so
			// scheduled_workouts is dropped here, and completed_workouts is dropped by onCreate
			// before the whole schema is rebuilt.
			db.execSQL( "DROP TABLE IF EXISTS scheduled_workouts" );
			onCreate( db );
			return;
		}

		// Reverts in the reverse of apply order; going from version 4 to 2 reverts entry 3, then
		// entry 2.
		for( int i = oldVersion - 1; i >= newVersion; i-- )
			MIGRATIONS[i].revert( db );
	}

	// -----------------------------------------------------------------------

	private static class Migration
	{
		/**
		 * Both methods default to doing nothing, so an entry that overrides only one of them
		 * leaves the schema unchanged in the other direction.
		 */
		public void apply( SQLiteDatabase db ) { }
		public void revert( SQLiteDatabase db ) { }
	}
}
