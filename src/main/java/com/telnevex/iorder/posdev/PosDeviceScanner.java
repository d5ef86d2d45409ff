/*
 * Holds the registered creator classes and scans them once to find the local POS device and build
 * the list of supported devices. Creators are instantiated by reflection and sorted by ascending
 * getSort. The first creator that reports isLocalPos and creates successfully supplies the local
 * device. Each creator also adds one device to the support list when it yields one. Results stay
 * cached in static fields until register clears the init flag, and the next get or getSupportList
 * then rescans.
 */
package com.telnevex.iorder.posdev;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PosDeviceScanner {

    /**
     * A set, so registering the same class twice has no effect; its iteration order is
     * unspecified, so only getSort fixes the scan order.
     */
    private static final Set<Class<? extends PosDeviceCreator>> mPosDeviceCreatorClassList = new HashSet<Class<? extends PosDeviceCreator>>();
    private static PosDevice mPosDevice;
    private static List<PosDevice> mSupportList;

    static void register(Class<? extends PosDeviceCreator> posDeviceCreatorClazz) {
        mPosDeviceCreatorClassList.add(posDeviceCreatorClazz);
        init = false;
    }

    private static boolean init = false;

    static PosDevice get(Context context) {
        init(context);
        return mPosDevice;
    }

    private synchronized static void init(Context context) {
        if (!init) {
            init = true;
            mPosDevice = scanLocalPosDevice(context);
        }
    }

    static List<PosDevice> getSupportList(Context context) {
        init(context);

        return mSupportList;
    }

    private static PosDevice scanLocalPosDevice(Context context) {
        List<PosDeviceCreator> creatorList = PosDeviceScanner.createPosDeviceCreatorList();

        mPosDevice = null;
        mSupportList = new ArrayList<>();

        PosDevice posDevice;

        for (PosDeviceCreator creator : creatorList) {
            posDevice = null;

            // Once a local device is found, later creators are not asked isLocalPos. If create
            // returns null, the next creator may still claim the device, and the failed one falls
            // back to newDevice for the support list.
            if (mPosDevice == null && creator.isLocalPos(context)) {
                posDevice = creator.create(context);
                mPosDevice = posDevice;
            }

            if (posDevice == null) {
                // support
                posDevice = creator.newDevice(context);
            }

            if (posDevice != null) {
                mSupportList.add(posDevice);
            }
        }

        return mPosDevice;
    }

    private static List<PosDeviceCreator> createPosDeviceCreatorList() {
        List<PosDeviceCreator> creatorList = new ArrayList<PosDeviceCreator>();

        for (Class<? extends PosDeviceCreator> creatorClazz : mPosDeviceCreatorClassList) {
            try {
                // Needs an accessible no-argument constructor; any failure here aborts the whole
                // scan as a RuntimeException.
                PosDeviceCreator creator = creatorClazz.newInstance();

                creatorList.add(creator);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        sortCreatorList(creatorList);

        return creatorList;
    }

    private static void sortCreatorList(List<PosDeviceCreator> list) {
        Collections.sort(list, new Comparator<PosDeviceCreator>() {
            @Override
            public int compare(PosDeviceCreator o1, PosDeviceCreator o2) {
                int x = o1.getSort();
                int y = o2.getSort();

                // Explicit comparison rather than x - y, which would overflow for getSort values
                // such as -1 and Integer.MAX_VALUE.
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });
    }

}
