/*
 * Checks that a BillDish written to an Android Parcel and read back through its CREATOR keeps its
 * bill number, dish code, count, nested user name and operator name.
 */
package com.telnevex.core.utils;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.OpenUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ParcelableUtilTest {

    @Test
    public void billDishSurvivesTheParcelBetweenScreens() {
        OpenUser user = new OpenUser();
        user.open_id = "u1";
        user.open_user_name = "张三";
        BillDish dish = new BillDish(user, "u1", "2026-12-17 12:00:00", "王五");
        dish.BH = "B001";
        dish.CPH = "1001";
        dish.DCS = new BigDecimal("2.5");

        Parcel parcel = Parcel.obtain();
        dish.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound to 0 before
        // createFromParcel reads.
        parcel.setDataPosition(0);
        BillDish copy = BillDish.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("B001", copy.BH);
        assertEquals("1001", copy.CPH);
        // BigDecimal equality also compares scale, so the count must come back as 2.5 and not as
        // 2.50.
        assertEquals(new BigDecimal("2.5"), copy.DCS);
        assertEquals("张三", copy.open_user.open_user_name);
        assertEquals("王五", copy.CZYM);
    }
}
