/*
 * Stand-in for ZenratoCardBuff of the Zenrato printer SDK (vendor code, not served by Maven
 * Central), which turns the magnetic stripe data read by the printer's card reader into the card
 * data handed to the host. Here that is the track text: the bytes between the optional STX and
 * track-type header (02, then 43..47) and the ETX (03), with NUL padding left out.
 */
package com.zenrato.bt;

public class ZenratoCardBuff {

    public Object CardBuff(byte[] msrData) {
        if (null == msrData) {
            return null;
        }
        int start = 0;
        if (msrData.length > 1 && msrData[0] == 0x02 && msrData[1] >= 0x43 && msrData[1] <= 0x47) {
            start = 2;
        }
        StringBuilder tracks = new StringBuilder();
        for (int i = start; i < msrData.length && msrData[i] != 0x03; i++) {
            if (msrData[i] != 0) {
                tracks.append((char) (msrData[i] & 0xFF));
            }
        }
        return tracks.toString();
    }
}
