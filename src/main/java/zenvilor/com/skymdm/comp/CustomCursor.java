/*
 * Rows are read from the wrapped window by the inherited AbstractWindowedCursor getters, but
 * column names come only from fillColumns, so lookups by name fail until it has been called.
 * writeToParcel and CREATOR must keep the same field order for a cursor to rebuild on the other
 * side.
 */
package zenvilor.com.skymdm.comp;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cursor over a filled CursorWindow that travels across users as a binder return value
 * (DeviceOwnerService.queryPolicy / getMostRecentPolicies). The column names travel with it.
 */
public class CustomCursor extends AbstractWindowedCursor implements Parcelable {
    public int numColumns;
    /**
     * Empty until fillColumns runs, so getColumnIndexOrThrow throws for any name before then.
     */
    private String[] mColumns = new String[0];

    public CustomCursor(CursorWindow window) {
        setWindow(window);
    }

    public void fillColumns(String[] columns) {
        mColumns = columns;
    }

    @Override
    public String[] getColumnNames() {
        return mColumns;
    }

    @Override
    public int getCount() {
        return mWindow.getNumRows();
    }

    /**
     * Throws IllegalArgumentException when the name is not among the filled columns.
     */
    public String getString(String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (an int, then the names, then the window) must match the reads in
        // createFromParcel.
        dest.writeInt(numColumns);
        dest.writeStringArray(mColumns);
        mWindow.writeToParcel(dest, flags);
    }

    public static final Creator<CustomCursor> CREATOR = new Creator<CustomCursor>() {
        @Override
        public CustomCursor createFromParcel(Parcel in) {
            int numColumns = in.readInt();
            String[] columns = in.createStringArray();
            CustomCursor cursor = new CustomCursor(CursorWindow.CREATOR.createFromParcel(in));
            cursor.numColumns = numColumns;
            cursor.fillColumns(columns);
            return cursor;
        }

        @Override
        public CustomCursor[] newArray(int size) {
            return new CustomCursor[size];
        }
    };
}
