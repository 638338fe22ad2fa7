/*
 * Converts every row of a cursor into a ParamMap keyed by column name, with each value read as a
 * string.
 */
package app;

import android.database.Cursor;

import app.response.ParamMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Database cursor helpers.
 */
public class CursorUtils {

    /**
     * One ParamMap a row; put() turns the UPPER_SNAKE column names into lowerCamel keys.
     */
    public static List<ParamMap> toParamMaps(Cursor cursor) {
        List<ParamMap> rows = new ArrayList<>();
        String[] columns = cursor.getColumnNames();
        // An empty cursor gives an empty list; the cursor is left on its last row and not closed,
        // so the caller still owns it.
        if (cursor.moveToFirst()) {
            do {
                ParamMap row = new ParamMap();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cursor.getString(i));
                }
                rows.add(row);
            } while (cursor.moveToNext());
        }
        return rows;
    }
}
