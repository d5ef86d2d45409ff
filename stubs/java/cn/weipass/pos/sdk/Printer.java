// Stand-in for the Weipos POS SDK's Printer service (device SDK, on no registry). On this device
// there is no Weipos printer, so Weipos.getService never returns one.
package cn.weipass.pos.sdk;

public interface Printer extends IPrint {
    enum FontFamily {
        SONG
    }

    enum FontSize {
        MEDIUM, EXTRALARGE
    }

    enum FontStyle {
        NORMAL, BOLD
    }

    void printText(String text, FontFamily family, FontSize size, FontStyle style, IPrint.Gravity gravity);
}
