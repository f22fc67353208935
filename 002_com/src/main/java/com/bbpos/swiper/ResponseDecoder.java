/*
 * Checks and decodes binary responses into one-byte status codes and named string fields.
 * decodeResponse matches the first byte against the FormatId codes and works out the expected
 * total length; for code 0x0C this length comes from the pattern byte at index 1. It then compares
 * the last byte with a table-driven CRC of the bytes before it, and returns either a copy cut to
 * that length or one status byte from 0xFB to 0xFF. toDecodeResult maps such a status byte to a
 * SwiperController.DecodeResult. parseFields reads fields at fixed offsets picked by format and
 * pattern into a caller's map, and removeNullEntries strips the null values left by out-of-range
 * reads.
 */
package com.bbpos.swiper;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ResponseDecoder {

    /**
     * Static, so it is shared by every caller; every logDebug call checks it, and while it stays
     * false nothing is written to the log.
     */
    private static boolean debugEnabled = false;

    /**
     * Returned for a null input; its length is zero, so toDecodeResult maps it to
     * DECODE_UNKNOWN_ERROR and parseFields leaves the map untouched.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    // checks the format id, expected length and CRC of a response; returns it cut to its expected length,
    // or a single status byte when it cannot be accepted
    static byte[] decodeResponse(byte[] result) {
        if (result == null) {
            return EMPTY_BYTES;
        }

        logDebug("-------------------------------------------------------");
        logDebug("output: " + toHexString(result));
        logDebug("output length: " + result.length);

        // Set only when a format's code and length both fit but the stored CRC byte differs; at
        // the end it selects status 0xFE over 0xFD.
        boolean bLenNotMatched = false;
        if (result.length > 0) {
            for (ResponseDecoder.FormatId format : ResponseDecoder.FormatId.values()) {
                // getExpectedLength gives 0 for an unknown code and -1 for code 0x0C with a
                // missing or unlisted pattern, so the > 0 test rejects both before the size test.
                // A longer array still passes: with first byte 0x07 and 87 bytes, 87 >= 85, so the
                // CRC covers bytes 0..83 and is compared with byte 84. The two extra bytes are
                // dropped.
                if ((result[0] & 0xFF) == format.getFormatId() // check format id
                        && getExpectedLength(result) > 0 // check length
                        && result.length >= getExpectedLength(result)) { // check actual length

                    // check CRC
                    if (getExpectedLength(result) > 0 // check length
                            && result.length >= getExpectedLength(result)
                            && Crc8Table.computeCrc(result, getExpectedLength(result) - 1) == result[getExpectedLength(result) - 1]) {
                        logDebug("SUCC");
                        logDebug("-------------------------------------------------------");
                        // The copy holds exactly the expected length, and its last element is the
                        // CRC byte, so field offsets in the getters count from the same index 0.
                        byte[] newResult = new byte[getExpectedLength(result)];
                        System.arraycopy(result, 0, newResult, 0, newResult.length);
                        return newResult;
                    } else {
                        bLenNotMatched = true;
                    }
                }
            }

            // Reached when no format matched or the CRC failed. 0xFB, 0xFC and 0xFF are not
            // FormatId codes, so a response that starts with one of them is returned as a one-byte
            // status of that same value.
            if (ResponseDecoder.isTapFail(result)) {
                logDebug("ucResult = TAP_FAIL");
                logDebug("-------------------------------------------------------");
                return toSingleByteArray(0xFB); // TAP FAIL
            } else if (ResponseDecoder.isCardNotSupported(result)) {
                logDebug("ucResult = CARD_NOT_SUPPORT");
                logDebug("-------------------------------------------------------");
                return toSingleByteArray(0xFC); // CARD NOT SUPPORT
            } else if (ResponseDecoder.isSwipeFail(result)) {
                logDebug("ucResult = SWIPE_FAIL");
                logDebug("-------------------------------------------------------");
                return toSingleByteArray(0xFF); // SWIPE FAIL
            }
        }

        // A CRC mismatch gives 0xFE. Any other rejection gives 0xFD, for example an empty array,
        // an unknown first byte or an array shorter than its format needs.
        if (bLenNotMatched) {
            logDebug("CRC Not Matched!");
            logDebug("-------------------------------------------------------");
            return toSingleByteArray(0xFE); // CRC Not Matched
        } else {
            logDebug("ucResult = COMM_ERROR");
            logDebug("-------------------------------------------------------");
            return toSingleByteArray(0xFD); // error
        }
    }

    /**
     * Writes one entry per field into decodeData and overwrites any earlier value under the same
     * key. It does no CRC or length check of its own and reads result[1] for code 0x0C, so it
     * relies on input that decodeResponse has already accepted. Getters that read past the end put
     * null values into the map.
     */
    static void parseFields(byte[] result, HashMap<String, String> decodeData) {
        if (result == null || result.length == 0) {
            return;
        }

        // Stored as an unsigned decimal, so a first byte of 0x1C becomes "28", not "-" or hex.
        decodeData.put("formatID", Integer.toString(result[0] & 0xFF));
        // For code 0x0C the keys depend on the pattern. Patterns 1 and 3 add masked PAN and
        // expiry, 5 adds expiry and cardholder name, and 4 and 6 add neither. Any other pattern
        // stores only formatID and tcardPattern.
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            decodeData.put("tcardPattern", Integer.toString(result[1] & 0xFF));
            if ((result[1] & 0xFF) == 1 || (result[1] & 0xFF) == 3) {
                decodeData.put("encTrack", getEncryptedTrack(result));
                decodeData.put("maskedPAN", getMaskedPan(result));
                decodeData.put("expiryDate", getExpiryDate(result));
                decodeData.put("tcardMembershipID", getTcardMembershipId(result));
                decodeData.put("partialTrack", getPartialTrack(result));
                decodeData.put("ksn", getKsn(result));
            } else if ((result[1] & 0xFF) == 4) {
                decodeData.put("encTrack", getEncryptedTrack(result));
                decodeData.put("tcardMembershipID", getTcardMembershipId(result));
                decodeData.put("partialTrack", getPartialTrack(result));
                decodeData.put("ksn", getKsn(result));
            } else if ((result[1] & 0xFF) == 5) {
                decodeData.put("encTrack", getEncryptedTrack(result));
                decodeData.put("expiryDate", getExpiryDate(result));
                decodeData.put("tcardMembershipID", getTcardMembershipId(result));
                decodeData.put("cardholderName", getCardholderName(result));
                decodeData.put("partialTrack", getPartialTrack(result));
                decodeData.put("ksn", getKsn(result));
            } else if ((result[1] & 0xFF) == 6) {
                decodeData.put("encTrack", getEncryptedTrack(result));
                decodeData.put("tcardMembershipID", getTcardMembershipId(result));
                decodeData.put("partialTrack", getPartialTrack(result));
                decodeData.put("ksn", getKsn(result));
            }
        } else { // other formatIDs
            if ((result[0] & 0xFF) == FormatId.FORMAT_ID_28.getFormatId()) {
                // Sixteen bytes from offset 108 end at 123, just before the CRC byte at 124 of
                // this 125-byte format.
                decodeData.put("cMAC", ((result[0] & 0xFF) == FormatId.FORMAT_ID_28.getFormatId()) ? ResponseDecoder.getHexString(result, 108, 16) : "");
            } else if ((result[0] & 0xFF) == FormatId.FORMAT_ID_29.getFormatId()) {
                // Bytes 108 and 109 sit just before the CRC byte at 110 of this 111-byte format.
                // Each falls back to "0" if the array is too short.
                decodeData.put("track1Status", Integer.toString(((result[0] & 0xFF) == FormatId.FORMAT_ID_29.getFormatId() && 108 + 1 <= result.length) ? result[108] & 0xFF : 0));
                decodeData.put("track2Status", Integer.toString(((result[0] & 0xFF) == FormatId.FORMAT_ID_29.getFormatId() && 108 + 2 <= result.length) ? result[109] & 0xFF : 0));
            }

            // These run for every first byte except 0x0C. Each getter returns "" for a code it
            // does not handle, so a set-FID reply gets every key with an empty value, while a KSN
            // reply still gets a filled ksn.
            decodeData.put("ksn", getKsn(result));
            decodeData.put("encTrack", getEncryptedTrack(result));
            decodeData.put("maskedPAN", getMaskedPan(result));
            decodeData.put("expiryDate", getExpiryDate(result));
            decodeData.put("cardholderName", getCardholderName(result));
            decodeData.put("partialTrack", getPartialTrack(result));
        }
    }

    static boolean isKnownFormat(byte[] result) {
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Keys are collected first and removed in a second pass because removing from a HashMap while
     * iterating its entrySet throws ConcurrentModificationException.
     */
    static void removeNullEntries(HashMap<String, String> decodeData) {
        Set<String> keysForDeletion = new HashSet<String>();
        for (Map.Entry<String, String> entry : decodeData.entrySet()) {
            if (entry.getValue() == null) {
                keysForDeletion.add(entry.getKey());
            }
        }

        for (Object entry : keysForDeletion.toArray()) {
            decodeData.remove(entry);
        }
    }

    /**
     * The int is narrowed to a byte, so 0xFF is stored as -1; readers compare with & 0xFF to get
     * 255 back.
     */
    private static byte[] toSingleByteArray(int data) {
        byte[] dataArray = new byte[1];
        dataArray[0] = (byte) data;
        return dataArray;
    }

    /**
     * Returns the total response length, counting the trailing CRC byte. For code 0x0C: pattern 1
     * or 3 gives 85, 4 gives 91, 5 gives 82 and 6 gives 84. Fewer than 2 bytes or any other
     * pattern gives -1. Other codes use FormatId.lengthOf, which yields 0 when unknown.
     */
    private static int getExpectedLength(byte[] result) {
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if (result.length < 2) {
                return -1;
            }
            if ((result[1] & 0xFF) == 1 || (result[1] & 0xFF) == 3) {
                return 85;
            } else if ((result[1] & 0xFF) == 4) {
                return 91;
            } else if ((result[1] & 0xFF) == 5) {
                return 82;
            } else if ((result[1] & 0xFF) == 6) {
                return 84;
            } else {
                return -1;
            }
        }
        return ResponseDecoder.FormatId.lengthOf(result[0] & 0xFF);
    }

    static boolean isKsnResponse(byte[] result) {
        // True for codes 0xF1 and 0xF2. It reads result[0], so the array must not be empty.
        return (((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getFormatId()));
    }

    static boolean isTapFail(byte[] result) {
        // Looks only at the first byte, so it gives the same answer for a raw response and for the
        // one-byte status that decodeResponse returns for it.
        if ((result[0] & 0xFF) == 0xFB) {
            return true;
        }
        return false;
    }

    static boolean isCardNotSupported(byte[] result) {
        if ((result[0] & 0xFF) == 0xFC) {
            return true;
        }
        return false;
    }

    static boolean isSwipeFail(byte[] result) {
        if ((result[0] & 0xFF) == 0xFF) {
            return true;
        }
        return false;
    }

    /**
     * Meant for decodeResponse's one-byte status arrays. Any other first byte, including an
     * accepted FormatId code such as 0x07, falls through to DECODE_UNKNOWN_ERROR, as do null and
     * empty input.
     */
    static SwiperController.DecodeResult toDecodeResult(byte[] result) {
        if (result != null && result.length != 0) {
            if (isTapFail(result)) {
                return SwiperController.DecodeResult.DECODE_TAP_FAIL;
            } else if (isCardNotSupported(result)) {
                return SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
            } else if (isSwipeFail(result)) {
                return SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
            } else if ((result[0] & 0xFF) == 0xFE) // CRC_ERROR
            {
                return SwiperController.DecodeResult.DECODE_CRC_ERROR;
            } else if ((result[0] & 0xFF) == 0xFD) // error
            {
                return SwiperController.DecodeResult.DECODE_COMM_ERROR;
            } else {
                return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
            }
        } else {
            return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Hex of every byte after the first, the CRC byte included; a one-byte array gives offset 1
     * and length 0, which passes the bounds check and yields "".
     */
    static String getPayloadHex(byte[] result) {
        if (result == null || result.length == 0) {
            return "";
        }

        return getHexString(result, 1, result.length - 1);
    }

    static String getFidValue(byte[] result) {
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_SET_FID.getFormatId()) {
            if (2 <= result.length) {
                // The byte is signed here, so 0x80 gives "-128", unlike the unsigned formatID in
                // parseFields.
                return Integer.toString(result[1]);
            } else {
                return "";
            }
        }

        return "";
    }

    static String[] getFirmwareVersion(byte[] result) {
        // Code 0xF1 carries no version bytes, so a fixed three-part version is returned. Code 0xF2
        // reads bytes 11 to 13, which lie between the KSN at 1..10 and the CRC at 14 of its 15
        // bytes.
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN.getFormatId()) {
            return new String[]{"3", "7", "0"};
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getFormatId()) {
            if (11 + 3 <= result.length) {
                String h = Integer.toString(result[11]);
                String i = Integer.toString(result[12]);
                String j = Integer.toString(result[13]);
                return new String[]{h, i, j};
            } else {
                return new String[]{};
            }
        } else {
            return new String[]{};
        }
    }

    /**
     * Renders 10 bytes as 20 upper-case hex characters from an offset chosen by format, and for
     * code 0x0C by pattern. It returns "" for other codes or when the 10 bytes do not fit.
     */
    static String getKsn(byte[] result) {
        int starting;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_10.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_21.getFormatId()) {
            // For codes 0x0A and 0x15 the KSN occupies bytes 35..44, ending right where
            // getEncryptedTrack starts at 45.
            starting = 3 + 32;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_7.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_11.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_18.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_22.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_28.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_29.getFormatId()) {
            // For these six codes the KSN occupies bytes 34..43. getEncryptedTrack starts at 44,
            // or at 45 for code 0x0B, whose byte 44 holds the track length.
            starting = 5 + 29; // 34 = 5 + 29
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1) { // pattern 1
                // For each pattern the KSN offset plus 10 equals the encrypted-track offset in
                // getEncryptedTrack: 26→36, 18→28, 64→74, 39→49, 57→67.
                starting = 23 + 3;
            } else if ((result[1] & 0xFF) == 3) { // pattern 3
                starting = 15 + 3;
            } else if ((result[1] & 0xFF) == 4) { // pattern 4
                starting = 61 + 3;
            } else if ((result[1] & 0xFF) == 5) { // pattern 5
                starting = 36 + 3;
            } else if ((result[1] & 0xFF) == 6) { // pattern 6
                starting = 54 + 3;
            } else {
                return "";
            }
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getFormatId()) {
            // In KSN replies the 10 bytes follow the code directly. For 0xF1 (12 bytes) they end
            // before the CRC byte at 11.
            starting = 1;
        } else {
            return "";
        }

        if (starting + 10 > result.length) {
            return "";
        }

        String res = new String();
        for (int i = 0; i < 10; i++) {
            // Each nibble maps to a character: 0–9 add 0x30 to give '0'–'9', and 10–15 add 0x37 to
            // give 'A'–'F'. For example 0x9C becomes "9C", upper case, unlike the lower-case
            // output of toHexString.
            char tmp = (char) ((result[starting + i] & 0xF0) >> 4);
            if (tmp < 10) {
                res += (char) (tmp + 0x30);
            } else {
                res += (char) (tmp + 0x37);
            }
            tmp = (char) (result[starting + i] & 0x0F);
            if (tmp < 10) {
                res += (char) (tmp + 0x30);
            } else {
                res += (char) (tmp + 0x37);
            }
        }
        return res;
    }

    private static String getPartialTrack(byte[] result) {
        String tmp;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_10.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_21.getFormatId()) {
            // Codes 0x0A and 0x15 take 26 raw bytes as characters from offset 9; the other six
            // codes take them from offset 8.
            tmp = getAsciiString(result, 9, 26);
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_7.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_11.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_18.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_22.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_28.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_29.getFormatId()) {
            tmp = getAsciiString(result, 8, 26);
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1) { // pattern 1
                // Pattern results start with the pattern number in decimal, here "1". Then come
                // one character at offset 8, the expiry digits from getExpiryDate, and 17
                // characters from offset 9. A null piece from an out-of-range read is concatenated
                // as the text "null".
                return (result[1] & 0xFF) + getAsciiString(result, 3 + 5, 1) + getExpiryDate(result) + getAsciiString(result, 3 + 6, 17);
            } else if ((result[1] & 0xFF) == 3) { // pattern 3
                return (result[1] & 0xFF) + getAsciiString(result, 3 + 5, 1) + getExpiryDate(result) + getAsciiString(result, 3 + 6, 9);
            } else if ((result[1] & 0xFF) == 4) { // pattern 4
                return (result[1] & 0xFF) + getAsciiString(result, 3 + 1, 60);
            } else if ((result[1] & 0xFF) == 5) { // pattern 5
                return (result[1] & 0xFF) + getAsciiString(result, 3 + 4, 20) + getExpiryDate(result) + getAsciiString(result, 3 + 24, 12);
            } else if ((result[1] & 0xFF) == 6) { // pattern 6
                // Pattern 6 takes 53 characters from offset 4 and cuts them at the first 0x7F
                // character, if there is one.
                tmp = getAsciiString(result, 1 + 3, 53);
                int n = tmp.indexOf((char) 0x7F);
                if (n == -1) {
                    return (result[1] & 0xFF) + tmp;
                } else {
                    return (result[1] & 0xFF) + tmp.substring(0, n);
                }
            } else {
                tmp = "";
            }
        } else {
            return "";
        }

        // Here tmp is either a 26-character read or the "" of an unlisted 0x0C pattern. The read
        // is returned unchanged; "" is formatted with width 26 - 0 = 26 and becomes 26 spaces.
        if (tmp.length() == 26) {
            return tmp;
        }

        return String.format("%1$-" + (26 - tmp.length()) + "s", tmp); // padding
    }

    /**
     * Pattern 5 of code 0x0C stores the name as 20 raw characters at offset 7; other patterns give
     * "". Other codes take the partial track up to, but not including, its first '^', or the whole
     * track if there is none.
     */
    private static String getCardholderName(byte[] result) {
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 5) {
                return getAsciiString(result, 3 + 4, 20);
            } else {
                return "";
            }
        } else {
            String ret = getPartialTrack(result);
            int n = ret.indexOf("^");
            if (n != -1) {
                ret = ret.substring(0, n);
            }
            return ret;
        }

    }

    /**
     * Builds a string of leading digits, then 'X' characters, then four trailing digits. The
     * digits come from packed nibbles at offsets picked by format. The total length is taken from
     * byte 1 for non-0x0C codes and fixed at 16 for 0x0C patterns 1 and 3.
     */
    private static String getMaskedPan(byte[] result) {
        int starting;
        int endingStart;
        int endingLen;
        int maskedLen;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_10.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_21.getFormatId()) {
            starting = 2;
            // Read as a signed byte, so values above 127 become negative and make maskCount
            // negative, in which case no 'X' is added.
            maskedLen = result[1];
            endingStart = 5;
            endingLen = 3;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_7.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_11.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_18.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_22.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_28.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_29.getFormatId()) {
            starting = 2;
            maskedLen = result[1];
            endingStart = 4;
            endingLen = 2;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1 || (result[1] & 0xFF) == 3) { // pattern 1 or pattern 3
                starting = 0;
                maskedLen = 16;
                endingStart = 2;
                endingLen = 0;
            } else {
                return "";
            }
        } else {
            return "";
        }

        // Guards the leading-digit range and the two trailing bytes; with endingLen 0 the first
        // test reduces to 0 > length.
        if (starting + endingLen > result.length || endingStart + 2 > result.length) {
            return "";
        }

        String res = new String();
        int radix = starting;
        // Four trailing digits and two digits per leading byte are subtracted from the total. With
        // code 0x0A and byte 1 = 16: 16 - 6 - 4 = 6, giving 6 digits, 6 X's and 4 digits. With
        // code 0x07 and 16: 16 - 4 - 4 = 8. For 0x0C: 16 - 0 - 4 = 12 X's and 4 digits.
        int maskCount = maskedLen - (endingLen << 1) - 4;
        for (int i = 0; i < endingLen; ++i) {
            char tmp = (char) ((result[radix + i] & 0xF0) >> 4);
            // Only 0x30 is added, so nibbles 0–9 give decimal digits, while a nibble of 10 or
            // above gives a non-digit such as ':' for 10.
            res += (char) (tmp + 0x30);
            tmp = (char) (result[radix + i] & 0x0F);
            res += (char) (tmp + 0x30);
        }
        for (int i = 0; i < maskCount; ++i) {
            res += (char) ('X');
        }
        radix = endingStart;
        for (int i = 0; i < 2; ++i) {
            char tmp = (char) ((result[radix + i] & 0xF0) >> 4);
            res += (char) (tmp + 0x30);
            tmp = (char) (result[radix + i] & 0x0F);
            res += (char) (tmp + 0x30);
        }
        return res;
    }

    /**
     * Renders endingLen packed bytes as two digit characters each: 4 digits from offset 7 for
     * codes 0x0A and 0x15, from 6 for the other six, from 4 for 0x0C patterns 1 and 3, and 6
     * digits from offset 2 for pattern 5.
     */
    private static String getExpiryDate(byte[] result) {
        int starting;
        int endingLen = 2;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_10.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_21.getFormatId()) {
            starting = 7;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_7.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_11.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_18.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_22.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_28.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_29.getFormatId()) {
            starting = 6;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1 || (result[1] & 0xFF) == 3) { // pattern 1 or pattern 3
                starting = 4;
            } else if ((result[1] & 0xFF) == 5) { // pattern 5
                starting = 2;
                endingLen = 3;
            } else {
                return "";
            }
        } else {
            return "";
        }

        String res = new String();
        for (int i = 0; i < endingLen; ++i) {
            char tmp = (char) ((result[starting + i] & 0xF0) >> 4);
            res += (char) (tmp + 0x30);
            tmp = (char) (result[starting + i] & 0x0F);
            res += (char) (tmp + 0x30);
        }
        return res;
    }

    /**
     * Returns lower-case hex of the encrypted block, whose offset and length depend on format and
     * pattern; an out-of-range block yields null from getHexString.
     */
    private static String getEncryptedTrack(byte[] result) {
        int starting;
        int endingLen;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_7.getFormatId()) {
            starting = 5 + 29 + 10; // 44 = 5 + 29 + 10
            // Bytes 44..83 end just before the CRC byte at 84 of this 85-byte format; codes 0x0A,
            // 0x15, 0x12 and 0x16 likewise end one byte before their CRC.
            endingLen = 32 + 8;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_10.getFormatId()) {
            starting = 45;
            endingLen = 32 + 8;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_11.getFormatId()) {
            starting = 5 + 29 + 10 + 1; // 45 = 5 + 29 + 10 + 1
            // The length at byte 44 is rounded up to a multiple of 8: 50 gives (7 + 50) / 8 * 8 =
            // 56, 48 stays 48, and 0 gives 0.
            endingLen = (7 + (result[44] & 0xFF)) / 8 * 8; // round up to the nearest 8
            logDebug("TrackLen: " + (result[44] & 0xFF));
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_21.getFormatId()) {
            starting = 45;
            endingLen = 18 + 6;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_18.getFormatId()) {
            starting = 5 + 29 + 10; // 44 = 5 + 29 + 10
            endingLen = 18 + 6;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_22.getFormatId() || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_28.getFormatId()
                || (result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_29.getFormatId()) {
            starting = 5 + 29 + 10; // 44 = 5 + 29 + 10
            endingLen = 58 + 6;
        } else if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1) { // pattern 1
                // The code 0x0C blocks also end right before the CRC byte: 36+48=84 of 85,
                // 28+56=84 of 85, 74+16=90 of 91, 49+32=81 of 82, and 67+16=83 of 84.
                starting = 3 + 23 + 10; // 36 = 3 + 23 + 10
                endingLen = 23 + 23 + 2;
            } else if ((result[1] & 0xFF) == 3) { // pattern 3
                starting = 3 + 15 + 10; // 28 = 3 + 15 + 10
                endingLen = 56;
            } else if ((result[1] & 0xFF) == 4) { // pattern 4
                starting = 3 + 61 + 10; // 74 = 3 + 61 + 10
                endingLen = 16;
            } else if ((result[1] & 0xFF) == 5) { // pattern 5
                starting = 3 + 36 + 10; // 49 = 3 + 36 + 10
                endingLen = 13 + 11 + 2 + 6;
            } else if ((result[1] & 0xFF) == 6) { // pattern 6
                starting = 3 + 54 + 10; // 67 = 3 + 54 + 10
                endingLen = 16;
            } else {
                return "";
            }
        } else {
            return "";
        }

        return getHexString(result, starting, endingLen);
    }

    /**
     * Returns twelve 'X' characters followed by lower-case hex of two bytes at a pattern-dependent
     * offset, 16 characters in all. Only code 0x0C patterns 1, 3, 4, 5 and 6 are handled; anything
     * else gives "".
     */
    private static String getTcardMembershipId(byte[] result) {
        int starting;
        if ((result[0] & 0xFF) == ResponseDecoder.FormatId.FORMAT_ID_12.getFormatId()) {
            if ((result[1] & 0xFF) == 1 || (result[1] & 0xFF) == 3) { // pattern 1 or pattern 3
                starting = 6;
            } else if ((result[1] & 0xFF) == 4) { // pattern 4
                starting = 2;
            } else if ((result[1] & 0xFF) == 5) { // pattern 5
                starting = 5;
            } else if ((result[1] & 0xFF) == 6) { // pattern 6
                starting = 2;
            } else {
                return "";
            }
        } else {
            return "";
        }

        String res = new String();
        for (int i = 0; i < 12; i++) {
            res += (char) ('X');
        }
        res += getHexString(result, starting, 1 + 1);
        return res;
    }

    private static String getAsciiString(byte[] result, int starting, int len) {
        // Returns null rather than a partial string when the range runs past the end;
        // removeNullEntries drops such values from the map.
        if (starting + len > result.length) {
            logDebug("getAsciiStringResults out of bound!");
            return null;
        }
        String res = new String();
        for (int i = 0; i < len; ++i) {
            res += (char) (result[starting + i]);
        }
        return res;
    }

    private static String getHexString(byte[] array, int offset, int length) {
        // Negative offsets and lengths are rejected along with overruns. The result is null, not
        // "", which callers in parseFields store as a null map value.
        if (offset < 0 || length < 0 || offset + length > array.length) {
            logDebug("getHexStringResults out of bound!");
            return null;
        }

        byte[] actualResult = new byte[length];
        for (int i = offset; i < offset + length; i++) {
            actualResult[i - offset] = array[i];
        }

        return toHexString(actualResult);
    }

    // lower-case hex, two digits per byte
    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Adding 256 forces three hex digits, and substring(1) drops the leading 1 so the
            // leading zero stays: 0x0A gives 266, which is "10a", which becomes "0a".
            builder.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
        }
        return builder.toString();
    }

    /**
     * Messages carry a fixed tag and a "[Decoder]" prefix, and are written only when debugEnabled
     * is true.
     */
    private static void logDebug(String message) {
        if (debugEnabled) {
            Log.d("com.bbpos.swiper.SwiperAPI", "[Decoder] " + message);
        }
    }


    /**
     * Each constant pairs a first-byte code with the total response length, including the trailing
     * CRC byte.
     */
    enum FormatId {
        FORMAT_ID_KSN(0xF1, 12),
        FORMAT_ID_KSN_WITH_FIRM_VER(0xF2, 15),
        FORMAT_ID_SET_FID(0x01, 3),
        FORMAT_ID_7(0x07, 85),
        FORMAT_ID_10(0x0A, 86),
        FORMAT_ID_11(0x0B, 126),
        /**
         * getExpectedLength picks this format's length from its pattern byte and does not use this
         * 91.
         */
        FORMAT_ID_12(0x0C, 91),
        FORMAT_ID_18(0x12, 69),
        FORMAT_ID_21(0x15, 70),
        FORMAT_ID_22(0x16, 109),
        FORMAT_ID_28(0x1C, 125),
        FORMAT_ID_29(0x1D, 111);

        private final int formatId;
        private final int length;

        FormatId(int formatId, int length) {
            this.formatId = formatId;
            this.length = length;
        }

        /**
         * Returns the Format ID code.
         *
         * @return the Format ID code
         */
        final int getFormatId() {
            return this.formatId;
        }

        /**
         * Returns the output data time of this format, counted at 2000 bits per second.
         *
         * @return the output data time in second
         */
        final double getOutputTimeSeconds() {
            // With a length of 85: (17 + 85 + 1) * 8 = 824 bits, and 824 / 2000 = 0.412 seconds.
            int bits = (17 + length + 1) << 3;
            double seconds = bits / 2000.0;
            logDebug("output data time: " + (seconds * 1000.0) + " ms");
            return seconds;
        }

        /**
         * Linear search over all constants; the 0 returned for an unknown code is what
         * decodeResponse's > 0 test rejects.
         */
        static int lengthOf(int formatId) {
            for (FormatId f : FormatId.values()) {
                if (f.formatId == formatId) {
                    return f.length;
                }
            }
            return 0;
        }
    }

    /**
     * Holds a lookup table used to compute the one-byte checksum that decodeResponse compares with
     * a response's last byte.
     */
    private static final class Crc8Table {

        /**
         * length is the number of leading bytes covered. decodeResponse passes the expected length
         * minus one, so the last byte itself is left out.
         */
        public static byte computeCrc(byte[] data, int length) {
            byte crc = 0;
            for (int i = 0; i < length; i++) {
                // XOR of two signed bytes can be negative, so & 0xFF turns it into a table index
                // from 0 to 255 before the lookup.
                crc = CRC_TABLE[(crc ^ data[i]) & 0xFF];
            }
            return crc;
        }

        /**
         * Indexed by the unsigned value computed in computeCrc; each entry is the next checksum
         * state.
         */
        private static final byte[] CRC_TABLE = new byte[]{
                (byte) 0, (byte) 7, (byte) 14, (byte) 9, (byte) 28, (byte) 27, (byte) 18, (byte) 21, (byte) 56, (byte) 63, (byte) 54, (byte) 49, (byte) 36, (byte) 35, (byte) 42, (byte) 45, (byte) 112, (byte) 119, (byte) 126,
                (byte) 121, (byte) 108, (byte) 107, (byte) 98, (byte) 101, (byte) 72, (byte) 79, (byte) 70, (byte) 65, (byte) 84, (byte) 83, (byte) 90, (byte) 93, (byte) 224, (byte) 231, (byte) 238, (byte) 233, (byte) 252,
                (byte) 251, (byte) 242, (byte) 245, (byte) 216, (byte) 223, (byte) 214, (byte) 209, (byte) 196, (byte) 195, (byte) 202, (byte) 205, (byte) 144, (byte) 151, (byte) 158, (byte) 153, (byte) 140, (byte) 139,
                (byte) 130, (byte) 133, (byte) 168, (byte) 175, (byte) 166, (byte) 161, (byte) 180, (byte) 179, (byte) 186, (byte) 189, (byte) 199, (byte) 192, (byte) 201, (byte) 206, (byte) 219, (byte) 220, (byte) 213,
                (byte) 210, (byte) 255, (byte) 248, (byte) 241, (byte) 246, (byte) 227, (byte) 228, (byte) 237, (byte) 234, (byte) 183, (byte) 176, (byte) 185, (byte) 190, (byte) 171, (byte) 172, (byte) 165, (byte) 162,
                (byte) 143, (byte) 136, (byte) 129, (byte) 134, (byte) 147, (byte) 148, (byte) 157, (byte) 154, (byte) 39, (byte) 32, (byte) 41, (byte) 46, (byte) 59, (byte) 60, (byte) 53, (byte) 50, (byte) 31, (byte) 24,
                (byte) 17, (byte) 22, (byte) 3, (byte) 4, (byte) 13, (byte) 10, (byte) 87, (byte) 80, (byte) 89, (byte) 94, (byte) 75, (byte) 76, (byte) 69, (byte) 66, (byte) 111, (byte) 104, (byte) 97, (byte) 102, (byte) 115,
                (byte) 116, (byte) 125, (byte) 122, (byte) 137, (byte) 142, (byte) 135, (byte) 128, (byte) 149, (byte) 146, (byte) 155, (byte) 156, (byte) 177, (byte) 182, (byte) 191, (byte) 184, (byte) 173, (byte) 170,
                (byte) 163, (byte) 164, (byte) 249, (byte) 254, (byte) 247, (byte) 240, (byte) 229, (byte) 226, (byte) 235, (byte) 236, (byte) 193, (byte) 198, (byte) 207, (byte) 200, (byte) 221, (byte) 218, (byte) 211,
                (byte) 212, (byte) 105, (byte) 110, (byte) 103, (byte) 96, (byte) 117, (byte) 114, (byte) 123, (byte) 124, (byte) 81, (byte) 86, (byte) 95, (byte) 88, (byte) 77, (byte) 74, (byte) 67, (byte) 68, (byte) 25,
                (byte) 30, (byte) 23, (byte) 16, (byte) 5, (byte) 2, (byte) 11, (byte) 12, (byte) 33, (byte) 38, (byte) 47, (byte) 40, (byte) 61, (byte) 58, (byte) 51, (byte) 52, (byte) 78, (byte) 73, (byte) 64, (byte) 71,
                (byte) 82, (byte) 85, (byte) 92, (byte) 91, (byte) 118, (byte) 113, (byte) 120, (byte) 127, (byte) 106, (byte) 109, (byte) 100, (byte) 99, (byte) 62, (byte) 57, (byte) 48, (byte) 55, (byte) 34, (byte) 37,
                (byte) 44, (byte) 43, (byte) 6, (byte) 1, (byte) 8, (byte) 15, (byte) 26, (byte) 29, (byte) 20, (byte) 19, (byte) 174, (byte) 169, (byte) 160, (byte) 167, (byte) 178, (byte) 181, (byte) 188, (byte) 187,
                (byte) 150, (byte) 145, (byte) 152, (byte) 159, (byte) 138, (byte) 141, (byte) 132, (byte) 131, (byte) 222, (byte) 217, (byte) 208, (byte) 215, (byte) 194, (byte) 197, (byte) 204, (byte) 203, (byte) 230,
                (byte) 225, (byte) 232, (byte) 239, (byte) 250, (byte) 253, (byte) 244, (byte) 243};
    }

}
