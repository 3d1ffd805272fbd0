/*
 * Keeps a local SQLite cache of follower users in the shared sqlbrite database and reads them back
 * as FollowUser objects. Rows are keyed by _id and written with replace-on-conflict, so storing a
 * user whose id already exists overwrites the old row instead of adding another. Batch writes and
 * deletes run inside one transaction. rXgetAllFollowers returns a query stream that sqlbrite
 * re-runs whenever the followers table changes, so subscribers see every store or delete.
 * cursorToFollowUser is the one mapping from a row back to a model.
 */
package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class FollowersRepository {

    private static final String TAG = FollowersRepository.class.getSimpleName();

    /**
     * These names must match the followers table schema; cursorToFollowUser looks up each column
     * by these exact strings.
     */
    public static final String TABLE_FOLLOWER = "followers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_DATE_MILLIS = "date_millis";
    public static final String COLUMN_FOLLOW = "follow";

    /**
     * Taken from the process-wide singleton when the repository is built, so every instance shares
     * one database and one set of change notifications.
     */
    private BriteDatabase db = SqlBriteSingleton.getInstance().getDb();

    public FollowersRepository() {
    }

    /**
     * Upserts every user in the list; with an empty list the transaction opens and commits without
     * writing anything.
     */
    public void storeFollowerList(List<FollowersSummary.FollowUser> follower){
        ContentValues values = new ContentValues();

        // One transaction makes the batch atomic and lets sqlbrite send a single table-change
        // notification when it ends, instead of one per row.
        BriteDatabase.Transaction transaction = db.newTransaction();

        for (FollowersSummary.FollowUser f : follower){
            // The same ContentValues is reused on each pass; clearing it stops one user's values
            // from carrying over into the next row.
            values.clear();
            values.put(COLUMN_ID, f.id);
            values.put(COLUMN_FIRST_NAME, f.firstName);
            values.put(COLUMN_LAST_NAME, f.lastName);
            values.put(COLUMN_IMAGE_URL, f.imageUrl);
            values.put(COLUMN_LOCATION, f.location);
            values.put(COLUMN_STATE, f.state);
            values.put(COLUMN_CITY, f.city);
            values.put(COLUMN_DATE_MILLIS, f.dateMillis);
            values.put(COLUMN_FOLLOW, f.follow);
            // CONFLICT_REPLACE removes any existing row with the same _id before inserting, so
            // storing a known user again refreshes all its columns.
            db.insert(TABLE_FOLLOWER, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // markSuccessful has to run before end; otherwise end rolls the transaction back and none
        // of the inserts are kept.
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Single-user form of storeFollowerList with the same replace-on-conflict upsert inside its
     * own transaction.
     */
    public void storeFollower(FollowersSummary.FollowUser f){
        ContentValues values = new ContentValues();
        BriteDatabase.Transaction transaction = db.newTransaction();

            values.clear();
            values.put(COLUMN_ID,f.id);
            values.put(COLUMN_FIRST_NAME, f.firstName);
            values.put(COLUMN_LAST_NAME,f.lastName);
            values.put(COLUMN_IMAGE_URL,f.imageUrl);
            values.put(COLUMN_LOCATION,f.location);
            values.put(COLUMN_STATE,f.state);
            values.put(COLUMN_CITY,f.city);
            values.put(COLUMN_DATE_MILLIS,f.dateMillis);
            values.put(COLUMN_FOLLOW,f.follow);
            db.insert(TABLE_FOLLOWER,values, SQLiteDatabase.CONFLICT_REPLACE);

        transaction.markSuccessful();
        transaction.end();
    }

    public rx.Observable<List<FollowersSummary.FollowUser>> rXgetAllFollowers(){
        // Newest first: a row with date_millis 2000 is listed ahead of one with 1000.
        String sql = "SELECT * FROM "+TABLE_FOLLOWER+" ORDER BY "+COLUMN_DATE_MILLIS+" DESC";

        // Because the query is tied to the followers table, it re-runs and emits a fresh list
        // after each committed change; mapToList turns each row into a model through
        // cursorToFollowUser.
        return db.createQuery(TABLE_FOLLOWER,sql).mapToList(new Func1<Cursor, FollowersSummary.FollowUser>() {
            @Override
            public FollowersSummary.FollowUser call(Cursor cursor) {
                return cursorToFollowUser(cursor);
            }
        });

    }

    /**
     * Matches on _id only, so other fields of the passed users are ignored, and an id with no row
     * deletes nothing.
     */
    public void deleteFollowers(List<FollowersSummary.FollowUser> followUsers){
        BriteDatabase.Transaction transaction = db.newTransaction();

        for (FollowersSummary.FollowUser follower:followUsers){
            db.delete(TABLE_FOLLOWER,COLUMN_ID+" = ?", follower.id);

        }
        transaction.markSuccessful();
        transaction.end();

    }

    public void deleteEverything(){
        // A null where clause deletes every row in one statement, which sends one change
        // notification.
        db.delete(TABLE_FOLLOWER,null,null);
    }


    /**
     * Reads the row at the cursor's current position and does not move the cursor; dateMillis is
     * read as a long, every other field as a string.
     */
    private FollowersSummary.FollowUser cursorToFollowUser(Cursor cursor){
        FollowersSummary.FollowUser follow = new FollowersSummary.FollowUser();
        follow.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        follow.firstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
        follow.lastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
        follow.imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        follow.location = cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION));
        follow.city = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
        follow.state = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
        follow.dateMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_MILLIS));
        follow.follow = cursor.getString(cursor.getColumnIndex(COLUMN_FOLLOW));

        return follow;
    }

}
