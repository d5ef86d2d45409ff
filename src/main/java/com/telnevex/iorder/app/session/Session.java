/*
 * Holds one operator's login identity as three public strings, built from a name and password or
 * copied from an Operator's ID, Name and Password; SessionHandler caches and persists it.
 */
package com.telnevex.iorder.app.session;

import com.telnevex.iorder.db.Operator;

public class Session {

    public String operatorID;
    public String usrName;
    public String pwd;

    public Session() {
    }

    public Session(String usrName, String pwd) {
        // The operator ID is set to the user name, so isLogin passes for any name that is not
        // blank, as long as the password is not null.
        this.operatorID = usrName;
        this.usrName = usrName;
        this.pwd = pwd;
    }

    public boolean isLogin() {
        if (pwd != null && operatorID != null && operatorID.trim().length() > 0
                && usrName != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getPwd() {
        return pwd;
    }

    public String getOperatorID() {
        return operatorID;
    }

    public String getUsrName() {
        return usrName;
    }

    public static Session fromOperator(Operator opt) {
        Session session = new Session();
        session.operatorID = opt.ID;
        session.usrName = opt.Name;
        session.pwd = opt.Password;
        return session;
    }
}
