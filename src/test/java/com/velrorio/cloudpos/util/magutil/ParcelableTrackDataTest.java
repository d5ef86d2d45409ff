package com.velrorio.cloudpos.util.magutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParcelableTrackDataTest {

    @Test
    public void cardNumberMaskAndExpiryFromTrack2() {
        ParcelableTrackData track = new ParcelableTrackData();
        track.setSecondTrackData(";6222021234567890123=24121010000000000?".getBytes());

        assertEquals("6222021234567890123", track.getCardNo());
        assertEquals("622202*********0123", track.getMaskedCardNo());
        // Read through the hex form of the track: the 4 digits after '=' and the 3 after those.
        assertEquals("2412", track.getExpireDate());
        assertEquals("101", track.getServiceCode());
    }
}
