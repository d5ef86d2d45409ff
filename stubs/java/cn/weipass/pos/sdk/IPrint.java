// Stand-in for the Weipos POS SDK's IPrint (device SDK, on no registry): only the Gravity values
// the app's print calls name.
package cn.weipass.pos.sdk;

public interface IPrint {
    enum Gravity {
        LEFT, CENTER
    }
}
