/*
 * Looks up the Google services framework ID through the gservices content provider and returns it
 * as lowercase hex. It returns null when the provider is missing, yields no row, has fewer than
 * two columns, or holds a value that is not a long.
 */
package zenvilor.com.skymdm.common;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

public class AndroidIdObserver extends ContentObserver {

    public static String getGsfAndroidId(Context context) {
        String ANDROID_ID_COLUMN_NAME = "android_id";
        String GSERVICES_CONTENT_URI_STRING = "content://com.google.android.gsf.gservices";
        Uri GSERVICES_CONTENT_URI = Uri.parse(GSERVICES_CONTENT_URI_STRING);

        String[] params = {ANDROID_ID_COLUMN_NAME};
        // The column name goes in as a selection argument with a null projection, and the value is
        // then read from column 1.
        Cursor gsfCursor = context.getContentResolver().query(GSERVICES_CONTENT_URI, null, null, params, null);

        // The provider is absent on devices without Google services.
        if (gsfCursor == null) {
            return null;
        }

        if (!gsfCursor.moveToFirst() || gsfCursor.getColumnCount() < 2) {
            gsfCursor.close();
            return null;
        }

        try {
            // For example, a stored "12345" parses to 12345 and returns "3039". A null value also
            // throws NumberFormatException and gives null.
            return Long.toHexString(Long.parseLong(gsfCursor.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            gsfCursor.close();
        }
    }

    protected AndroidIdObserver() {
        super(null);
    }
}
