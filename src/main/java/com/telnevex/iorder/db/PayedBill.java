/*
 * Result object for a settled bill whose fields are all kept as strings, together with a list of
 * DCSY entries; neither class has any logic of its own.
 */
package com.telnevex.iorder.db;

import com.telnevex.iorder.http.result.NTO;

import java.util.List;

public class PayedBill implements NTO {

    public String JSBJ;
    public String SFYJ;
    public String JZSJ;
    public String XFDDYCS;
    public String FWY;
    public String YSJE;
    public String TMC;
    public String JZDLSH;
    public String KHXM;
    public String BH;
    public String TH;
    public String YJY;
    public String KTSJ;
    public String QTSJ;
    public String YJSJ;
    public String YHKH;
    public String KTK;
    public String SSJE;
    public String RS;
    public String ZT;
    public String XFJE;
    public List<DCSY> DCSYLB;



    /**
     * Entry in a bill's DCSYLB list with three string fields: JFJE, KMDM and KMMC.
     */
    public static class DCSY implements NTO{

        public String JFJE;
        public String KMDM;
        public String KMMC;

        public DCSY() {}

        public DCSY(PayedBill bill) {}
    }
}
