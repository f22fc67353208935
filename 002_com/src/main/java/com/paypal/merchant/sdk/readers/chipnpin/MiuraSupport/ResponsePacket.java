package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Defines the whole reader response packet from a Miura device.
 */
public class ResponsePacket {

    private byte nad;
    private byte pcb;
    private byte len;
    private ResponseAPDU data;
    private byte[] dataBytes;
    private byte lrc;

    // the whole packet in byte array
    private byte[] responsePacketBytes;

    /**
     * Parses at once and throws IllegalArgumentException for fewer than 5 bytes. The array is
     * kept, not copied.
     */
    public ResponsePacket(byte[] responsePacketBytes) {
        this.responsePacketBytes = responsePacketBytes;
        parse();
    }

    public ResponsePacket(byte nad, byte pcb, byte len, byte[] dir, byte lrc) {
        this.nad = nad;
        this.pcb = pcb;
        this.len = len;
        // len is a signed byte, so it is masked to get 0..255. For example 0x90 is -112 signed and
        // 144 after masking.
        int index = this.len & 0xFF;
        this.dataBytes = new byte[index];

        // The layout is nad, pcb, len, len data bytes, then lrc. dir must hold at least len bytes,
        // or arraycopy throws.
        this.responsePacketBytes = new byte[1 + 1 + 1 + index + 1];
        this.responsePacketBytes[0] = nad;
        this.responsePacketBytes[1] = pcb;
        this.responsePacketBytes[2] = len;
        System.arraycopy(dir, 0, this.responsePacketBytes, 3, index);

        // data part as apdu
        System.arraycopy(dir, 0, this.dataBytes, 0, index);
        // no apdu is built when the low bit of pcb is set
        if ((pcb & 0x01) != 0x01) {
            this.data = new ResponseAPDU(this.dataBytes);
        }

        this.lrc = lrc;

        this.responsePacketBytes[3 + index] = lrc;
    }

    private void parse() {

        // packet must at least have nad, pcb, len, one data byte and lrc
        if (this.responsePacketBytes.length < 5)
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");

        this.nad = this.responsePacketBytes[0];
        this.pcb = this.responsePacketBytes[1];
        this.len = this.responsePacketBytes[2];

        // (data part as apdu)
        int index = this.len & 0xFF;
        this.dataBytes = new byte[index];
        // Throws IndexOutOfBoundsException if the packet is shorter than 3 + len bytes. lrc is
        // read from the final byte rather than from 3 + len, so any bytes beyond that are ignored.
        System.arraycopy(this.responsePacketBytes, 3, this.dataBytes, 0, index);
        // no apdu is built when the low bit of pcb is set
        if ((this.pcb & 0x01) != 0x01) {
            this.data = new ResponseAPDU(this.dataBytes);
        }
        // last byte is lrc
        this.lrc = this.responsePacketBytes[this.responsePacketBytes.length - 1];
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Null when the low bit of pcb is set. Use getDataBytes in that case.
     */
    public ResponseAPDU getData() {
        return data;
    }

    public byte getLen() {
        return len;
    }

    public byte getLrc() {
        return lrc;
    }

    public byte getNad() {
        return nad;
    }

    public byte getPcb() {
        return pcb;
    }

    /**
     * Returns the internal array itself, so changes to it alter this packet.
     */
    public byte[] getCommand() {
        return this.responsePacketBytes;
    }

}
