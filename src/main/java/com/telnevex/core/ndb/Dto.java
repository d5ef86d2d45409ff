package com.telnevex.core.ndb;

import com.telnevex.core.ndb.store.SQLiteTableColumn;

/**
 * Base of the entities stored through DBInterface. id is the row id (null, or 0 and below, for a
 * record not stored yet); status is kept in memory only.
 */
public abstract class Dto {

    public Integer id;

    public String status;

    public String getId() {
        return id == null ? null : String.valueOf(id);
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id == null ? null : Integer.valueOf(id);
    }

    /**
     * Makes the next save store this record as a new row.
     */
    public void nullId() {
        id = null;
    }

    /**
     * Inserts this record as a new row and returns its id (-1 when the insert failed).
     */
    public int save() {
        return DBInterface.insert(DBInterface.openWritableDatabase(), this);
    }

    public void saveOrUpdate() {
        DBInterface.saveOrUpdate(this);
    }

    /**
     * Copies id, status and every column of src into this record and returns this.
     */
    @SuppressWarnings("unchecked")
    public <T extends Dto> T copyFrom(T src) {
        id = src.id;
        status = src.status;
        for (SQLiteTableColumn column : DBInterface.getSQLiteTable(src.getClass()).getList()) {
            column.copy(src, this);
        }
        return (T) this;
    }
}
