/*
 * Reads sites from the old SQLite database Magazines into SitePojo objects and delivers them to a
 * callback. upgradeToRealm stores the callback and opens the database. SQLiteOpenHelper then runs
 * onUpgrade when the stored version is below 10, and afterwards onOpen. onUpgrade reports the list
 * it read and clears the callback; otherwise onOpen reports null. Both run before upgradeToRealm
 * returns.
 */
package com.dalvivia.appkiosk.model.migrators;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivia.appkiosk.model.network.pojo.SitePojo;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseDBMigrator {
    private CompletionBlock<List<SitePojo>> completionBlock;

    public void upgradeToRealm(Context context, CompletionBlock<List<SitePojo>> completionBlock) {
        this.completionBlock = completionBlock;
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.getReadableDatabase();
        dbHelper.close();
    }

    private class DBHelper extends SQLiteOpenHelper {
        /**
         * Used both as the database file name and as the table name read during the upgrade.
         */
        static final String SHOWCASE_TABLE_NAME = "Magazines";
        static final String FIELD_NAME = "name";
        static final String FIELD_LINK = "url";
        static final String FIELD_HASH = "hash";
        static final String FIELD_BACKGROUND = "background";
        static final String FIELD_ADDED_FROM_NATIVE = "added_from_native";

        public DBHelper(Context context) {
            // Any stored version from 1 to 9 triggers onUpgrade; a new file gets only onCreate,
            // which reports nothing, so onOpen reports null.
            super(context, SHOWCASE_TABLE_NAME, null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<SitePojo> showPojos = new ArrayList<>();

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select * from " + SHOWCASE_TABLE_NAME, null);

                int order = 0;
                while (cursor.moveToNext()) {
                    SitePojo sitePojo = new SitePojo();

                    // A failure reading the hash keeps the site with a null id instead of ending
                    // the loop.
                    try {
                        sitePojo.setId(cursor.getString(cursor.getColumnIndex(FIELD_HASH)));
                    } catch (Exception e) {
                        sitePojo.setId(null);
                    }
                    sitePojo.setTitle(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
                    sitePojo.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(FIELD_BACKGROUND)));
                    sitePojo.setOrder(order++);
                    sitePojo.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_LINK)));
                    // Only a stored 1 counts as native; 0 or any other value gives false.
                    sitePojo.setNative(cursor.getInt(cursor.getColumnIndex(FIELD_ADDED_FROM_NATIVE)) == 1);

                    showPojos.add(sitePojo);
                }
            } catch (Exception ignore) {
            } finally {
                if (cursor != null) cursor.close();
            }
            if (completionBlock != null) {
                completionBlock.onComplete(showPojos);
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

        @Override
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }
    }
}
