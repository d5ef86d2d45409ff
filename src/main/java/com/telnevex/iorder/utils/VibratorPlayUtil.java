/*
 * Triggers one-shot vibration patterns through the system Vibrator service.
 */
package com.telnevex.iorder.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorPlayUtil {
    /**
     * 震动
     *
     * @param context
     */

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Values are milliseconds, alternating off and on and starting with a wait: 500 wait, 500
        // on, 500 off, 500 on, then a trailing 500 off.
        long[] pattern = {500, 500, 500, 500, 500};
        //第二个参数为重复起始下标，-1为不重复，0为一直震动
        vibrator.vibrate(pattern, -1);
    }

    public static void vibrate1(Context context) {
        // Shorter double buzz: a 100 ms wait, then two 300 ms pulses 150 ms apart, about 950 ms in
        // all.
        long[] pattern = new long[]{100, 300, 150, 300, 100};   // 停止 开启 停止 开启
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); //获得一个震动服务
        vibrator.vibrate(pattern, -1); //按照刚才特殊的方法进行震动 后面的-1是表示不重复 如果是0的话就是一直震动
    }

}
