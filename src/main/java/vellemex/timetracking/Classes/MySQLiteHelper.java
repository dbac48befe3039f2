/*
 * Creates a SQLite database named HistoryDB holding one table of the same name, with name, address
 * and timestamp columns and address as the primary key.
 */
package vellemex.timetracking.Classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
    static final String TABLE_NAME = "HistoryDB";
    static final String NAME_ID = "name";
    static final String ADDRESS_ID = "address";
    static final String TIMESTAMP_ID = "timestamp";
    static final String[] COLUMNS = {NAME_ID, ADDRESS_ID, TIMESTAMP_ID};
    static final int ADDED = 0;
    static final int UPDATED = 1;
    static final int DATABASE_VERSION = 1;

    public MySQLiteHelper(Context context) {
        // The database file is named after TABLE_NAME, and no cursor factory is given.
        super(context, TABLE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATION_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                NAME_ID + " varchar(255), " +
                ADDRESS_ID + " varchar(255) NOT NULL, " +
                TIMESTAMP_ID + " LONG," +
                "PRIMARY KEY(" + ADDRESS_ID + ")" +
                ")";
        db.execSQL(CREATION_TABLE);
        Log.i("HistoryDB", "DB CREATED");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        System.out.println("UPDATE TABLE");
        // An upgrade drops the table and recreates it empty, so all stored rows are lost whenever
        // DATABASE_VERSION is raised.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
