/*
 * Stand-in for the Syvivia audio-jack card swiper (the device): it reads a card's magnetic tracks
 * and sends the reader's swipe message, as it would over the headset jack, to the demodulator
 * stand-in (AudioReader.swipeCard). The message is the swiper's TLV version 3 swipe data (C101) as
 * hex text: the swipe status with one decode status per track (00 read, 01 read error, 02 blank),
 * the masked tracks, and the secure data with the key serial number (one more transaction per
 * swipe), the device serial and the tracks. It holds no keys, so the tracks are sent unencrypted.
 */
package com.syvivia.mobile.android.scra;

import java.nio.charset.StandardCharsets;

public final class AudioJackSwiper {

    private static final String SERIAL = "B12A3C4";
    private static int sTransactions;

    private AudioJackSwiper() {
    }

    /**
     * Swipes a card with these tracks, e.g. "%B4111111111111111^DOE/JOHN^2512101?" and
     * ";4111111111111111=2512101?"; a damaged track has no end sentinel.
     */
    public static void swipe(String track1, String track2) {
        String ksn = String.format("FFFF987654321%07X", ++sTransactions);
        String status = tlv("8262", status(track1) + status(track2) + "02");
        String masked = tlv("8221", ascii(mask(track1, '^'))) + tlv("8222", ascii(mask(track2, '=')));
        String secure = tlv("8301", ksn) + tlv("8102", ascii(SERIAL)) + tlv("830A", ascii(track1)) + tlv("830B", ascii(track2));
        AudioReader.swipeCard(tlv("C101", tlv("8109", "03") + tlv("C201", status) + tlv("C202", masked) + tlv("C203", secure)));
    }

    private static String status(String track) {
        return track.isEmpty() ? "02" : track.endsWith("?") ? "00" : "01";
    }

    /** Keeps the first six and the last four digits of the card number, the others become 0. */
    private static String mask(String track, char separator) {
        int start = track.startsWith("%") ? 2 : 1;
        int end = track.indexOf(separator);
        StringBuilder masked = new StringBuilder(track);
        for (int i = start + 6; i < end - 4; i++) {
            masked.setCharAt(i, '0');
        }
        return masked.toString();
    }

    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Tag, BER length and value, all hex. */
    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String ber = length < 0x80 ? String.format("%02X", length)
                : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
        return tag + ber + value;
    }
}
