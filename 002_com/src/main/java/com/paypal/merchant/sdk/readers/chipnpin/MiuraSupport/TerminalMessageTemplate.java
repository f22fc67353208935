/*
 * Wraps a list of TLV items inside one outer item whose tag is a single template byte, for both
 * received and outgoing messages. Received messages go through the static parse, which reads the
 * template byte and length, copies the data bytes and hands them to TLV.parseTLVs to get a by-tag
 * map of every nested item. Outgoing messages are built from a template byte plus TLVs added with
 * addTLV or setData, or from ready data bytes, and getBytes puts the template byte and a BER
 * length in front of the data. dataBytes is cached on first use, so all items must be added before
 * the first getBytes or getDataBytes call.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

class TerminalMessageTemplate {
    static final String TAG = "TerminalMessageTemplate Class";

    //Primitive Byte Array
    private byte[] bytes;

    /**
     * One-byte outer tag; a template made from null input carries 0xFF.
     */
    byte template;

    //Length Value
    int lenValue = 0;

    //Data
    ArrayList<TLV> data;
    Hashtable<String, TLV> dataHash;

    /**
     * Map from TLV.parseTLVs holding every item at any depth inside the data, keyed by hex tag.
     */
    HashMap<String, ArrayList<TLV>> parsedTLVs;

    /**
     * Encoded inner TLVs. Once set, getBytes reuses them and ignores later changes to data.
     */
    private byte[] dataBytes;

    /**
     * Used for null input, leaving data, bytes and parsedTLVs unset.
     */
    private TerminalMessageTemplate(){
        template = (byte)0xFF;
    }

    /**
     * Only stores the input; nothing is decoded until parse() runs.
     */
    public TerminalMessageTemplate(byte[] bytes) {
        this.bytes = bytes;
    }

    public TerminalMessageTemplate(byte template) {
        this.template = template;
        data = new ArrayList<TLV>();
    }

    public TerminalMessageTemplate(byte template, byte[] dataBytes) {
        this.template = template;
        this.dataBytes = dataBytes;
    }

    public static TerminalMessageTemplate parse(byte[] bytes) {
        if (bytes == null) {
            return new TerminalMessageTemplate();
        } else {
            TerminalMessageTemplate template = new TerminalMessageTemplate(bytes);
            template.parse();
            return template;
        }
    }

    /**
     * Needs at least two bytes: shorter input throws ArrayIndexOutOfBoundsException here, outside
     * the try. The length uses the same short and long forms as TLV.
     */
    private void parse() {
        template = bytes[0];
        int index = 1;
        int length = 0;

        byte lenB = bytes[index++];
        if((lenB & 0x80) == 0x80) {
            if(Bond.DEBUG) {
                Log.v(TAG, "Multiple Len Bytes");
            }
            int lenCount = (lenB & 0x7F);
            if(Bond.DEBUG) {
                Log.v(TAG, "Total Len Bytes: " + lenCount);
            }
            if(index + lenCount > bytes.length) {
                throw new IllegalArgumentException("Incorrecrt TLV packet.");
            }
            for(int j =0; j < lenCount; j++) {
                lenB = bytes[index++];
                length = length * 256 + (lenB & 0xFF);
            }
        }
        else
        {
            length = lenB & 0xFF;
        }

        if(Bond.DEBUG) {
            Log.v(TAG, "TerminalMessageTemplate len: " + length);
        }

        if (length != bytes.length - 2) {
        }
        // Bytes past the template byte, length field and data are ignored.
        if (length < 0 || length > bytes.length - index) {
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        }
        lenValue  = length;
        dataBytes = new byte[length];
        // Any exception from the copy or the nested parse is printed and not rethrown.
        try {
            System.arraycopy(bytes, index, dataBytes , 0, length);
            parseData();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void parseData() {
        parsedTLVs = TLV.parseTLVs(dataBytes);
    }

    public byte[] getBytes() {
        byte[] tlvBytes = getDataBytes();
        byte[] len = new byte[1];
        //first check if Len needs to be more than a byte
        byte[] lengthBytes = ByteArrayUtil.intToByteArray(tlvBytes.length);
        int index = 0;
        if(lengthBytes.length > 1) {
            len = new byte[lengthBytes.length + 1];
            len[index++] = (byte)(0x80 + lengthBytes.length);
        } else if(tlvBytes.length > 127) {
            len = new byte[2];
            len[index++] = (byte)(0x81);
        }
        for(int i = 0; i < lengthBytes.length; i++) {
            len[index++] = lengthBytes[i];
        }
        // Layout is template byte, length field, then data; bytes is rebuilt on every call.
        bytes = new byte[tlvBytes.length + len.length + 1];
        bytes[0] = template;
        System.arraycopy(len, 0, bytes, 1 , len.length);
        System.arraycopy(tlvBytes, 0, bytes, len.length + 1, tlvBytes.length);
        return bytes;
    }

    public ArrayList<TLV> getData() {
        // parseData only refreshes parsedTLVs, so this returns data as set by the template
        // constructor, setData or addTLV, and null for a parsed template.
        if(data == null ||  dataHash == null) {
            parseData();
        }
        return data;
    }

    public void setData(ArrayList<TLV> data) {
        this.data = data;
    }

    public HashMap<String, ArrayList<TLV>> getParsedTLVs() {
        // Parses dataBytes as they stand at this call; if they are still unset, the result is an
        // empty map.
        if(parsedTLVs == null) {
            parseData();
        }
        return parsedTLVs;
    }

    public int getLen() {
        return lenValue;
    }

    public byte getTemplate() {
        return template;
    }

    public void setTemplate(byte template) {
        this.template = template;
    }

    public String getTemplateString() {
        byte[] bytes = new byte[1];
        bytes[0] = template;
        return ByteArrayUtil.byteArrayToHexString(bytes);
    }

    public byte[] getDataBytes() {
        // Requires data to be non-null when no data bytes were supplied.
        if(dataBytes == null) {
            dataBytes = getTLVBytes();
        }
        return dataBytes;
    }

    private byte[] getTLVBytes() {
        byte[] bytes = null;
        ArrayList<Byte> tlvBytes = new ArrayList<Byte>();
        // Concatenates each item's full encoding in list order.
        for(TLV tlv: data) {
            for(byte b: tlv.getBytes()) {
                tlvBytes.add(b);
            }
        }
        bytes = new byte[tlvBytes.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = tlvBytes.get(i);
        }
        return bytes;
    }

    void addTLV(TLV tlv){
        if(data == null) {
            data = new ArrayList<TLV>();
        }
        data.add(tlv);
    }
}
