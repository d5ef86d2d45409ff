/*
 * Stores package templates and their dish rows in two tables, linked by
 * TempPackageDish.TempPackage_ID. Each write is wrapped in a transaction that is marked successful
 * only after every step returns. read loads templates by RS and attaches their dishes.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.util.List;

@Table(ver = 3)
public class TempPackage extends NDtoNTO {

    @Column(id = 10, canull = true)
    public Integer RS;

    /**
     * Not a column: read fills it, and save writes each entry as a child row.
     */
    public List<TempPackageDish> TempPackageDishs;

    public static void deleteAll() {
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            DBInterface.deleteAll(TempPackage.class);
            DBInterface.deleteAll(TempPackageDish.class);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void save(List<TempPackage> list) {
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            // Creates the tables on demand inside the transaction, so saving works on a fresh
            // database.
            DBInterface.checkAndCreateTable(db, TempPackage.class);
            DBInterface.checkAndCreateTable(db, TempPackageDish.class);
            for (TempPackage p : list) {
                save(db, p);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the template, then gives each dish the new row id before saving it. When insert
     * returns 0 or less, the dishes are skipped. Callers must hold the transaction.
     */
    private static int save(Database db, TempPackage mPackage) {
        int id = DBInterface.insert(db, mPackage);
        if (id > 0 && mPackage.TempPackageDishs != null && mPackage.TempPackageDishs.size() > 0) {
            for (TempPackageDish tpd : mPackage.TempPackageDishs) {
                tpd.TempPackage_ID = id;
                DBInterface.saveOrUpdate(db, tpd);
            }
        }
        return id;
    }

    @Override
    public int save() {
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            DBInterface.checkAndCreateTable(db, TempPackage.class);
            DBInterface.checkAndCreateTable(db, TempPackageDish.class);
            id = save(db, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public static List<TempPackage> read(Integer peopleNumber) {
        List<TempPackage> list = DBInterface.readByWhere(TempPackage.class, "RS=?", String.valueOf(peopleNumber));
        if (list != null) {
            for (TempPackage p : list) {
                // Runs one query per template to load its dishes.
                p.TempPackageDishs = DBInterface.readByWhere(TempPackageDish.class, "TempPackage_ID=?", String.valueOf(p.id));
            }
        }
        return list;
    }
}
