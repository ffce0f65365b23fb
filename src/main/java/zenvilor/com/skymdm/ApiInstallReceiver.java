/*
 * Logs what a content URI received in a broadcast points to. It gets the MIME type from the
 * content resolver, then reads the display name and byte size from the first row of a query on
 * that URI. Nothing else is done with the data.
 */
package zenvilor.com.skymdm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import zenvilor.com.skymdm.common.Util;

public class ApiInstallReceiver extends BroadcastReceiver {
    private static final String TAG = MyApplication.TAG + "ApiInstallReceiver-->{}";

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.getlogger().debug(TAG, "onReceive0: " + intent.getAction());
        ContentResolver cr = MyApplication.Companion.applicationContext().getContentResolver();
        String mime = cr.getType(intent.getData());
        Util.getlogger().debug(TAG, "mime: " + mime);
        Uri returnUri = intent.getData();
        // A null projection returns every column, so the OpenableColumns name and size are then
        // found by index.
        Cursor returnCursor = cr.query(returnUri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String filename = returnCursor.getString(nameIndex);
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        Util.getlogger().debug(TAG, "name: " + filename + ", size: " + size);
    }
}
