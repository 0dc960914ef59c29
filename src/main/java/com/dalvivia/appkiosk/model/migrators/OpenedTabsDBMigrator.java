/*
 * Moves tabs stored in the old SQLite database OpenTabs into OpenTabObject instances and passes
 * them to a callback, writing each tab's stored logo out as an image file. upgradeToRealm stores
 * the callback in a field that the inner helper reads, then opens the database. SQLiteOpenHelper
 * calls onCreate for a missing file or onUpgrade when the stored version is below 2, and then
 * onOpen. onCreate and onUpgrade report and clear the callback, so onOpen reports null only when
 * neither of them ran.
 */
package com.dalvivia.appkiosk.model.migrators;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.FileUtils;
import com.dalvivia.appkiosk.model.utils.GenerateID;

import java.util.ArrayList;
import java.util.List;

public class OpenedTabsDBMigrator {
    private CompletionBlock<List<OpenTabObject>> completionBlock;

    public void upgradeToRealm(Context context, CompletionBlock<List<OpenTabObject>> completionBlock) {
        this.completionBlock = completionBlock;
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.getReadableDatabase();
        dbHelper.close();
    }

    private class DBHelper extends SQLiteOpenHelper {
        static final String DB_NAME = "OpenTabs";
        static final String FIELD_LINK = "url";
        static final String FIELD_LOGO = "logo";
        static final String FIELD_NAME = "name";
        static final String FIELD_TITLE = "title";

        /**
         * Kept for FileUtils.saveImage, which writes each decoded logo.
         */
        private final Context context;

        public DBHelper(Context context) {
            // Version 2: an existing file at version 1 is read in onUpgrade, while one already at
            // 2 reaches only onOpen.
            super(context, DB_NAME, null, 2);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No old database existed, so there is nothing to migrate. Cleared so onOpen does not
            // report a second, null result.
            if (completionBlock != null) {
                completionBlock.onComplete(null);
                completionBlock = null;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor cursor = db.rawQuery("select * from " + DB_NAME, null);
            List<OpenTabObject> openTabObjects = new ArrayList<>();

            int order = 0;

            while (cursor.moveToNext()) {
                OpenTabObject object = new OpenTabObject();

                object.setSource(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
                object.setTitle(cursor.getString(cursor.getColumnIndex(FIELD_TITLE)));
                object.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_LINK)));
                object.setOrder(order++);
                // Each tab gets a fresh id, and its logo file name is derived from that id, so id
                // abc gives openTababc.png.
                object.setId(GenerateID.generate());
                object.setFileLogo(generateNameLogo(object.getId()));

                byte[] logoBlob = cursor.getBlob(cursor.getColumnIndex(FIELD_LOGO));

                // The stored blob is decoded and rewritten as an image file named by
                // setFileLogo. A missing or undecodable blob writes no file.
                Bitmap bitmap = logoBlob == null ? null : BitmapFactory.decodeByteArray(logoBlob, 0, logoBlob.length);
                if (bitmap != null) {
                    FileUtils.saveImage(context, object.getFileLogo(), bitmap);
                    // The bitmap is only needed for the write, so its pixel memory is released
                    // right after it.
                    bitmap.recycle();
                }

                openTabObjects.add(object);
            }
            cursor.close();

            if (completionBlock != null) {
                completionBlock.onComplete(openTabObjects);
                completionBlock = null;
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // A callback is still set here only when this open ran neither onCreate nor onUpgrade,
            // that is, when the file was already at version 2; the result is then null.
            if (completionBlock != null)
                completionBlock.onComplete(null);
        }

        @NonNull
        private String generateNameLogo(String id) {
            return "openTab" + id + ".png";
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes the helper if it is garbage-collected while still open.
            close();
            super.finalize();
        }
    }
}
