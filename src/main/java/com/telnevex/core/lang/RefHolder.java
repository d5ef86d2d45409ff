/*
 * Mutable box around one value that callees can read or replace.
 */
package com.telnevex.core.lang;

public class RefHolder<Obj> {

    public Obj obj;

    public RefHolder(Obj obj) {
        this.obj = obj;
    }

    public Obj get() {
        return obj;
    }

    public void set(Obj obj) {
        this.obj = obj;
    }
}
