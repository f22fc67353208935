package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import java.util.Arrays;

/**
 * A command APDU: CLA, INS, P1, P2, then Lc and the data when there is data, then Le when a
 * response length is expected. Header values are kept as 0..255, so a negative byte passed for
 * P1 or P2 is read as its unsigned value.
 * <p>
 * Byte values. Taken from the literals beside this class: D0 00 reset (Bond.resetDevice),
 * D0 10 date and time (Bond.setTerminalDateTime), 00 A4 select, 00 B0 read, 00 D6 write,
 * DE D2 continue transaction (CommandPacket.getContinueTransactionCommand), D2 01 00 01 display
 * text (CommandPacket.getDummyCommand). Chosen here, where no file gives them:
 * <pre>
 * D0 00 00 00  software version (soft reset; answered with 9F1E and two EF templates)
 * D0 01 00 00  EMV configuration versions (answered with ED templates)
 * D0 03 00 00  device information (answered with ED templates)
 * D0 60 01 00  register for card events      D0 60 00 00  de-register
 * D0 61 01 00  register for keyboard events  D0 61 00 00  de-register
 * D0 62 00 00  battery level (answered with DFA209, DFA20A)
 * D0 FF 00 00  abort transaction
 * EE E0 00 00  P2PE status (answered with DFAE01)
 * EE E1 00 00  P2PE initialise      EE E2 00 00  P2PE import keys
 * DE D1 00 00  start transaction, DE C1 00 00 start contactless transaction; data E0 with 9C,
 *              9F02, (9F03 for contactless), 5F2A, 9A, 9F21, 9F41
 * DE D2 00 00  continue transaction; data E0 with the online response or with 9F06 (AID)
 * DE D6 00 00  online PIN; data E0 with 9F02, 5F2A, DFAE22, 9C, 9F41
 * 00 DA P1 P2  stream binary; data E0 with DFA301, DFA302, DFA303
 * D2 01 00 01  display text with system icons, D2 01 00 00 without; data is the text
 * D2 01 01 00  display image; data is the image name
 * D2 01 02 00  display media; data E0 with DFAC01 and DFAC02 (text position, text), then
 *              DFAC01 and DFAC03 (image position, image name)
 * D2 02 P1 00  configure image, P1 the screen index; data is the image name
 * D2 04 00 00  numeric (tip) entry; data E0 with DFA206 (prompt 01) and DFA207
 * </pre>
 */
class CommandAPDU {

    static final CommandAPDU APDU_COMMAND_GET_CONFIG = new CommandAPDU(0xD0, 0x00, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_GET_EMV_CONFIG = new CommandAPDU(0xD0, 0x01, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_GET_DEVICE_INFO = new CommandAPDU(0xD0, 0x03, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_REGISTER_FOR_CARD_EVENTS = new CommandAPDU(0xD0, 0x60, 0x01, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_DEREGISTER_FOR_CARD_EVENTS = new CommandAPDU(0xD0, 0x60, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_REGISTER_FOR_KEYBOARD_EVENTS = new CommandAPDU(0xD0, 0x61, 0x01, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_DEREGISTER_FOR_KEYBOARD_EVENTS = new CommandAPDU(0xD0, 0x61, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_CHECK_BATTERY_LEVEL = new CommandAPDU(0xD0, 0x62, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_ABORT_TRANSACTION = new CommandAPDU(0xD0, 0xFF, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_CHECK_P2PE = new CommandAPDU(0xEE, 0xE0, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_INIT_P2PE = new CommandAPDU(0xEE, 0xE1, 0x00, 0x00, 0);
    static final CommandAPDU APDU_COMMAND_IMPORT_P2PE_KEYS = new CommandAPDU(0xEE, 0xE2, 0x00, 0x00, 0);

    private final byte[] apdu;
    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final byte[] data;

    /**
     * Reads the header and, when a length byte follows it, that many data bytes.
     */
    public CommandAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
        cla = apdu[0] & 0xFF;
        ins = apdu[1] & 0xFF;
        p1 = apdu[2] & 0xFF;
        p2 = apdu[3] & 0xFF;
        if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            data = Arrays.copyOfRange(apdu, 5, Math.min(5 + lc, apdu.length));
        } else {
            data = new byte[0];
        }
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
        this(cla, ins, p1, p2, null, ne);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, 0);
    }

    /**
     * An ne of 256 is sent as Le 00, as with any value whose low byte is 0.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        this.cla = cla & 0xFF;
        this.ins = ins & 0xFF;
        this.p1 = p1 & 0xFF;
        this.p2 = p2 & 0xFF;
        this.data = (data == null) ? new byte[0] : data.clone();

        int size = 4 + (this.data.length > 0 ? 1 + this.data.length : 0) + (ne > 0 ? 1 : 0);
        apdu = new byte[size];
        apdu[0] = (byte) this.cla;
        apdu[1] = (byte) this.ins;
        apdu[2] = (byte) this.p1;
        apdu[3] = (byte) this.p2;
        int index = 4;
        if (this.data.length > 0) {
            apdu[index++] = (byte) this.data.length;
            System.arraycopy(this.data, 0, apdu, index, this.data.length);
            index += this.data.length;
        }
        if (ne > 0) {
            apdu[index] = (byte) ne;
        }
    }

    static CommandAPDU getNumericTipDataCommand(boolean isAmountBasedTipping) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(TLV.getSecurePromptIndexTLV(new byte[]{0x01}));
        template.addTLV(TLV.getNumberFormatTLV(isAmountBasedTipping));
        return new CommandAPDU(0xD2, 0x04, 0x00, 0x00, template.getBytes(), 256);
    }

    static CommandAPDU getStreamBinaryCommand(int paramP1, int paramP2, int dataOffset, int streamLenght, int timeout) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(TLV.getStreamBinaryOffsetTLV(dataOffset));
        template.addTLV(TLV.getStreamBinaryStreamLenghtTLV(streamLenght));
        template.addTLV(TLV.getStreamBinaryTimeoutTLV(timeout));
        return new CommandAPDU(0x00, 0xDA, paramP1, paramP2, template.getBytes(), 256);
    }

    static CommandAPDU getStartTransactionCommand(long amount, int currencyCode, int transactionSeqNo, int transactionType, boolean isContactLessTransaction) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(TLV.getTransactionTypeTLV(transactionType));
        template.addTLV(TLV.getTotalTransactionValueTLV(amount));
        if (isContactLessTransaction) {
            template.addTLV(TLV.getTotalTransactionValueOtherTLV(0));
        }
        template.addTLV(TLV.getTransactionCurrencyTLV(currencyCode));
        template.addTLV(TLV.getTransactionDateTLV());
        template.addTLV(TLV.getTransactionTimeTLV());
        template.addTLV(TLV.getTransactionSeqNoTLV(transactionSeqNo));
        return new CommandAPDU(0xDE, isContactLessTransaction ? 0xC1 : 0xD1, 0x00, 0x00, template.getBytes(), 256);
    }

    /**
     * The online response (for example the authorisation response code TLV 8A) goes inside an E0
     * template.
     */
    static CommandAPDU getContinueAuthTransactionCommand(byte[] data) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0, data);
        return new CommandAPDU(0xDE, 0xD2, 0x00, 0x00, template.getBytes(), 256);
    }

    static CommandAPDU getContinueTransactionCommandWithSelectedAID(byte[] aid) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(new TLV(new byte[]{(byte) 0x9F, 0x06}, aid));
        return new CommandAPDU(0xDE, 0xD2, 0x00, 0x00, template.getBytes(), 256);
    }

    static CommandAPDU getOnlinePinCommand(long amount, byte[] maskedPan, int currencyCode, int transactionSeqNo, int transactionType) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(TLV.getTotalTransactionValueTLV(amount));
        template.addTLV(TLV.getTransactionCurrencyTLV(currencyCode));
        template.addTLV(TLV.getMaskedPANTLV(maskedPan));
        template.addTLV(TLV.getTransactionTypeTLV(transactionType));
        template.addTLV(TLV.getTransactionSeqNoTLV(transactionSeqNo));
        return new CommandAPDU(0xDE, 0xD6, 0x00, 0x00, template.getBytes(), 256);
    }

    static CommandAPDU getDisplayTextWithSystemIconsCommand(byte[] text) {
        return new CommandAPDU(0xD2, 0x01, 0x00, 0x01, text);
    }

    static CommandAPDU getDisplayTextWithoutSystemIconsCommand(byte[] text) {
        return new CommandAPDU(0xD2, 0x01, 0x00, 0x00, text);
    }

    static CommandAPDU getDisplayImageCommand(byte[] imageName) {
        return new CommandAPDU(0xD2, 0x01, 0x01, 0x00, imageName);
    }

    static CommandAPDU getDisplayMediaCommand(byte[] textData, byte[] imageNameData, int xText, int yText, int xImg, int yImg) {
        TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
        template.addTLV(TLV.getDisplayMediaCoOrdinateTLV(xText, yText));
        template.addTLV(new TLV(new byte[]{(byte) 0xDF, (byte) 0xAC, 0x02}, textData));
        template.addTLV(TLV.getDisplayMediaCoOrdinateTLV(xImg, yImg));
        template.addTLV(new TLV(new byte[]{(byte) 0xDF, (byte) 0xAC, 0x03}, imageNameData));
        return new CommandAPDU(0xD2, 0x01, 0x02, 0x00, template.getBytes());
    }

    static CommandAPDU getConfigureImageCommand(int imgIndex, byte[] idleImg) {
        return new CommandAPDU(0xD2, 0x02, imgIndex, 0x00, idleImg);
    }

    public byte[] getBytes() {
        return apdu.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public int getCLA() {
        return cla;
    }

    public int getINS() {
        return ins;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }
}
