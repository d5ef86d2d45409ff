/*
 * Wraps a tag's first listed technology through reflection. get loads the class named by that
 * entry, calls its static get(Tag) and keeps its transceive(byte[]) method. transceive then
 * connects on demand, invokes that method, and turns any exception into TransceiveData.FAIL after
 * logging it. isNfc applies the same first-entry rule to decide whether a tag is accepted.
 */
package com.dalranix.core.nfc;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.telnevex.core.utils.StringUtil;
import com.qualenix.logger.Log;

import java.lang.reflect.Method;

public final class NfcTag {

    private static final String TAG = "NfcTag";
    private Method transceiveMethod;
    private TagTechnology basicTag;

    public NfcTag(TagTechnology basicTag, Method transceiveMethod) {
        this.basicTag = basicTag;
        this.transceiveMethod = transceiveMethod;
    }

    public static NfcTag get(Tag tag) {
        NfcTag nfc = null;
        String[] techList = tag.getTechList();
        // Tags with fewer than two technology entries yield null, the same threshold isNfc uses,
        // and any reflection failure also yields null.
        if (techList != null && techList.length > 1) {
            try {
                // first element is nfcclass
                Class<?> nfcClazz = Class.forName(techList[0]);
                Method getMethod = nfcClazz.getMethod("get", Tag.class);
                Method transceiveMethod = nfcClazz.getMethod("transceive",
                        byte[].class);
                TagTechnology basicTag = (TagTechnology) getMethod.invoke(null,
                        tag);
                nfc = new NfcTag(basicTag, transceiveMethod);
            } catch (Exception e) {
                nfc = null;
            }
        }
        return nfc;
    }

    public Tag getTag() {
        return basicTag.getTag();
    }

    public TransceiveData transceive(byte[] cmd) {
        try {
            // Connects on first use and leaves the connection open for later commands.
            if (!basicTag.isConnected()) {
                basicTag.connect();
            }
            byte[] bytes = (byte[]) transceiveMethod.invoke(basicTag,
                    new Object[] { cmd });
            return new TransceiveData(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            // Falls back to the exception's simple class name so the log line is never empty.
            if (StringUtil.isEmpty(msg)) {
                msg = ex.getClass().getSimpleName();
            }
            Log.e(TAG, msg);
        }
        return TransceiveData.FAIL;
    }

    @SafeVarargs
    public static boolean isNfc(Tag tag, Class<? extends TagTechnology>... nfcClass) {
        String[] list = tag.getTechList();
        if (list == null || list.length < 2) {
            return false;
        }
        String s = list[0];
        // Needs an exact name match against the first entry, so an empty class list returns false.
        for (Class<? extends TagTechnology> c : nfcClass) {
            if (c.getName().equals(s))
                return true;
        }
        return false;
    }

}
