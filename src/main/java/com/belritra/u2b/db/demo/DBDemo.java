/*
 * Stores DemoEntity rows with text columns id, name and sex in a table named after the entity
 * class, building on AbstractDataBase. Both onCreate and onUpgrade go through createTable;
 * onUpgrade first drops the table, so stored rows do not survive a version change. Insert values
 * carry all three columns while update values leave out id. queryDemoEntitys reads matching rows
 * back into new entities through the readable database.
 */
package com.belritra.u2b.db.demo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belritra.u2b.db.base.AbstractDataBase;
import com.kcode.lib.log.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBDemo extends AbstractDataBase<DemoEntity> {

    public DBDemo(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public String getTableName() {
        // Yields "DemoEntity", so renaming the entity class changes which table every read and
        // write uses.
        return DemoEntity.class.getSimpleName();
    }

    @Override
    protected ContentValues getInsertValue(DemoEntity entity) {
        ContentValues values=new ContentValues();
        values.put("id",entity.getId());
        values.put("name",entity.getName());
        values.put("sex",entity.getSex());
        return values;
    }

    @Override
    protected ContentValues getUpdateValue(DemoEntity entity) {
        ContentValues values=new ContentValues();
        values.put("name",entity.getName());
        values.put("sex",entity.getSex());
        return values;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        L.e(this.getClass().getSimpleName(),"create");
        createTable();
    }

    public void createTable() {
        try {
            // HashMap keeps no insertion order, so the column order handed to createTable may
            // differ from the order written here.
            Map<String,String> columns=new HashMap<>();
            columns.put("id","varchar(255)");
            columns.put("name","varchar(255)");
            columns.put("sex","varchar(255)");
            // "id" is passed as the primary key argument, matching the key column that
            // getUpdateValue leaves untouched.
            createTable(getTableName(),"id",columns);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.e("dbDemo","onUpgrade");
        // Runs for any version pair: the table is dropped and recreated empty, with no migration
        // of old rows.
        dropTable(getTableName());
        createTable();
    }

    public List<DemoEntity> queryDemoEntitys(String where,String orderBy){
        List<DemoEntity> demoEntitys=new ArrayList<>();
        // where goes to setQueryClause and is also used directly as the selection with no
        // selection args, so any values must already be quoted inside where.
        setQueryClause(where);
        Cursor cursor=getReadableDatabase().query(getTableName(),null,where,null,null,null,orderBy);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            try {
               DemoEntity entity=new DemoEntity();
               entity.setId(cursor.getString(cursor.getColumnIndex("id")));
                entity.setName(cursor.getString(cursor.getColumnIndex("name")));
               entity.setSex(cursor.getString(cursor.getColumnIndex("sex")));
               demoEntitys.add(entity);
            }catch (Exception e){
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return demoEntitys;
    }
}
