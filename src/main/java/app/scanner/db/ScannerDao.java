/*
 * Opens and closes the scanner SQLite database through ScannerDbHelper and keeps the open handle
 * in a shared field. openDatabase gets a writable or readable database and then brings older
 * tables up to the current column set. It reads each table's stored CREATE statement from
 * sqlite_master and runs ALTER TABLE for each checked column name missing from that text, first
 * for DOT_INFO and then for DOT_SCAN_HISTORY. openDatabase must run before the database field is
 * used.
 */
package app.scanner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScannerDao {
    public ScannerDbHelper helper = null;
    /**
     * Null until openDatabase succeeds; closeDatabase closes it but leaves the reference set.
     */
    public SQLiteDatabase database = null;

    public ScannerDao(Context context) {
        helper = new ScannerDbHelper(context);
    }

    /**
     * Returns true on every path, and a second call after a close does nothing further because
     * isOpen is checked.
     */
    public final boolean closeDatabase() {
        if (database == null) {
            return true;
        }

        if (database.isOpen()) {
            database.close();
        }
        return true;
    }

    /**
     * Returns false only when the helper gives no database; migration failures are logged and
     * still give true.
     */
    public final boolean openDatabase(boolean writable) {
        if (writable) {
            database = helper.getWritableDatabase();
        } else {
            database = helper.getReadableDatabase();
        }

        if (database == null) {
            return false;
        }

        // Add columns missing from tables created by older schemas
        Cursor cursor = null;
        try  {
            // The sql column holds the table's CREATE text, which SQLite updates after ALTER TABLE
            // ADD COLUMN, so a column added earlier is found on the next open.
            cursor = database.rawQuery("SELECT sql FROM sqlite_master WHERE name='DOT_INFO'", null);
            // No row means the table does not exist, and nothing is altered.
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                        if (cursor.getColumnName(i)!= null) {
                            String sSQL = cursor.getString(i);
                            // Detection is a plain substring search over the whole statement, so a
                            // column name appearing anywhere in it counts as present.
                            if(sSQL.indexOf("DISPLAY_ORIENTATION")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
                                // Existing rows get P; rows inserted later get NULL unless the
                                // insert sets it, because the added column has no default.
                                database.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
                            }

                            if(sSQL.indexOf("ADD_METADATA_INFO")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
                                database.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");
                            }

                            if(sSQL.indexOf("USE_PASSWD_YN")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");
                            }

                            if(sSQL.indexOf("MAX_RECOG_CNT")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");
                            }

                            if(sSQL.indexOf("PROJECT_NM")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");
                            }

                            if(sSQL.indexOf("SAMPLE_IMG_PATH")==-1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failing statement ends the remaining DOT_INFO checks, but the DOT_SCAN_HISTORY
            // block below still runs.
            Log.e("ScannerDAO", ex.toString());
        } finally {
            if (cursor != null) cursor.close();
        }


        try  {
            cursor = database.rawQuery("SELECT sql FROM sqlite_master WHERE name='DOT_SCAN_HISTORY'", null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                        if (cursor.getColumnName(i)!= null) {
                            String sSQL = cursor.getString(i);
                            // Tables made by ScannerDbHelper.onCreate lack this column, so it is
                            // added on the first open after creation.
                            if (sSQL.indexOf("ADD_METADATA_INFO") == -1) {
                                database.execSQL("ALTER TABLE DOT_SCAN_HISTORY ADD COLUMN ADD_METADATA_INFO TEXT");
                                database.execSQL("UPDATE DOT_SCAN_HISTORY SET ADD_METADATA_INFO=''");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("ScannerDAO", ex.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return true;
    }

}
