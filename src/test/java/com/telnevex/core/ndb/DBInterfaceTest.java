/*
 * Tests the ndb layer against a SQLite file under Robolectric. Before each test DBHelper is given
 * a DBConfig, and after each test the database is closed. The tests cover saving, reading by a
 * where clause, partial updates, deletes and column defaults. They also cover table creation on a
 * new file, json and BigDecimal columns, transactions, and rebuilding a table whose stored version
 * differs from its class.
 */
package com.telnevex.core.ndb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnevex.core.ndb.config.DBConfig;
import com.telnevex.core.ndb.config.DBHelper;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.DishUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.telnevex.core.app.Application.class)
public class DBInterfaceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DBHelper.config(new DBConfig(context) {
            @Override
            protected String getDBName() {
                return "ndb-test.db";
            }
        });
    }

    @After
    public void tearDown() {
        // Closing after each test means the next test opens the database afresh.
        DBInterface.forceClose();
    }

    @Test
    public void storesFindsUpdatesAndDeletesRows() {
        DishGroup group = new DishGroup("01", "凉菜", "0", false);
        DBInterface.saveOrUpdate(group);
        DBInterface.saveOrUpdate(new DishGroup("02", "热菜", "0", false));

        List<DishGroup> found = DBInterface.readByWhere(DishGroup.class, "BH=?", "01");
        assertEquals(1, found.size());
        assertEquals("凉菜", found.get(0).getMc());
        // The save wrote an id onto the object itself, and it is the same id the stored row
        // carries.
        assertEquals(group.id, found.get(0).id);

        // saveOrUpdate of a stored record rewrites its row instead of adding one.
        group.setMC("冷菜");
        DBInterface.saveOrUpdate(group);
        assertEquals(2, DBInterface.getRowCount(DishGroup.class));
        assertEquals("冷菜", DBInterface.read(DishGroup.class, group.getId()).getMc());

        // updateByWhere writes only the non-null columns.
        DishGroup hide = new DishGroup();
        // MC is set to null on purpose, so the update below must leave the stored name unchanged.
        hide.MC = null;
        hide.setGK("1");
        // The call returns the number of rows changed, and only the row with BH 01 matches.
        assertEquals(1, DBInterface.updateByWhere(DBInterface.openWritableDatabase(), hide, "BH=?", "01"));
        DishGroup updated = DBInterface.readByWhere(DishGroup.class, "BH=?", "01").get(0);
        assertEquals("冷菜", updated.getMc());
        assertTrue(updated.isGk());

        assertEquals(1, DBInterface.deleteByWhere(DishGroup.class, "BH=?", "01"));
        assertFalse(DBInterface.existByWhere(DishGroup.class, "BH=?", "01"));
        assertEquals("02", DBInterface.readAll(DishGroup.class).get(0).getBh());
    }

    @Test
    public void nullFieldTakesTheColumnDefault() {
        // This constructor leaves KYD null, so the row takes the column's default, which reads
        // back as "1".
        DBInterface.saveOrUpdate(new DishTable("T1", "1号桌", "G1", "4", "0"));
        assertEquals("1", DishTable.findByBH("T1").getKYD());
    }

    @Test
    public void newFileGetsThePackageTablesAndLaterOpensSkipTheUpdate() {
        final List<Integer> oldVersions = new ArrayList<>();
        // This config uses a second file and adds a hook on structure updates. The hook records
        // the old version it is given and creates the tables of every class in
        // com.telnevex.iorder.
        DBHelper.config(new DBConfig(context) {
            @Override
            protected String getDBName() {
                return "ndb-open-test.db";
            }

            @Override
            public void afterUpdateDBStructure(Database db, int oldVersion, int newVersion) {
                oldVersions.add(oldVersion);
                CheckAndCreateTableUtil.createAllInPackage(getContext(), db, "com.telnevex.iorder");
            }
        });
        // Reading the name back from sqlite_master shows the PayTrade table was created on the
        // first open.
        assertEquals("PayTrade", DBInterface.readString("SELECT name FROM sqlite_master WHERE name=?", "PayTrade"));
        DBInterface.forceClose();
        DBInterface.openWritableDatabase();
        // After a close and a reopen the hook has still run only once, with old version 0 for the
        // new file.
        assertEquals(Collections.singletonList(0), oldVersions);
    }

    /**
     * Holds its units the way Dish does (Dish itself is not in the build yet) and a count the way
     * TakeDishInfo does.
     */
    @Table(ver = 1)
    public static class UnitLine extends Dto {
        /**
         * A json column keeps the whole list in one column, and reading it back gives DishUnit
         * objects again.
         */
        @Column(id = 10, canull = true, type = "json")
        public List<DishUnit> DishUnits;
        @Column(id = 11)
        public BigDecimal count = BigDecimal.ZERO;
    }

    @Test
    public void jsonColumnKeepsTheUnitsAndDecimalsCompareAsNumbers() {
        DishUnit unit = new DishUnit();
        unit.setDishUnit("例");
        unit.setPrice(new BigDecimal("12.50"));
        UnitLine line = new UnitLine();
        line.DishUnits = Collections.singletonList(unit);
        line.count = new BigDecimal("10");
        DBInterface.saveOrUpdate(line);
        UnitLine empty = new UnitLine();
        empty.count = new BigDecimal("0.00");
        DBInterface.saveOrUpdate(empty);

        // Only the row holding 10 matches count>2, so the values are compared as numbers: as text
        // "10" would sort below "2", and 0.00 is below 2 either way.
        List<UnitLine> found = DBInterface.readByWhere(UnitLine.class, "count>?", "2");
        assertEquals(1, found.size());
        assertEquals("例", found.get(0).DishUnits.get(0).getDishUnit());
        assertEquals(new BigDecimal("12.50"), found.get(0).DishUnits.get(0).getPrice());
        // compareTo ignores scale, so 10 matches however many decimals were stored.
        assertEquals(0, BigDecimal.TEN.compareTo(found.get(0).count));
    }

    @Test
    public void transactionWithoutSuccessKeepsNothing() {
        Database db = DBInterface.openWritableDatabase();
        db.beginTransaction();
        try {
            DBInterface.saveOrUpdate(db, new DishGroup("01", "凉菜", "0", false));
        } finally {
            // Ending the transaction without marking it successful leaves the table empty.
            db.endTransaction();
        }
        assertEquals(0, DBInterface.getRowCount(DishGroup.class));
    }

    @Test
    public void tableOfAnOlderVersionIsRebuiltKeepingItsRows() {
        Database db = DBInterface.openWritableDatabase();
        // This builds an older shape of the table, with an extra column OLD and no BMLB column,
        // and version 5 is recorded for it below.
        db.execSQL("CREATE TABLE DishGroup (id INTEGER PRIMARY KEY, BH TEXT, MC TEXT, OLD TEXT)");
        db.execSQL("INSERT INTO ndb_table_version (name, ver) VALUES ('DishGroup', 5)");
        db.execSQL("INSERT INTO DishGroup (BH, MC, OLD) VALUES ('01', '凉菜', 'x')");

        // By this read the table has been rebuilt: the row keeps its name, and the new DeptCateNo
        // column reads null.
        DishGroup group = DBInterface.readAll(DishGroup.class).get(0);
        assertEquals("凉菜", group.getMc());
        assertNull(group.getDeptCateNo());

        // The new column can be written and the table is not rebuilt again on the next open.
        DBInterface.updateByWhere(db, DishGroup.class, "BMLB=?", "BH=?", "D1", "01");
        DBInterface.forceClose();
        assertEquals("D1", DBInterface.readAll(DishGroup.class).get(0).getDeptCateNo());
    }
}
