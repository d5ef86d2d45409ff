package com.telnevex.iorder.posdev;

import android.content.Context;

/**
 * POS机设备生成器
 */
interface PosDeviceCreator {

    /**
     * @return 排序，默认为Integer.MAX_VALUE
     */
    int getSort();

    /**
     * 创建POS设备，仅支持当前型号设备创建
     *
     * @param context Android Context
     * @return POS设备，创建失败返回null
     */
    PosDevice create(Context context);

    /**
     * 当前设备是否为该型号的POS机
     *
     * @param context Android Context
     * @return true:是，false:否
     */
    boolean isLocalPos(Context context);

    /**
     * 创建新设备，创建失败返回null
     *
     * @param context Android Context
     * @return POS设备
     */
    PosDevice newDevice(Context context);

}
