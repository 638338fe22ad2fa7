/*
 * Creates and upgrades the scanner SQLite file ScannerManager.db at schema version 2. onCreate
 * makes four tables: DOT_INFO keyed by DOT_SEQ, DOT_METADATA keyed by DOT_SEQ and LANG_CD,
 * DOT_OFFLINE_INFO keyed by DOT_SEQ and DOT_OFFLINE_SEQ, and DOT_SCAN_HISTORY with an
 * autoincrement H_SEQ. onUpgrade adds six DOT_INFO columns to files older than version 2.
 * ScannerDao repeats similar column checks each time it opens the database.
 */
package app.scanner.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScannerDbHelper extends SQLiteOpenHelper {
    public ScannerDbHelper(Context context) {
        // SQLiteOpenHelper compares this version with the one stored in the file and calls
        // onCreate for a new file or onUpgrade for an older one.
        super(context, "ScannerManager.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Errors are logged and not rethrown, so the helper treats creation as finished even if a
        // statement failed.
        try {
            // IF NOT EXISTS leaves an existing table as it is; this definition already holds the
            // columns onUpgrade adds, so a newly created file needs no upgrade.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_INFO"
                    + " (DOT_SEQ INTEGER,"
                    + " DOT_ID TEXT,"
                    + " DOT_TITLE TEXT ,"
                    + " DOT_DESC TEXT,"
                    + " DOT_MNG_TITLE TEXT ,"
                    + " DOT_MNG_DESC TEXT,"
                    + " DOT_TY TEXT ,"
                    + " USE_YN TEXT DEFAULT 'Y',"
                    + " OFFLINE_YN TEXT DEFAULT 'N',"
                    + " LOOKUP_CNT INTEGER DEFAULT 0,"
                    + " NEXT_DOT_ID TEXT ,"
                    + " MAX_RECOG_CNT INTEGER DEFAULT 1,"
                    + " DELAY_TM INTEGER DEFAULT 0,"
                    + " SERVICE_TARGET TEXT ,"
                    + " DOWNLOAD_URL TEXT ,"
                    + " DEFAULT_LANG_CD TEXT DEFAULT 'ko',"
                    + " MULTI_LANG_YN TEXT DEFAULT 'N',"
                    + " START_DT TEXT DEFAULT '00000000000000',"
                    + " FINISH_DT TEXT DEFAULT '99991231235959',"
                    + " SERVICE_TY TEXT ,"
                    + " ODROID_SIGNAL_YN TEXT DEFAULT 'N',"
                    + " ORG_SERVICE_ID TEXT,"

                    + " CMPNY_CD TEXT,"
                    + " CREAT_USER_CD TEXT,"
                    + " CREAT_DT TEXT,"
                    + " UPDT_USER_CD TEXT,"
                    + " UPDT_DT TEXT,"
                    + " DISPLAY_ORIENTATION TEXT DEFAULT 'P',"
                    + " ADD_METADATA_INFO TEXT,"
                    + " USE_PASSWD_YN TEXT,"
                    + " PROJECT_NM TEXT,"
                    + " SAMPLE_IMG_PATH,"
                    + " PRIMARY KEY (DOT_SEQ))");

            // One row per dot and language code.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_METADATA"
                    + " (DOT_SEQ INTEGER,"
                    + " LANG_CD TEXT,"
                    + " DOT_TITLE TEXT,"
                    + " DOT_METADATA_DESC TEXT,"
                    + " CREAT_USER_CD TEXT,"
                    + " CREAT_DT TEXT,"
                    + " UPDT_USER_CD TEXT,"
                    + " UPDT_DT TEXT,"
                    + " PRIMARY KEY (DOT_SEQ, LANG_CD))");

            // One row per offline entry of a dot, numbered by DOT_OFFLINE_SEQ.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_OFFLINE_INFO"
                    + " (DOT_SEQ INTEGER,"
                    + " DOT_OFFLINE_SEQ INTEGER,"
                    + " DOT_FILE_PATH TEXT,"
                    + " FILE_NAME TEXT,"
                    + " ORG_FILE_NAME TEXT,"
                    + " FILE_CONNECT_URI TEXT,"
                    + " FILE_DESC TEXT,"
                    + " CONTENT_TY TEXT,"
                    + " DOWNLOAD_FILE_YN TEXT DEFAULT 'N',"
                    + " ACTION_TY TEXT,"

                    + " CREAT_USER_CD TEXT,"
                    + " CREAT_DT TEXT,"
                    + " UPDT_USER_CD TEXT,"
                    + " UPDT_DT TEXT,"
                    + " PRIMARY KEY (DOT_SEQ, DOT_OFFLINE_SEQ))");

            // AUTOINCREMENT makes SQLite assign H_SEQ on insert without reusing old values;
            // ADD_METADATA_INFO is not created here and is added later by ScannerDao.openDatabase.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_SCAN_HISTORY"
                    + " (H_SEQ INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " DOT_SEQ INTEGER,"
                    + " DOT_TY TEXT,"
                    + " DOT_ID TEXT,"
                    + " DOT_TITLE TEXT,"
                    + " DOT_SUBTITLE TEXT,"
                    + " DOT_DESC TEXT,"
                    + " SERVICE_TARGET TEXT,"

                    + " READ_YN TEXT,"
                    + " CONTENT_TY TEXT,"
                    + " ACTION_TY TEXT,"
                    + " FILE_CONNECT_URI TEXT,"
                    + " DISPLAY_ORIENTATION TEXT DEFAULT 'P',"
                    + " ODROID_SIGNAL_YN TEXT DEFAULT 'N',"
                    + " FILE_NAME TEXT,"
                    + " SCAN_DATE TEXT,"
                    + " THUMBNAIL TEXT)");
            Log.e("DEBUG-LOG", "QUERY onCreate");
        } catch (Exception ex) {
            Log.e( "ERROR-LOG", ex.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This branch assumes none of the six columns exist yet; if one did, its ALTER TABLE would
        // throw out of onUpgrade.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
            // Back-fills existing rows, and ADD_METADATA_INFO gets an empty string the same way.
            db.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
            db.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");
            db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
        }
    }
}
