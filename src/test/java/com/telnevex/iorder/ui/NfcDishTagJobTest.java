package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * NFC dish tags on the ordering screen: an ISO 15693 (NfcV) tag whose block 1 holds a dish number
 * (low byte first, leading zeros lost) adds that dish to the bill; a number that is no dish is
 * told as such.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcDishTagJobTest.DishTag.class)
public class NfcDishTagJobTest {
    private RestaurantServer server;

    /** Stands in for the tag in the phone's field: answers READ SINGLE BLOCK of block 1. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class DishTag {
        static byte[] block1;

        @Implementation
        protected boolean isConnected() {
            return true;
        }

        @Implementation
        protected void connect() {
        }

        @Implementation
        protected byte[] transceive(byte[] command, boolean raw) {
            if (command[1] == 0x20 && command[2] == 1) {
                return new byte[]{0, block1[0], block1[1], block1[2], block1[3]};
            }
            return new byte[]{1, 0x10};
        }
    }

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
        // The phone has NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(ExApplication.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void dishTagAddsTheDish() throws Exception {
        MainActivity main = loginToTableList(server);
        // No terminal's service is installed: this phone is no POS device.
        assertFalse(LocalPosSupport.isPosDevice());
        String billNo = OpenTableAndBill.open(server.getState(), "A01", "2", "王经理", null, null, null, null, null).get("BH").getAsString();
        TableState open = new TableState();
        open.TH = "A01";
        open.ZT = "3";
        main.onDishTableSelected(DishTable.findByBH("A01"), open);
        ActivityController<SelectBillDishActivity> order = Robolectric.buildActivity(SelectBillDishActivity.class,
                waitFor(() -> shadowOf(main).getNextStartedActivity())).setup();

        // 777 is no dish: the padded number is told.
        order.newIntent(tagHolding(777));
        waitFor(() -> "未找到菜品(0777)".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, TakeDishManager.getTakeDishInfoList(billNo).size());

        // 901 is 米饭 (0901).
        order.newIntent(tagHolding(901));
        waitFor(() -> TakeDishManager.getTakeDishInfoList(billNo).size() == 1);
        assertEquals("0901", TakeDishManager.getTakeDishInfoList(billNo).get(0).getDishNO());
        assertEquals("米饭", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** The intent of a tag discovered with the dish number in its block 1. */
    private static Intent tagHolding(int dishNo) throws Exception {
        DishTag.block1 = new byte[]{(byte) dishNo, (byte) (dishNo >> 8), 0, 0};
        Bundle nfcV = new Bundle();
        nfcV.putByte("respflags", (byte) 0);
        nfcV.putByte("dsfid", (byte) 0);
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4, 5, 6, 7, 8},
                        new int[]{TagTechnology.class.getField("NFC_V").getInt(null), TagTechnology.class.getField("NDEF_FORMATABLE").getInt(null)},
                        new Bundle[]{nfcV, new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        return intent;
    }
}
