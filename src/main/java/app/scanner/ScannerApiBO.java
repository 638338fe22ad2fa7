/*
 * Serves screen code with one remote API call and three local database operations. fetchApi checks
 * BlockUtils.canRequest, runs an ApiRequestThread, blocks until it ends and wraps its raw map in
 * an ApiResponse, returning null on any failure. insert, query and update each build a new
 * ScannerDao, open it, turn lower camel keys into upper snake column names, build parameterized
 * SQL and close the database in finally. Bind arguments are filled in the same pass over each map
 * as the placeholders, so values stay aligned with columns in whatever order the HashMap yields.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import app.CursorUtils;
import app.response.ApiResponse;
import app.response.ParamMap;
import app.scanlog.ApiRequestThread;
import app.scanlog.BlockUtils;
import app.scanner.db.ScannerDao;

import com.google.common.base.CaseFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner Business Object
 */
public class ScannerApiBO extends Activity {
    /**
     * The activity is passed to BlockUtils.canRequest; the context opens each ScannerDao.
     */
    public Activity activity = null;
    public Context context = null;

    /**
     * Init BO
     * @param activity Activity
     * @param context Context
     */
    public ScannerApiBO(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Convert to String type map
     * @param map Object data map
     * @return Map holding only the String and Integer values as strings
     */
    public HashMap<String, String> toStringMap(HashMap<String, Object> map) {
        // Copies only String and Integer values, Integers as decimal text; other types and nulls
        // are left out. {code="A1", qty=3, flag=true} yields {code="A1", qty="3"}.
        Set<String> keySet = map.keySet();
        Iterator<String> iterator = keySet.iterator();
        HashMap<String, String> stringMap = new HashMap<>();

        if(keySet.size() > 0) {
            while(iterator.hasNext()) {
                String key = iterator.next();
                if( map.get(key) instanceof String ) {
                    stringMap.put(key, (String) map.get(key));
                } else if( map.get(key) instanceof Integer ) {
                    stringMap.put(key, String.valueOf(map.get(key)));
                }
            }
        }

        return stringMap;
    }

    /**
     * Fetch data remoted
     * @param url API URL
     * @param params Form parameters
     * @return Parsed response, or null on failure
     */
    public ApiResponse fetchApi(String url, HashMap<String, Object> params) {
        // Any exception outside the join, such as from BlockUtils or ApiResponse's casts, is
        // logged and turned into null.
        try {

            // Check whether a request may be made
            if(!BlockUtils.canRequest(this.activity)) { return null; }

            HashMap<String, Object> responseData = null;
            ApiRequestThread apiRequestThread = null;

            // Init thread
            apiRequestThread = new ApiRequestThread(url, params);
            apiRequestThread.start();
            
            // Waiting for thread process is done
            try {
                // join makes fetchApi block the calling thread until the request finishes; an
                // interrupted wait returns null.
                apiRequestThread.join();
            } catch (Exception e) {
                Log.e("ScannerApiBO", e.toString());
                return null;
            }
            
            // Thread finished; read its response
            responseData = apiRequestThread.getResponse();

            if(responseData==null) {

                return null;

            } else {
                return new ApiResponse(responseData);
            }

        } catch (Exception e) {
            // Uncaught exception
            Log.e("ScannerApiBO", e.toString());
            return null;
        }
    }

    /**
     * INSERT database
     * @param table Table name
     * @param values Values with column name
     * @return true if inserted completely
     */
    public boolean insert(String table, HashMap<String, String> values) {
        ScannerDao db = new ScannerDao(this.context);
        boolean result = false;

        try {
            // result starts true and turns false only when the database fails to open or execSQL
            // throws SQLException; other exceptions propagate after closeDatabase.
            result = true;
            if(db.openDatabase(false)) {

                String inSql = "INSERT INTO " + table + "(";

                Set<String> set = values.keySet();
                Iterator<String> iterator = set.iterator();

                String valueSql = ") VALUES (";
                int index = 0;
                String[] bindArgs = new String[set.size()];

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    // Example: {dotId="A1", scanTime="t"} builds INSERT INTO
                    // table(DOT_ID,SCAN_TIME) VALUES (?,?) with arguments in the same order.
                    inSql += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + ",";
                    valueSql += "?,";
                    bindArgs[index] = values.get(key);
                    index++;
                }

                // Remove end strings
                inSql = inSql.substring(0, inSql.length()-1);
                valueSql = valueSql.substring(0, valueSql.length()-1) + ")";

                // Full insert SQL
                inSql += valueSql;

                db.database.execSQL(inSql, bindArgs);

            } else {

                result = false;

            }

        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } finally {
            // Runs on every path, including when openDatabase failed.
            db.closeDatabase();
        }

        return result;
    }

    /**
     * SELECT database
     * @param table Table name
     * @param values Values with column name
     * @return List<ParamMap> row data or null
     */
    public List<ParamMap> query(String table, Map<String, String> values) {
        ScannerDao db = new ScannerDao(this.context);
        List<ParamMap> dataset = null;

        try {

            if( db.openDatabase(false) ) {

                String selectSql = "SELECT * FROM " + table;
                Set<String> set = values.keySet();
                Iterator<String> iterator = set.iterator();
                // With no conditions the array stays empty and every row of the table is selected.
                String[] bindArgs = new String[set.size()];

                if(set.size() > 0) {
                    String columnCondition = " WHERE ";
                    int index = 0;

                    while(iterator.hasNext()) {
                        String param = iterator.next();
                        String column = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, param);
                        String value = values.get(param);

                        /**
                         * DOT_ID is special column to query
                         */
                        if(table.equals("DOT_INFO") && column.equals("DOT_ID")) {
                            // For DOT_ID in DOT_INFO both the column and the argument are
                            // upper-cased, so the match ignores case; a null value here throws and
                            // the method returns null.
                            columnCondition += "UPPER(" + column + ")=? AND ";
                            bindArgs[index] = value.toUpperCase();
                        } else {
                            columnCondition += column + "=? AND ";
                            bindArgs[index] = value;
                        }

                        index++;
                    }

                    // Example on DOT_INFO: {dotId="ab", status="1"} gives WHERE UPPER(DOT_ID)=?
                    // AND STATUS=? with arguments AB and 1, in map order.
                    columnCondition = columnCondition.substring(0, columnCondition.length() - 5); // Remove " AND "
                    selectSql += columnCondition;
                }

                Cursor cursor = db.database.rawQuery(selectSql, bindArgs);

                // No rows yields null rather than an empty list; any exception also yields null.
                if(cursor.getCount() == 0) {

                    cursor.close();

                } else {

                    dataset = CursorUtils.toParamMaps(cursor);
                    cursor.close();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }
        return dataset;
    }

    /**
     * UPDATE database
     * @param table Table name
     * @param values Values with column name
     * @param conditions Conditions with column name
     * @return true if update completely
     */
    public boolean update(String table, HashMap<String, String> values, HashMap<String, String> conditions) {
        ScannerDao db = new ScannerDao(this.context);
        boolean result = false;

        try {
            result = true;

            if(db.openDatabase(false)) {
                String upSql = "UPDATE " + table + " SET ";

                Set<String> valueSet = values.keySet();
                Iterator<String> valueSetIterator = valueSet.iterator();

                Set<String> conditionSet = conditions.keySet();
                Iterator<String> conditionIterator = conditionSet.iterator();

                // One array holds the SET arguments first and the WHERE arguments after, matching
                // the placeholder order in the SQL.
                String[] bindArgs = new String[valueSet.size() + conditionSet.size()];

                // Set query clause
                int index = 0;
                while(valueSetIterator.hasNext()) {
                    String key = valueSetIterator.next();
                    upSql += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=?,";
                    bindArgs[index] = values.get(key);
                    index++;
                }

                // Set condition clause
                String conditionStr = " WHERE ";
                while(conditionIterator.hasNext()) {
                    String key = conditionIterator.next();
                    conditionStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
                    bindArgs[index] = conditions.get(key);
                    index++;
                }

                // Remove last ','
                upSql = upSql.substring(0, upSql.length()-1);

                // Remove last ' AND '
                conditionStr = conditionStr.substring(0, conditionStr.length()-5);
                upSql += conditionStr;

                db.database.execSQL(upSql, bindArgs);

            } else {
                result = false;
            }

        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return result;
    }

}
