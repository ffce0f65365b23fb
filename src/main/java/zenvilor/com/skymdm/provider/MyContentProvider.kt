/*
 * Serves the app's policy table to other components through a content URI and relays change
 * notifications for a work-profile URI. Each call matches the incoming URI against the
 * per-instance matcher and branches on the resulting code. query reads every policy row from the
 * database as a cursor, getType reports the collection MIME type, and update only raises a change
 * notification. Cursors returned by query are registered on their URI, so observers of that URI
 * learn when notifyChange is raised for it.
 */
package zenvilor.com.skymdm.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.util.Log
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.db.SkyDatabase

class MyContentProvider : ContentProvider() {

    /**
     * These match codes are handed to the matcher below. They are declared ahead of it so they
     * already hold their values when its initializer runs.
     */
    private val POLICIES = 1
    private val POLICY_ID = 2
    private val WORKPROFILE_ID = 3

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?
    ): Cursor? {
        Log.d(TAG, "query")

        // Only the bare collection path maps to POLICIES here. A URI such as "policy/5" matches
        // POLICY_ID instead, so it reaches the else branch and throws.
        when(sURIMatcher.match(uri)) {
            POLICIES -> {
                Log.d(TAG, "query a")

                val cursor: Cursor = SkyDatabase.getDatabase(MyApplication.applicationContext()).policyDao().selectAll()
                Log.d(TAG, "query b")
                // Ties the cursor to the queried URI, so a later notifyChange on that URI tells
                // the cursor's observers to reload.
                cursor.setNotificationUri(context?.contentResolver, uri)
                Log.d(TAG, "query c : ${cursor.count}")
                return cursor
            }
            else -> {
                Log.d(TAG, "query error")
                throw IllegalArgumentException("Unknown URI")
            }
        }
    }

    override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<out String>?
    ): Int {
        val uriType = sURIMatcher.match(uri)
        Log.d(TAG, "update a")

        when (uriType) {
            WORKPROFILE_ID -> {
                Log.d (TAG, "update WORKPROFILE_ID")
                // No data is written here. The call only tells observers registered on the
                // work-profile URI, which WORKPROFILE_PRESENT_URI matches, that something changed.
                context?.contentResolver?.notifyChange(uri, null)
            }
            else ->
                // not refreshed
                Unit
        }

        return 1
    }

    override fun delete(
            uri: Uri
            , selection: String?
            , selectionArgs: Array<out String>?
    ): Int {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun getType(uri: Uri): String? {
        return when (sURIMatcher.match(uri)) {
            POLICIES -> {
                // Yields "vnd.android.cursor.dir/zenvilor.com.skymdm.MyContentProvider.policy" for
                // the policy collection.
                "vnd.android.cursor.dir/$AUTHORITY.$POLICY_TABLE"
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun onCreate(): Boolean {
        return true
    }

    companion object {
        private val AUTHORITY = "zenvilor.com.skymdm.MyContentProvider"
        private val POLICY_TABLE = "policy"
        private val WORKPROFILE = "workprofile"
        private val POLICY_URI = Uri.parse("content://$AUTHORITY/$POLICY_TABLE")
        /**
         * This is public so other code can observe or signal the work-profile URI. The matcher
         * maps it to WORKPROFILE_ID.
         */
        val WORKPROFILE_PRESENT_URI = Uri.parse("content://$AUTHORITY/$WORKPROFILE")
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    private val sURIMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, POLICY_TABLE, POLICIES)
        // The "#" wildcard matches exactly one numeric path segment, so "policy/5" gives POLICY_ID
        // while "policy/abc" gives NO_MATCH.
        addURI(AUTHORITY, "$POLICY_TABLE/#", POLICY_ID)
        addURI(AUTHORITY, WORKPROFILE, WORKPROFILE_ID)
    }
}
