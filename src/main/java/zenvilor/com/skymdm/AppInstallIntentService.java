/*
 * Handles an install request on the IntentService worker thread. It logs the MIME type, display
 * name and size of the content URI carried in the intent, then opens that URI as a stream and
 * passes it to AppInstallerWorker.installPackage. An exception from opening or installing is
 * caught and only printed, so the service returns normally on failure.
 */
package zenvilor.com.skymdm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;

import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker;

public class AppInstallIntentService extends IntentService {
    private static final String TAG = MyApplication.TAG + "AppInstallIntentService-->{}";

    public AppInstallIntentService() {
        // The name given to super is used to label the service's worker thread.
        super("AppInstallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Util.getlogger().debug(TAG, "onHandleIntent: " + intent.getAction());
        Context context = MyApplication.Companion.applicationContext();
        ContentResolver cr = context.getContentResolver();
        String mime = cr.getType(intent.getData());
        Util.getlogger().debug(TAG, "mime: " + mime);
        Uri returnUri = intent.getData();
        Cursor returnCursor = cr.query(returnUri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String filename = returnCursor.getString(nameIndex);
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        Util.getlogger().debug(TAG, "name: " + filename + ", size: " + size);

        try {
            // Reads the same URI that was queried for metadata above.
            InputStream inputStream = getContentResolver().openInputStream(returnUri);
            AppInstallerWorker.Companion.installPackage(context, inputStream, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
