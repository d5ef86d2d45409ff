/*
 * Plays a spoken payment-success announcement in the background. startService packs the amount
 * text and a payment identifier into an Intent. The IntentService later reads them back in
 * onHandleIntent, turns the amount into sound text and passes both to the playback utility.
 * Intents whose "form" extra is not "text" do nothing.
 */
package com.telnevex.core.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.telnevex.core.utils.CreatePlaySoundTextUtil;
import com.telnevex.core.utils.PayBillSoundPlayUtil;

public class PlaySoundService extends IntentService {
    public final static String MP3 = "mp3";
    public final static String TEXT = "text";

    public PlaySoundService() {
        super("PlaySoundService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int target = intent.getIntExtra("target", 0);
        String form = intent.getStringExtra("form");
        String paymentBH = intent.getStringExtra("paymentBH");

        // The constant comes first in equals, so a missing "form" extra (null) just skips playback
        // instead of throwing.
        if (TEXT.equals(form)){
            String amountString = intent.getStringExtra("content");
            playPaySucceed(paymentBH,amountString);
        }
    }


    private void playPaySucceed(String paymentBH, String amountStr) {

        String packagingSoundText = CreatePlaySoundTextUtil.toSoundPlayText(amountStr);
        PayBillSoundPlayUtil.playPaidSound(paymentBH, packagingSoundText);
    }

    /**
     * The keys written here must match the ones read in onHandleIntent, and "text" equals TEXT, so
     * these intents always reach playPaySucceed.
     */
    public static void startService(Context context, String content,String paymentBH) {
        Intent intent = new Intent(context,PlaySoundService.class);
        intent.putExtra("target",1);
        intent.putExtra("form","text");
        intent.putExtra("content",content);
        intent.putExtra("paymentBH",paymentBH);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
