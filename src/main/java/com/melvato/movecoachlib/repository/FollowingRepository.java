/*
 * Keeps a local SQLite cache of the users being followed, using the same row layout and FollowUser
 * mapping as the followers cache but in the following table. Users are upserted by _id with
 * replace-on-conflict, one at a time or as a batch inside one transaction, and removed by id or
 * all at once. Reads come in two forms: a one-off lookup of a single user by id that closes its
 * cursor itself, and a sqlbrite query stream that emits the whole table, newest first, again after
 * each change to it.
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

public class FollowingRepository {
    private static final String TAG = FollowingRepository.class.getSimpleName();

    /**
     * Column constants must match the following table's schema, because cursorToFollowUser finds
     * each value by its column name.
     */
    public static final String TABLE_FOLLOWING = "following";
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
     * Shared database from the singleton; writes through it notify every open query on the
     * following table.
     */
    private BriteDatabase db = SqlBriteSingleton.getInstance().getDb();

    public FollowingRepository() {
    }

    /**
     * An empty list still opens and commits a transaction, but writes nothing.
     */
    public void storeFollowingList(List<FollowersSummary.FollowUser> following){
        ContentValues values = new ContentValues();

        // A single transaction keeps the batch all-or-nothing and produces one change notification
        // for subscribers of rXgetAllFollowing.
        BriteDatabase.Transaction transaction = db.newTransaction();

        for (FollowersSummary.FollowUser f : following){
            // The reused ContentValues has to be cleared each time so that no field from the
            // previous user is written into this row.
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
            // A row whose _id is already present is replaced in full rather than duplicated.
            db.insert(TABLE_FOLLOWING, values, SQLiteDatabase.CONFLICT_REPLACE);

        }

        // end without a prior markSuccessful would roll back every insert in the batch.
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Upserts one user; a user with an existing _id has its row overwritten.
     */
    public void storeFollowing(FollowersSummary.FollowUser f){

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
        db.insert(TABLE_FOLLOWING,values, SQLiteDatabase.CONFLICT_REPLACE);

        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Returns null when no row has the given id. Otherwise it returns that row as a model, read
     * once and not kept up to date.
     */
    public FollowersSummary.FollowUser getFollowingUser(String followingId){
        String sql = "SELECT * FROM "+TABLE_FOLLOWING+" WHERE "+COLUMN_ID+" = ?";
        // The id is passed as a bind argument for the placeholder, not concatenated into the SQL
        // text.
        Cursor cursor = db.query(sql,followingId);
        try {
            // moveToFirst returns false on an empty result, which is the "not following" case.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorToFollowUser(cursor);
        } finally {
            // The finally block closes the cursor on both the null return and the mapped return.
            cursor.close();
        }
    }

    public rx.Observable<List<FollowersSummary.FollowUser>> rXgetAllFollowing(){
        // Sorted by date_millis descending, so the most recent entry comes first.
        String sql = "SELECT * FROM "+TABLE_FOLLOWING+" ORDER BY "+COLUMN_DATE_MILLIS+" DESC";

        // The query is tied to the following table, so each committed store or delete makes it
        // emit a freshly mapped list.
        return db.createQuery(TABLE_FOLLOWING,sql).mapToList(new Func1<Cursor, FollowersSummary.FollowUser>() {
            @Override
            public FollowersSummary.FollowUser call(Cursor cursor) {
                return cursorToFollowUser(cursor);
            }
        });

    }


    /**
     * Deletes each user by _id inside one transaction; ids without a row are skipped without
     * error.
     */
    public void deleteFollowing(List<FollowersSummary.FollowUser> followUsers){
        BriteDatabase.Transaction transaction = db.newTransaction();

        for (FollowersSummary.FollowUser following:followUsers){
            db.delete(TABLE_FOLLOWING,COLUMN_ID+" = ?", following.id);

        }
        transaction.markSuccessful();
        transaction.end();

    }

    public void deleteEverything(){
        // Clears the whole table with one statement, so observers get a single notification.
        db.delete(TABLE_FOLLOWING,null,null);
    }



    /**
     * Builds a model from the cursor's current row only. dateMillis is read as a long and the
     * other columns as strings.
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
