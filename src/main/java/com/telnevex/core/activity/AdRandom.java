/*
 * Chooses an ad network name at random from a weighted config string. setAdConfig parses the
 * string into the ads set, expressing each weight as repeated entries. nextAd then draws one entry
 * uniformly and falls back to def_ad on failure.
 */
package com.telnevex.core.activity;

import com.telnevex.core.utils.StringUtil;

import java.util.HashSet;
import java.util.Random;

public class AdRandom {

    private HashSet<Ad> ads = new HashSet<Ad>();
    private Random rd = new Random();

    private static String def_ad = "admob";

    public AdRandom(String adconfig) {

        setAdConfig(adconfig);
    }

    public void setAdConfig(String adconfig) {

        ads.clear();

        // A config containing % is a weighted list; without it the whole trimmed string is one
        // network; an empty or null config falls back to def_ad.
        if (StringUtil.isNotEmpty(adconfig) && adconfig.contains("%")) {
            initForMuti(adconfig);
        } else if (StringUtil.isNotEmpty(adconfig)) {
            Ad ad = new Ad();
            ad.name = adconfig.trim();
            ad.bl = 1;

            ads.add(ad);
        } else {

            Ad ad = new Ad();
            ad.name = def_ad;
            ad.bl = 1;

            ads.add(ad);
        }
    }

    private void initForMuti(String adconfig) {
        String[] s = adconfig.split("%");

        for (String i : s) {
            if (StringUtil.isNotEmpty(i)) {
                i = i.trim();

                Ad ad = new Ad();

                // Lowercase letters followed by digits split into a name and a weight, e.g.
                // click10 gives name click and weight 10; anything else keeps weight 1.
                if (i.matches("[a-z]+[0-9]+")) {
                    ad.name = i.replaceAll("([a-z]+)[0-9]+", "$1");
                    ad.bl = Integer.parseInt(i.replaceAll("[a-z]+([0-9]+)", "$1"));

                } else {
                    ad.name = i;
                    ad.bl = 1;
                }

                // Ad has no equals or hashCode, so each copy is a separate set element:
                // click10%close90 yields 100 entries, and click is picked with probability 10/100.
                for (int idx = 0; idx < ad.bl; idx++) {
                    ads.add(ad.copy());
                }
            }
        }
    }

    public String nextAd() {

        try {
            // An empty set, as from a config of only %, makes nextInt throw, and the catch returns
            // def_ad.
            int pickedIndex = rd.nextInt(ads.size());

            int idx = 0;

            Ad ad = null;

            for (Ad candidate : ads) {
                if (idx == pickedIndex) ad = candidate;
                idx++;
            }

            if (ad == null) ad = ads.iterator().next();

            return ad.name;
        } catch (Exception e) {
            return def_ad;
        }
    }

    public static void main(String[] args) {

        new AdRandom("click10%close90");

        for (int i = 0; i < 50; i++) {
        }

    }

    private static class Ad implements Cloneable {
        String name = def_ad;
        int bl = 1;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public Ad copy() {
            try {
                return (Ad) clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
}
