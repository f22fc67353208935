package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import java.util.Arrays;

/**
 * A response APDU: the data bytes followed by the two status bytes SW1 and SW2.
 */
public class ResponseAPDU {

    private final byte[] apdu;

    /**
     * Throws IllegalArgumentException for fewer than 2 bytes, since SW1 and SW2 are required.
     */
    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOfRange(apdu, 0, apdu.length - 2);
    }

    public int getSW1() {
        return apdu[apdu.length - 2] & 0xFF;
    }

    public int getSW2() {
        return apdu[apdu.length - 1] & 0xFF;
    }

    /**
     * SW1 and SW2 as one value, for example 0x9000.
     */
    public int getSW() {
        return (getSW1() << 8) | getSW2();
    }
}
