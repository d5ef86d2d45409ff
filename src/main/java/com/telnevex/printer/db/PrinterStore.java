/*
 * Persists one printer configuration (name, type, server address) as a stored row and turns it
 * into a live Printer. Every static accessor uses the fixed key PRINTER_ID, so saving replaces the
 * one stored configuration instead of adding another. get() builds the printer from storage on
 * first use and caches it in static fields. saveUpdate() and remove() call clearCache() so that
 * the next get() reads storage again. Each static entry point first calls checkAndCreateTable, so
 * the table exists before any read, write or delete.
 */
package com.telnevex.printer.db;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.printer.Printer;
import com.telnevex.printer.PrinterException;
import com.telnevex.printer.PrinterType;
import com.telnevex.printer.type.bluetooth.BluetoothPrinter;
import com.telnevex.printer.type.noout.NoOutPrinter;
import com.telnevex.printer.type.serial.SerialPrinter;
import com.telnevex.printer.type.tcp.TCPPrinterNormal;
import com.telnevex.printer.type.usb.UsbPrinter;

@Table(ver = 10)
public class PrinterStore extends Dto {
    private static final String PRINTER_ID = "1";
    @Column(id = 11)
    private String name;
    @Column(id = 12)
    private String model;
    @Column(id = 13)
    private PrinterType type;
    @Column(id = 14,unique = true)
    private String server;

    private static Printer mPrinter ;
    private static boolean initPrinter = false;

    /**
     * Overwrites the fields in place and returns this so the call can chain after construction;
     * model is always set to "NORMAL", whatever value it held before.
     */
    public PrinterStore update(String name, PrinterType type, String server) {
        this.name = name;
        this.type = type;
        this.model = "NORMAL";
        this.server = server;
        return this;
    }

    public String getName() {
        return name;
    }

    public PrinterType getType() {
        return type;
    }

    public String getServer() {
        return server;
    }


    public Printer create() {

        // Maps the stored type to its printer factory. For SERIAL, the server string is split by
        // SerialPrinter.parseServer and its first two parts are passed on. Any type not listed
        // here ends in PrinterException.
        if (type == PrinterType.LOCAL)
            return LocalPosSupport.getPrinter();
        else if (type == PrinterType.BLUETOOTH)
            return BluetoothPrinter.get(name, server);
        else if (type == PrinterType.SERIAL) {
            String[] devBit = SerialPrinter.parseServer(server);
            return SerialPrinter.get(devBit[0], devBit[1]);
        }else if(type == PrinterType.USB){
            return UsbPrinter.get(server);
        }else if(type == PrinterType.TCP){
            return TCPPrinterNormal.get(server);
        }
        else if (type == PrinterType.NO_OUT)
            return NoOutPrinter.get();
        throw new PrinterException("un support printer type:" + type);
    }

    public static PrinterStore createStore(Printer printer){
        DBInterface.checkAndCreateTable(PrinterStore.class);
        return new PrinterStore().update(printer.getName(), printer.getPrinterType(), printer.getServer());
    }

    /**
     * id 根据现有获取
     *
     * @param store 要保存的打印机配置
     */
    public synchronized static void saveUpdate(PrinterStore store) {
        // The cache is dropped before writing, so a printer built from the old settings is not
        // returned afterwards.
        clearCache();
        DBInterface.checkAndCreateTable(PrinterStore.class);
        PrinterStore config = DBInterface.read(PrinterStore.class, PRINTER_ID);
        if (config != null) {
            // Reusing the stored row's id makes saveOrUpdate overwrite that row instead of
            // inserting a second one.
            store.setId(config.getId());
            store.saveOrUpdate();
        } else {
            store.save();
        }
    }

    public synchronized static PrinterStore read() {
        DBInterface.checkAndCreateTable(PrinterStore.class);
        return DBInterface.read(PrinterStore.class, PRINTER_ID);
    }

    public synchronized static Printer get() {
        // The flag, not mPrinter, marks the cache as filled, so a missing configuration (null) is
        // also remembered until clearCache(). If create() throws, the flag stays false and the
        // next call tries again.
        if (!initPrinter) {
            PrinterStore printerStore = read();
            mPrinter = printerStore != null ? printerStore.create() : null;
            initPrinter = true;
        }
        return mPrinter;
    }

    public synchronized static void clearCache() {
        initPrinter = false;
        mPrinter = null;
    }

    public static void remove() {
        DBInterface.checkAndCreateTable(PrinterStore.class);
        DBInterface.delete(PrinterStore.class, PRINTER_ID);
        // Clearing after the delete means the next get() rereads storage instead of returning the
        // cached printer.
        clearCache();
    }

}
