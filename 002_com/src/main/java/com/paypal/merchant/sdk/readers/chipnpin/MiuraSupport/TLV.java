/*
 * Encodes and decodes BER-style tag-length-value items. A TLV is built in one of two ways: from
 * raw bytes, which the private parse splits into tag, length and value, or from a tag and a value,
 * for which the constructor builds the length field and the full byte form. The static parsers
 * walk a buffer that holds consecutive TLVs. parseTLVs also tries every value as nested TLV data
 * and collects all items, by hex tag, into one static map that each call replaces. The string
 * constants are hex tag keys for lookups in those maps, and the static factories build
 * ready-encoded items for amounts, dates, currency, streaming offsets and similar fields.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

class TLV {

    /**
     * Tags are kept as hex strings so they can be compared with getTagString, the key used by the
     * maps from parseTLVs and parseTLV.
     */
    public static final String TERMINAL_ID = "9F1C";
    public static final String TERMINAL_SERIAL_NUMBER = "9F1E";
    public static final String TERMINAL_CONFIG = "EF";
    public static final String EMV_CONFIG = "ED";

    //TAG 48
    public static final String TAG_48 = "48";

    public static final String DEDICATED_FILE_NAME = "84";

    public static final String TRACK_2_DATA = "5F22";

    public static final String MASKED_TRACK_2_DATA = "DFAE22";
    public static final String MASKED_PAN_DATA = "DFAE5A";
    public static final String MASKED_ICC_TRACK_2_DATA = "DFAE57";
    public static final String MASKED_CONTACTLESS_TRACK_2_DATA = "DFAE6B";
    public static final String ENCRYPTED_DATA = "DFAE02";
    public static final String KSN = "DFAE03";
    public static final String ONLINE_PIN = "DFAE04";
    public static final String ONLINE_PIN_KSN = "DFAE05";
    //PIN Responses
    public static final String PIN_RETRY_COUNTER = "C5";
    public static final String STATUS_CODE = "C3";
    public static final String STATUS_TEXT = "C4";
    public static final String PIN_DIGIT_STATUS = "DFA101";
    public static final String PIN_ENTRY_STATUS = "DFA102";

    //Keyboard Responses
    public static final String KEYBOARD_DATA = "DFA205";

    //Battery Response
    public static final String BATTERY_DATA = "DFA209";
    public static final String BATTERY_LEVEL = "DFA20A";

    //P2PE Status
    public static final String P2PE_STATUS = "DFAE01";

    //Stream Binary Response
    public static final String SELECTED_FILE_MD5SUM = "DFA304";

    //Terminal Configuration Request Response
    public static final String TERMINAL_CONFIG_IDENTIFIER = "DF0D";
    public static final String TERMINAL_CONFIG_VERSION = "DF7F";

    //Multi Application Select Response
    public static final String APPLICATION_ID = "9F06";
    public static final String APPLICATION_LABEL = "50";

    //CVM Enum
    public static final String CARDHOLDER_VERIFICATION_STATUS = "DF28";

    //Contactless Mode
    public static final String CONTACT_LESS_MODE_TAG = "DF30";

    //Set Media Display Position
    public static final String DISPLAY_MEDIA_COORDINATES_TAG = "DFAC01";

    //Numeric Data
    public static final String NUMERIC_DATA = "DFA208";
    public static final String NUMBER_FORMAT_TAG = "DFA207";

    public static final String SECURE_PROMPT_TAG = "DFA206";


    static final String TAG = "TLV Class";

    //Primitive Byte Array
    protected byte[] bytes = null;

    //TAG
    protected byte[] tag = null;

    //Length Value
    protected int lenValue = 0;

    //Len
    //Length Byte Array
    protected byte[] len = null;

    //Value
    protected byte[] value = null;

    /**
     * Shared by every parseTLVs call: it is replaced with a fresh map at the start of each call
     * and then filled by the recursive parseAndAddTLVS, so callers should keep the returned
     * reference rather than reading this field later.
     */
    private static HashMap<String, ArrayList<TLV>> parsedTLVs;

    /**
     * The whole input is kept as bytes even when it holds more than one item; parse decodes only
     * the first TLV, and any trailing bytes stay in bytes but are not decoded.
     */
    public TLV(byte[] bytes) {
        this.bytes = bytes;
        this.parse(bytes);
    }

    /**
     * value must be non-null; its length becomes lenValue, and the encoded form is tag, then
     * length field, then value.
     */
    public TLV(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
        this.lenValue = value.length;
        //normal case
        len = new byte[1];
        // BER length rule: up to 127 fits in one byte, while longer lengths get a prefix of 0x80
        // plus the count of length bytes. If intToByteArray returns one byte C8 for 200, len
        // becomes 81 C8; if it returns 01 2C for 300, len becomes 82 01 2C.
        byte[] lengthBytes = ByteArrayUtil.intToByteArray(this.lenValue);
        int index = 0;
        if(lengthBytes.length > 1) {
            len = new byte[lengthBytes.length + 1];
            len[index++] = (byte)(0x80 + lengthBytes.length);
        } else if(value.length > 127) {
            len = new byte[2];
            len[index++] = (byte)(0x81);
        }
        for(int i = 0; i < lengthBytes.length; i++) {
            len[index++] = lengthBytes[i];
        }
        // bytes is the complete wire form that getBytes returns and that message builders
        // concatenate.
        this.bytes = ByteArrayUtil.combineBytes(this.tag, len);
        this.bytes = ByteArrayUtil.combineBytes(this.bytes, this.value);
    }

    /**
     * Returns every item found at any nesting depth, grouped by hex tag in parse order; a
     * malformed buffer gives an empty map instead of an exception.
     */
    static HashMap<String, ArrayList<TLV>> parseTLVs(byte[] bytes) {
        parsedTLVs = new HashMap<String, ArrayList<TLV>>();
        parseAndAddTLVS(bytes);
        return parsedTLVs;
    }

    static void parseAndAddTLVS(byte[] bytes) {
        ArrayList<TLV> tlvArray = null;
        try {
            // If any item at this level is malformed, getTLVs throws, and the whole level is
            // dropped, including items that came before the bad one.
            tlvArray = TLV.getTLVs(bytes);
        } catch (Exception e) {
            if(Bond.DEBUG) {
            }
        }
        if (tlvArray != null) {
            for (TLV tlv : tlvArray) {
                ArrayList<TLV> tlvs;
                // Repeated tags accumulate in one list, so a tag that occurs inside several
                // constructed items keeps every occurrence.
                if (parsedTLVs.containsKey(tlv.getTagString())) {
                    tlvs = parsedTLVs.get(tlv.getTagString());
                    tlvs.add(tlv);
                } else {
                    tlvs = new ArrayList<TLV>();
                    tlvs.add(tlv);
                }
                parsedTLVs.put(tlv.getTagString(), tlvs);
                // Every value, primitive or not, is tried as nested TLV data. Values under three
                // bytes or not well formed throw inside getTLVs and add nothing, while any value
                // that happens to parse adds its items as children.
                parseAndAddTLVS(tlv.getValue());
            }
        }
    }

    /**
     * Splits a buffer into consecutive TLVs. It throws IllegalArgumentException if the buffer is
     * under three bytes or if a tag, length or value runs past the end.
     */
    private static ArrayList<TLV> getTLVs(byte[] bytes) {
        ArrayList<TLV> tlvs = new ArrayList<TLV>();
        if (bytes.length < 3) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }
        int index = 0;
        int len = 0;
        while (index < bytes.length) {
            ArrayList<Byte> tagBytes = new ArrayList<Byte>();
            byte t = bytes[index++];
            // Low five bits all set marks a multi-byte tag. Following bytes belong to the tag
            // while their high bit is set, and the first byte with it clear ends the tag. For
            // example, 9F 02 gives tag 9F02, while 9C on its own is a one-byte tag.
            if ((t & 0x1F) == 0x1F) {
                tagBytes.add(t);
                if (index >= bytes.length) {
                    throw new IllegalArgumentException("Malformed TLV packet.2");
                }
                t = bytes[index++];
                while ((t & 0x80) == 0x80) {
                    tagBytes.add(t);
                    if (index >= bytes.length) {
                        throw new IllegalArgumentException("Malformed TLV packet.2");
                    }
                    t = bytes[index++];
                }
            }
            tagBytes.add(t);
            byte[] tag = new byte[tagBytes.size()];
            for (int i = 0; i < tag.length; i++) {
                tag[i] = tagBytes.get(i);
            }
            if (index >= bytes.length) {
                throw new IllegalArgumentException("Malformed TLV packet.3");
            }
            byte lenB = bytes[index++];
            len = 0;
            // High bit set means long form: the low seven bits count the length bytes that follow,
            // read big-endian, so 82 01 2C gives 300.
            if ((lenB & 0x80) == 0x80) {
                if(Bond.DEBUG) {
                    Log.v(TAG, "Multiple Len Bytes");
                }
                int lenCount = (lenB & 0x7F);
                if (index + lenCount > bytes.length) {
                    throw new IllegalArgumentException("Malformed TLV packet.4");
                }
                for (int j = 0; j < lenCount; j++) {
                    lenB = bytes[index++];
                    len = len * 256 + (lenB & 0xFF);
                }
            } else {
                if(Bond.DEBUG) {
                }
                len = lenB & 0xFF;
            }
            // The negative test catches int overflow from long length fields (84 80 00 00 00
            // decodes to a negative int); the upper bound keeps the copy inside the buffer.
            if (len < 0 || len > bytes.length - index) {
                throw new IllegalArgumentException("Malformed TLV packet.5");
            }
            byte[] value = new byte[len];
            System.arraycopy(bytes, index, value, 0, len);
            index += len;
            if(Bond.DEBUG) {
            }
            // Each item's getBytes is rebuilt from its tag and value rather than sliced from the
            // input.
            TLV tlv = new TLV(tag, value);
            tlvs.add(tlv);
        }
        if(tlvs.size() < 1) {
            return null;
        }
        return tlvs;
    }

    /**
     * Single-level variant with the same decoding as getTLVs. Items go into a Hashtable keyed by
     * hex tag, so a repeated tag keeps only its last occurrence, and values are not searched for
     * nested items.
     */
    static Hashtable<String, TLV> parseTLV(byte[] bytes) {
        Hashtable<String, TLV> tlvs = new Hashtable<String, TLV>();
        if (bytes.length < 3) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }
        int index = 0;
        int len = 0;
        while (index < bytes.length) {
            ArrayList<Byte> tagBytes = new ArrayList<Byte>();
            byte t = bytes[index++];
            if ((t & 0x1F) == 0x1F) {
                tagBytes.add(t);
                if (index >= bytes.length) {
                    throw new IllegalArgumentException("Malformed TLV packet.2");
                }
                t = bytes[index++];
                while ((t & 0x80) == 0x80) {
                    tagBytes.add(t);
                    if (index >= bytes.length) {
                        throw new IllegalArgumentException("Malformed TLV packet.2");
                    }
                    t = bytes[index++];
                }
            }
            tagBytes.add(t);
            byte[] tag = new byte[tagBytes.size()];
            for (int i = 0; i < tag.length; i++) {
                tag[i] = tagBytes.get(i);
            }
            if (index >= bytes.length) {
                throw new IllegalArgumentException("Malformed TLV packet.3");
            }
            byte lenB = bytes[index++];
            len = 0;
            if ((lenB & 0x80) == 0x80) {
                if(Bond.DEBUG) {
                    Log.v(TAG, "Multiple Len Bytes");
                }
                int lenCount = (lenB & 0x7F);
                if(Bond.DEBUG) {
                    Log.v(TAG, "Total Len Bytes: " + lenCount);
                }
                if (index + lenCount > bytes.length) {
                    throw new IllegalArgumentException("Malformed TLV packet.4");
                }
                for (int j = 0; j < lenCount; j++) {
                    lenB = bytes[index++];
                    len = len * 256 + (lenB & 0xFF);
                }
            } else {
                len = lenB & 0xFF;
            }
            if (len < 0 || len > bytes.length - index) {
                throw new IllegalArgumentException("Malformed TLV packet.5");
            }
            byte[] value = new byte[len];
            System.arraycopy(bytes, index, value, 0, len);
            index += len;
            if(Bond.DEBUG) {
                Log.v(TAG, "Parsed TLV TAG: " + ByteArrayUtil.byteArrayToHexString(tag));
                Log.v(TAG, "Parsed TLV Len: " + len);
                Log.v(TAG, "Parsed TLV Value: " + ByteArrayUtil.byteArrayToHexString(value));
            }
            TLV tlv = new TLV(tag, value);
            tlvs.put(tlv.getTagString(), tlv);
        }
        return tlvs;
    }

    //Common EMV Tags and Related Objects
    public static TLV getStreamBinaryOffsetTLV(int offset) {
        // Offset, stream length and timeout are sent as fixed-width fields of 3, 3 and 1 bytes
        // produced by intToByteArray.
        byte[] offsetBytes = ByteArrayUtil.intToByteArray(offset, 3);
        return new TLV(ByteArrayUtil.hexStringToByteArray("DFA301"), offsetBytes);
    }

    public static TLV getStreamBinaryStreamLenghtTLV(int streamLenght) {
        byte[] streamLenghtBytes = ByteArrayUtil.intToByteArray(streamLenght, 3);
        return new TLV(ByteArrayUtil.hexStringToByteArray("DFA302"), streamLenghtBytes);
    }

    public static TLV getStreamBinaryTimeoutTLV(int timeout) {
        byte[] offsetBytes = ByteArrayUtil.intToByteArray(timeout, 1);
        return new TLV(ByteArrayUtil.hexStringToByteArray("DFA303"), offsetBytes);
    }

    public static TLV getDisplayMediaCoOrdinateTLV(int x, int y) {
        // X and Y take two bytes each and are joined X first into a four-byte value, under the
        // same tag as DISPLAY_MEDIA_COORDINATES_TAG.
        byte[] xCoOrdinateBytes = ByteArrayUtil.intToByteArray(x, 2);
        byte[] yCoOrdinateBytes = ByteArrayUtil.intToByteArray(y, 2);
        byte[] xyCombinedBytes = ByteArrayUtil.combineBytes(xCoOrdinateBytes, yCoOrdinateBytes);
        return new TLV(ByteArrayUtil.hexStringToByteArray("DFAC01"), xyCombinedBytes);
    }

    public static TLV getTransactionSeqNoTLV(int seqNo) {
        byte[] tag = {(byte)0x9F, (byte)0x41};
        // No width is passed here, so the value length is whatever intToByteArray produces for
        // seqNo.
        byte[] seqNoBytes = ByteArrayUtil.intToByteArray(seqNo);
        TLV tlv = new TLV(tag, seqNoBytes);
        return tlv;
    }

    public static TLV getTransactionDateTLV() {
        byte[] tag = {(byte)0x9A};
        // Date and time are read from the device clock at call time and BCD-encoded by
        // ByteArrayUtil.
        byte[] dateBytes = ByteArrayUtil.encodeDateToBcdValue(new Date());
        TLV tlv = new TLV(tag, dateBytes);
        return tlv;
    }

    public static TLV getTransactionTimeTLV() {
        byte[] tag = {(byte)0x9F, (byte)0x21};
        byte[] timeBytes = ByteArrayUtil.encodeTimeToBcdValue(new Date());
        TLV tlv = new TLV(tag, timeBytes);
        return tlv;
    }

    public static TLV getTransactionTypeTLV(int transactionType) {
        byte[] tag = {(byte)0x9C};
        // Transaction type is sent as a single byte.
        byte[] txTypeBytes = ByteArrayUtil.intToByteArray(transactionType, 1);
        TLV tlv = new TLV(tag, txTypeBytes);
        return tlv;
    }

    public static TLV getTotalTransactionValueTLV(long amount) {
        byte[] tag = {(byte)0x9F, (byte)0x02};
        // Amounts are BCD-encoded by encodeAmountToBcdValue; EMV tag 9F02 carries the authorised
        // amount and 9F03 the other amount.
        byte[] amountBytes = ByteArrayUtil.encodeAmountToBcdValue(amount);
        TLV tlv = new TLV(tag, amountBytes);
        return tlv;
    }

    public static TLV getTotalTransactionValueOtherTLV(long amount) {
        byte[] tag = {(byte)0x9F, (byte)0x03};
        byte[] amountBytes = ByteArrayUtil.encodeAmountToBcdValue(amount);
        TLV tlv = new TLV(tag, amountBytes);
        return tlv;
    }

    public static TLV getTransactionCurrencyTLV(int currencyCode) {
        byte[] tag = {(byte)0x5F, (byte)0x2A};
        // Currency code is BCD-encoded into two bytes.
        byte[] currencyBytes = ByteArrayUtil.encodeBcdValue(currencyCode, 2);
        TLV tlv = new TLV(tag, currencyBytes);
        return tlv;
    }

    //App Label
    public static TLV getAppLabelTLV(String label) {
        byte[] tag = {(byte)0x50};
        // String.getBytes uses the platform default charset, so non-ASCII labels encode according
        // to it.
        byte[] labelBytes = label.getBytes();
        TLV tlv = new TLV(tag, labelBytes);
        return tlv;
    }

    public static TLV getMaskedPANTLV(byte[] maskedPan) {
        byte[] tag = {(byte)0xDF, (byte)0xAE, (byte)0x22};
        byte[] maskedPanBytes = maskedPan;
        // The caller's array becomes the value itself, so later changes to maskedPan show in
        // getValue.
        TLV tlv = new TLV(tag, maskedPanBytes);
        return tlv;
    }

    public static TLV getNumberFormatTLV(boolean isAmountBasedTipping) {
        byte[] formatBytes;
        // Both forms start with 6; the second byte is 2 for amount-based tipping and 0 otherwise.
        if(isAmountBasedTipping) {
            formatBytes =  new byte[] {(byte)6, (byte)2};
        } else {
            formatBytes =  new byte[] {(byte)6, (byte)0};
        }
        TLV tlv = new TLV(ByteArrayUtil.hexStringToByteArray("DFA207"), formatBytes);
        return tlv;
    }

    public static TLV getSecurePromptIndexTLV(byte[] securePromptIndices) {
        // The indices are passed through unchanged as the value.
        TLV tlv = new TLV(ByteArrayUtil.hexStringToByteArray("DFA206"), securePromptIndices);
        return tlv;
    }

    /**
     * Decodes only the first TLV in bytes. It throws IllegalArgumentException for input under
     * three bytes, a tag or length that runs past the end, or a value longer than the remaining
     * bytes.
     */
    private void parse(byte[] bytes) {
        if (bytes.length < 3) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }
        int index = 0;
        ArrayList<Byte> tagBytes = new ArrayList<Byte>();
        // After the first byte the loop stops unless that byte's low five bits are all set. From
        // then on each byte is kept, and the loop stops after the first one with the high bit
        // clear, so DF AE 22 gives tag DFAE22.
        while (index < bytes.length) {
            byte t = bytes[index++];
            tagBytes.add(t);
            // index has already moved past the first tag byte here
            if (index == 1) {
                if ((t & 0x1F) != 0x1F) {
                    break;
                }
            } else if ((t & 0x80) != 0x80) {
                break;
            }
        }
        tag = new byte[tagBytes.size()];
        for(int i = 0; i < tag.length; i++) {
            tag[i] = tagBytes.get(i);
        }
        // A tag that used up the whole input leaves no length byte to read.
        if(index >= bytes.length) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }
        byte lenB = bytes[index++];
        lenValue = 0;
        // Long form, as in getTLVs: the low seven bits give the count of big-endian length bytes.
        if((lenB & 0x80) == 0x80) {
            int lenCount = (lenB & 0x7F);
            if(index + lenCount > bytes.length) {
                throw new IllegalArgumentException("Malformed TLV packet.");
            }
            for (int j = 0; j < lenCount; j++) {
                lenB = bytes[index++];
                lenValue = lenValue * 256 + (lenB & 0xff);
            }
        } else {
            lenValue = lenB & 0xFF;
        }
        // A negative value means the multi-byte length overflowed int.
        if(lenValue < 0 || lenValue > bytes.length - index) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }
        value = new byte[lenValue];
        // Bytes after the value are not read.
        System.arraycopy(bytes, index, value, 0, lenValue);
    }

    /**
     * The decoded length for parsed items, or value.length for items built from a tag and value.
     */
    public int getLenValue() {
        return lenValue;
    }

    public byte[] getTag() {
        return tag;
    }

    public String getTagString() {
        return ByteArrayUtil.byteArrayToHexString(tag);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getValue() {
        return value;
    }
}
