/*
 * A single process-wide ORMLite helper over one SQLite file. getHelper builds it lazily, and
 * onCreate creates every table in TABLES when the file is first made. truncateTable empties one
 * table and keeps its schema.
 */
package com.zaldalix.xiliuji.data.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaldalix.xiliuji.data.model.chat.LectureUnReadTable;
import com.zaldalix.xiliuji.data.model.chat.LetterSessionTable;
import com.zaldalix.xiliuji.data.model.chat.LetterTable;
import com.zaltador.android.tools.Loger;

import java.sql.SQLException;

/**
 * The app's local database: letters, letter sessions and the lecture audio already heard.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "xiliuji.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Tables listed here are created only along with a new database file. onUpgrade is empty, so
     * raising DATABASE_VERSION alone creates nothing.
     */
    private static final Class<?>[] TABLES = {LetterTable.class, LetterSessionTable.class, LectureUnReadTable.class};

    private static DatabaseHelper mInstance = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    synchronized public static DatabaseHelper getHelper(Context context) {
        if (mInstance == null) {
            // The application context is used so that the singleton does not keep the caller's
            // activity alive.
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Loger.e("DatabaseHelper.onCreate error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Deletes every row of the table.
     */
    public void truncateTable(Class<?> table) {
        try {
            TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            Loger.e("DatabaseHelper.truncateTable error", e);
        }
    }
}
