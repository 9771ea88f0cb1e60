/*
 * One test walks DBDemo through its whole life on a fresh Robolectric database. The table exists
 * right after the first open, then rows are inserted, found by a where clause, updated, read back
 * in the caller's order, and finally the table is dropped.
 */
package com.belritra.u2b.db.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBDemoTest {

    @Test
    public void tableMadeOnFirstOpenThenInsertQueryUpdateDrop() {
        DBDemo demo = new DBDemo(RuntimeEnvironment.getApplication(), "demo.db", null, 1);
        SQLiteDatabase db = demo.getWritableDatabase();
        String table = demo.getTableName();
        assertTrue(hasTable(db, table));

        // insert returns the number of rows written, 2 for the two entities.
        assertEquals(2, demo.insert(table, Arrays.asList(entity("1", "Ann", "f"), entity("2", "Bob", "m"))));
        List<DemoEntity> found = demo.queryDemoEntitys("id='1'", null);
        assertEquals(1, found.size());
        assertEquals("Ann", found.get(0).getName());

        // The update matches by id "1" and reports 1 changed row.
        assertEquals(1, demo.update(table, entity("1", "Amy", "f")));
        assertEquals("Amy", demo.queryDemoEntitys("id='1'", null).get(0).getName());
        // the caller's where and order
        assertEquals("Bob", demo.queryDemoEntitys("id='2'", null).get(0).getName());
        // With no where clause and "name desc", Bob sorts before Amy, so the caller's order is
        // applied.
        assertEquals("Bob", demo.queryDemoEntitys(null, "name desc").get(0).getName());

        demo.dropTable(table);
        assertFalse(hasTable(db, table));
    }

    /**
     * Builds a DemoEntity with the three columns the test uses.
     */
    private static DemoEntity entity(String id, String name, String sex) {
        DemoEntity entity = new DemoEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setSex(sex);
        return entity;
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // Looks the table up by name in sqlite_master, so both its creation and its drop are
        // checked on the database itself.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name = ?", new String[] {table});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }
}
