/*
 * Keeps a fixed list of skins, each a display name plus the package that holds its resources, and
 * at class load selects the first one by building a Context for that package from the application.
 * getLayoutView then inflates layouts by name from the selected package's resources. A package
 * missing from the list or not installed makes setSkin throw SkinException; thrown from the static
 * block, it surfaces as ExceptionInInitializerError on first use of the class.
 */
package com.telnevex.iorder.ui.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;

import com.telnevex.core.app.ExApplication;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtil {

    private static List<Skin> mSkinList = new ArrayList<>();
    private static Skin mCurrentSkin;

    /**
     * Returns the package context built by setSkin, which the static block runs before any caller
     * can get here.
     */
    public static Context getCurrentContext() {
        return mCurrentSkinContext;
    }

    private static Context mCurrentSkinContext;
    private static Resources mCurrentSkinResources;

    static class SkinException extends RuntimeException {
        public SkinException() {
            super();
        }

        public SkinException(String detailMessage) {
            super(detailMessage);
        }

        public SkinException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    static {
        mSkinList.add(new Skin("默认皮肤", "com.telnevex.iorder"));
        mSkinList.add(new Skin("测试皮肤", "com.telnevex.iorder.cpff.skin.test"));

        setSkin(mSkinList.get(0).pack);
    }

    static class Skin {
        String name;
        String pack;

        Skin(String name, String pack) {
            this.name = name;
            this.pack = pack;
        }
    }

    /**
     * Finds the entry by package name and switches the current-skin fields to it; a package not in
     * the list throws without touching them.
     */
    private static void setSkin(String pack) {
        for (Skin skin : mSkinList) {
            if (skin.pack.equals(pack)) {
                mCurrentSkin = skin;

                Context app = ExApplication.get();
                try {
                    mCurrentSkinContext = app.createPackageContext(
                            mCurrentSkin.pack, 2);
                    mCurrentSkinResources = mCurrentSkinContext.getResources();
                } catch (PackageManager.NameNotFoundException e) {
                    throw new SkinException("skin is not install.");
                }

                return;
            }
        }

        throw new SkinException("skin is not exist.");
    }

    public static View getLayoutView(String name) {
        // getIdentifier returns 0 when the package has no layout of that name, and inflating id 0
        // then fails with Resources.NotFoundException.
        int resId = mCurrentSkinResources.getIdentifier(name, "layout", mCurrentSkin.pack);
        return View.inflate(mCurrentSkinContext, resId, null);
    }
}
