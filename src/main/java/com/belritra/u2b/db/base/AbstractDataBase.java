package com.belritra.u2b.db.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belritra.u2b.db.func.DataBase;

import java.util.List;
import java.util.Map;

/**
 * A SQLiteOpenHelper whose table operations build their rows from the subclass's
 * getInsertValue/getUpdateValue. The clause set by setQueryClause selects the rows for query,
 * update and delete; with no clause they touch every row.
 */
public abstract class AbstractDataBase<T> extends SQLiteOpenHelper implements DataBase<T> {

    /**
     * The database being opened, kept from onConfigure until onOpen, so that table operations
     * called from onCreate or onUpgrade use it (getWritableDatabase may not be called then).
     */
    private SQLiteDatabase mOpeningDb;
    private String mQueryClause;

    public AbstractDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract String getTableName();

    protected abstract ContentValues getInsertValue(T t);

    protected abstract ContentValues getUpdateValue(T t);

    @Override
    public void onConfigure(SQLiteDatabase db) {
        mOpeningDb = db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Subclasses create their tables.
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        mOpeningDb = null;
    }

    private SQLiteDatabase getDb() {
        return mOpeningDb != null ? mOpeningDb : getWritableDatabase();
    }

    public void setQueryClause(String clause) {
        mQueryClause = clause;
    }

    @Override
    public void createTable(String tableName, String primaryKey, Map<String, String> columnsType) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (Map.Entry<String, String> column : columnsType.entrySet()) {
            sql.append(column.getKey()).append(' ').append(column.getValue()).append(", ");
        }
        sql.append("PRIMARY KEY (").append(primaryKey).append("))");
        getDb().execSQL(sql.toString());
    }

    /**
     * Returns the number of rows inserted.
     */
    @Override
    public long insert(String tableName, List<T> t) {
        SQLiteDatabase db = getDb();
        long count = 0;
        db.beginTransaction();
        try {
            for (T item : t) {
                if (db.insert(tableName, null, getInsertValue(item)) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public long delete(String tableName) {
        return getDb().delete(tableName, mQueryClause, null);
    }

    @Override
    public long update(String tableName, T t) {
        return getDb().update(tableName, getUpdateValue(t), mQueryClause, null);
    }

    @Override
    public Cursor query(String tableName) {
        return getDb().query(tableName, null, mQueryClause, null, null, null, null);
    }

    @Override
    public void dropTable(String tableName) {
        getDb().execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
