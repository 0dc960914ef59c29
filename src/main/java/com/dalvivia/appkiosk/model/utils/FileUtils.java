/*
 * Writes bitmaps as PNG into app-private storage and creates uniquely named empty JPEG files in
 * the shared Pictures directory.
 */
package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * MODE_PRIVATE replaces any existing file of that name; failures go only to MyLog.d, so the
     * caller gets no signal.
     */
    public static void saveImage(Context context, String picName, Bitmap finalBitmap) {
        OutputStream out = null;
        try {
            out = context.openFileOutput(picName, Context.MODE_PRIVATE);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            MyLog.d("saveIcon", e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MyLog.d("saveIcon", e.getMessage(), e);
                }
            }
        }
    }
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES);
        // createTempFile puts a generated string between prefix and suffix, giving
        // JPEG_yyyyMMdd_HHmmss_<generated>.jpg, so calls within the same second still get distinct
        // files.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
