package com.sytavex.datwrq.Utils;

import java.util.Random;

/**
 * File names for downloads. PhotoInPostActivity passes the same date on every download, so a
 * random number keeps the names apart.
 */
public class Ramdom {
    private Random random = new Random();

    public Ramdom() {
    }

    /**
     * Runs of characters other than letters, digits and '-' (the space and the ':' of the time,
     * which external storage rejects) become '_'. "2024-03-75 14:05:09" gives, for example,
     * "2024-03-75_14_05_09_184467321".
     */
    public String newRandomDate(String date) {
        return date.replaceAll("[^\\p{L}\\p{N}-]+", "_") + "_" + random.nextInt(Integer.MAX_VALUE);
    }
}
