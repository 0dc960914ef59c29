/*
 * Reads rows from the old SQLite database Bookmarks into a list of BookmarkPojo and hands it to a
 * callback. upgradeToRealm stores the callback in a field that the inner helper reads, then opens
 * the database. SQLiteOpenHelper then runs onUpgrade when the stored schema version is below 2,
 * followed by onOpen. Whichever of those runs first with the callback still set reports once and
 * clears it. The caller therefore receives either the migrated list or null, before upgradeToRealm
 * returns.
 */
package com.dalvivia.appkiosk.model.migrators;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.dalvivia.appkiosk.model.network.pojo.BookmarkPojo;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;

import java.util.ArrayList;
import java.util.List;

public class BookmarksDBMigrator {
    /**
     * Set by upgradeToRealm and cleared after the first report, so the helper callbacks invoke it
     * at most once per call.
     */
    private CompletionBlock<List<BookmarkPojo>> completionBlock;

    public void upgradeToRealm(Context context, CompletionBlock<List<BookmarkPojo>> completionBlock) {
        this.completionBlock = completionBlock;
        DBHelper dbHelper = new DBHelper(context);
        // Opening is what drives the onUpgrade and onOpen callbacks; the returned database itself
        // is not needed.
        dbHelper.getReadableDatabase();
        dbHelper.close();
    }

    private class DBHelper extends SQLiteOpenHelper {
        static final String DB_NAME = "Bookmarks";
        static final String FIELD_LINK = "url";
        static final String FIELD_LOGO = "logo";
        static final String FIELD_NAME = "name";
        static final String FIELD_TITLE = "title";
        static final String FIELD_SOURCE_ID = "sourceSiteId";


        public DBHelper(Context context) {
            // Version 2: a file still at version 1 triggers onUpgrade, while one already at 2 goes
            // straight to onOpen and yields null.
            super(context, DB_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor cursor = db.rawQuery("select * from " + DB_NAME, null);
            List<BookmarkPojo> bookmarkObjects = new ArrayList<>();

            int index = 0;

            while (cursor.moveToNext()) {

                BookmarkPojo object = new BookmarkPojo();

                object.setSource(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
                object.setTitle(cursor.getString(cursor.getColumnIndex(FIELD_TITLE)));
                object.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_LINK)));
                // Order follows the cursor's row order, so the first row gets 0 and the third gets
                // 2.
                object.setOrder(index++);

                bookmarkObjects.add(object);

            }
            cursor.close();
            if (completionBlock != null) {
                completionBlock.onComplete(bookmarkObjects);
                completionBlock = null;
            }

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (completionBlock != null) {
                completionBlock.onComplete(null);
                completionBlock = null;
            }
        }

        @NonNull
        private String generateNameLogo(String id) {
            return id + ".png";
        }

        @Override
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }
    }
}
