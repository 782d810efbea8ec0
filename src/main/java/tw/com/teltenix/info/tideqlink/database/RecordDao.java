/*
 * Stores Record objects in the History table of RecordDbHelper's database and reads them back,
 * mapping each field to one of four columns by name. The table schema defined here is run by the
 * helper's onCreate. The constructor opens the database once for writing, and the same handle
 * serves every later query, insert, update and delete.
 */
package tw.com.teltenix.info.tideqlink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.teltenix.info.tideqlink.model.Record;

public class RecordDao {

    private static String TABLE_NAME = "History";

    private static String COLUMN_ID = "_id";
    private static String COLUMN_CODE = "_code";
    private static String COLUMN_DESCRIPTION = "_description";
    private static String COLUMN_TIME = "_time";


    /**
     * Package-private so the helper can run it. AUTOINCREMENT keeps row ids from being reused
     * after deletes, and the time column holds the long that Record treats as epoch milliseconds.
     */
    static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CODE + " TEXT, " +
            COLUMN_DESCRIPTION + " TEXT, " +
            COLUMN_TIME + " INTEGER" + " );";

    private static String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_CODE,
            COLUMN_DESCRIPTION,
            COLUMN_TIME
    };

    private String tag = RecordDao.class.getSimpleName();

    private RecordDbHelper helper;
    private SQLiteDatabase database;

    public RecordDao(Context context) {

        helper = new RecordDbHelper(context);
        // The first call can create the database file and run the helper's onCreate, so building a
        // RecordDao may do disk I/O. It throws SQLiteException if the database cannot be opened.
        database = helper.getWritableDatabase();
    }

    public List<Record> getAll() {

        List<Record> records = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // Newest records come first; with no selection, every row is returned.
        String orderBy = COLUMN_TIME + " DESC";

        Cursor cursor = database.query(TABLE_NAME,
                ALL_COLUMNS,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Record record = new Record();

                // Columns are looked up by name, so the order of ALL_COLUMNS does not matter here.
                record.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                record.setCode(cursor.getString(cursor.getColumnIndex(COLUMN_CODE)));
                record.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
                record.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));

                records.add(record);
            }
            cursor.close();
        }

        return records;
    }

    public void deleteById(long recordId) {

        String whereClause = COLUMN_ID + "=? ";
        // The id is bound as an argument, not concatenated into the SQL. An id that matches no row
        // deletes nothing and raises no error.
        String[] whereArgs = {String.valueOf(recordId)};
        database.delete(TABLE_NAME,
                whereClause,
                whereArgs);
    }

    public void insert(Record record) {

        String nullColumnHack = null;
        // The id is left out so SQLite assigns it. Null code or description values are still put,
        // so the values are never empty and nullColumnHack can stay null.
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CODE, record.getCode());
        contentValues.put(COLUMN_DESCRIPTION, record.getDescription());
        contentValues.put(COLUMN_TIME, record.getTime());
        database.insert(TABLE_NAME, nullColumnHack, contentValues);
    }

    public void update(Record record) {

        String whereClause = COLUMN_ID + "=? ";
        // Rows are matched only by id. A record whose id is not in the table updates zero rows
        // without error.
        String[] whereArgs = {String.valueOf(record.getId())};
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CODE, record.getCode());
        contentValues.put(COLUMN_DESCRIPTION, record.getDescription());
        contentValues.put(COLUMN_TIME, record.getTime());
        database.update(TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    public boolean deleteAll() {
        // Returns true only when delete reports more than zero removed rows, so an already empty
        // table gives false.
        return database.delete(TABLE_NAME, null, null) > 0;
    }
}
