/*
 * Generic contract for storing entities of type T by table name: create and drop tables, insert a
 * list, update one entity, delete, and query through a Cursor.
 */
package com.belritra.u2b.db.func;

import android.database.Cursor;

import java.util.List;
import java.util.Map;

public interface DataBase<T> {

    /**创建表*/
    void createTable(String tableName,String primaryKey,Map<String, String> columnsType) throws Exception;

    /***
     * 插入数据
     */
    long insert(String tableName, List<T> t);

    /**删除数据*/
    long delete(String tableName);

    /***更新数据*/
    long update(String tableName,T t);

    /***查询数据*/
    Cursor query(String tableName);

    /***删除表*/
    void dropTable(String tableName);
}
