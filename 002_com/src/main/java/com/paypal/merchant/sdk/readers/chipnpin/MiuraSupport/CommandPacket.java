package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import java.util.ArrayList;

/**
 * Frames a CommandAPDU as NAD, PCB, LEN, APDU bytes, LRC.
 */
class CommandPacket {
  /* Default node address */
  private final static byte NAD_DEFAULT = 1;
  /* Default PCB, no chaining */
  private final static byte PCB_DEFAULT = 0;
  /* Command to check battery charge level */
  static final CommandPacket COMMAND_CHECK_BATTERY_LEVEL = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_CHECK_BATTERY_LEVEL);
  /* Command to get complete Miura configuration */
  static final CommandPacket COMMAND_GET_CONFIG = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_GET_CONFIG);
  /* Command to get the EMV configuration */
  static final CommandPacket COMMAND_GET_EMV_CONFIG = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_GET_EMV_CONFIG);
  /* Command to check the P2P Encryption Status */
  static final CommandPacket COMMAND_CHECK_P2PE = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_CHECK_P2PE);
  /* Command to initialise P2P Encryption */
  static final CommandPacket COMMAND_INIT_P2PE = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_INIT_P2PE);
  /* Command to import P2P Encryption Keys */
  static final CommandPacket COMMAND_IMPORT_P2PE_KEYS = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_IMPORT_P2PE_KEYS);
  /* Command to register for card events */
  static final CommandPacket COMMAND_REGISTER_FOR_CARD_EVENTS = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_REGISTER_FOR_CARD_EVENTS);
  /* Command to de-register for card events */
  static final CommandPacket COMMAND_DEREGISTER_FOR_CARD_EVENTS = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_DEREGISTER_FOR_CARD_EVENTS);
  /* Command to register for keyboard events */
  static final CommandPacket COMMAND_REGISTER_FOR_KEYBOARD_EVENTS = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_REGISTER_FOR_KEYBOARD_EVENTS);
  /* Command to de-register for keyboard events */
  static final CommandPacket COMMAND_DEREGISTER_FOR_KEYBOARD_EVENTS = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_DEREGISTER_FOR_KEYBOARD_EVENTS);
  /* Command to abort a transaction */
  static final CommandPacket COMMAND_ABORT_TRANSACTION = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_ABORT_TRANSACTION);
  /* Command to check device information */
  static final CommandPacket COMMAND_GET_DEVICE_INFO = new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.APDU_COMMAND_GET_DEVICE_INFO);
  /* Max size of APDU data */
  private final static int DATA_MAX_SIZE = 255;
  /* Node Address */
  private byte nad;
  /* I-Block PCB */
  private byte pcb;
  /* Length of data */
  private byte len;
  /* CommandAPDU data */
  private CommandAPDU data;
  /* Checksum char(XOR) */
  private byte lrc;
  /* Raw command to send */
  private byte[] command;

  public CommandPacket(CommandAPDU data) {
    this(NAD_DEFAULT, PCB_DEFAULT, data);
  }

  /**
   * Constructor
   *
   * @param nad,  Node Address
   * @param pcb,  PCB
   * @param data, CommandAPDU
   */

  public CommandPacket(byte nad, byte pcb, CommandAPDU data) {
    this.nad = nad;
    this.pcb = pcb;
    // LEN is one byte, so APDUs that don't fit must be sent through getCommands.
    this.len = (byte) data.getBytes().length;
    this.data = data;
    lrc = 0;

    // LRC is the XOR of every byte before it. For example, NAD 01, PCB 00, LEN 02 and data AA BB
    // give 0x12.
    lrc ^= nad;
    lrc ^= pcb;
    lrc ^= len;
    byte[] dataBytes = data.getBytes();
    for (int i = 0; i < dataBytes.length; i++) {
      lrc ^= dataBytes[i];
    }
    // Four bytes of framing: NAD, PCB and LEN before the data, LRC after it.
    command = new byte[4 + dataBytes.length];
    command[0] = this.nad;
    command[1] = this.pcb;
    command[2] = this.len;
    System.arraycopy(dataBytes, 0, command, 3, dataBytes.length);
    command[command.length - 1] = lrc;
  }

  /**
   * Frames raw bytes with no CLA/INS/P1/P2 header; getCommands uses it for chained segments after
   * the first.
   */
  private CommandPacket(byte nad, byte pcb, byte[] dataBytes) {
    this.nad = nad;
    this.pcb = pcb;
    this.len = (byte) dataBytes.length;
    lrc = 0;

    lrc ^= nad;
    lrc ^= pcb;
    lrc ^= len;

    for (int i = 0; i < dataBytes.length; i++) {
      lrc ^= dataBytes[i];
    }
    command = new byte[4 + dataBytes.length];
    command[0] = this.nad;
    command[1] = this.pcb;
    command[2] = this.len;
    System.arraycopy(dataBytes, 0, command, 3, dataBytes.length);
    command[command.length - 1] = lrc;
  }

  public static CommandPacket getContinueTransactionCommand(byte[] onlineResponse) {
    CommandAPDU capdu = new CommandAPDU(0xDE, 0xD2, 0x00, 0x00, onlineResponse);
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, capdu);
  }

  static CommandPacket getNumericTipDataCommand(boolean isAmountBasedTipping) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getNumericTipDataCommand(isAmountBasedTipping));
  }

  static CommandPacket getStreamBinaryCommand(int paramP1, int paramP2, int dataOffset, int streamLenght, int timeout) {
    // Uses the default NAD and PCB through the one-argument constructor.
    return new CommandPacket(CommandAPDU.getStreamBinaryCommand(paramP1, paramP2, dataOffset, streamLenght, timeout));
  }

  static CommandPacket getStartTransactionCommand(long amount, int currencyCode, int transactionSeqNo, int transactionType, boolean isContactLessTransaction) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getStartTransactionCommand(amount, currencyCode, transactionSeqNo, transactionType, isContactLessTransaction));
  }

  static CommandPacket getContinueAuthTransactionCommand(byte[] data) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getContinueAuthTransactionCommand(data));
  }

  static CommandPacket getContinueAuthTransactionCommand(PaymentApplication application) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getContinueTransactionCommandWithSelectedAID(ByteArrayUtil.hexStringToByteArray(application.getAid())));
  }

  static CommandPacket getDummyCommand() {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, new CommandAPDU(ByteArrayUtil.hexStringToByteArray("D20100011E0A09506C6561736520696E736572740A096F722073776970652063617264")));
  }

  static CommandPacket getOnlinePinCommand(long amount, byte[] maskedPan, int currencyCode, int transactionSeqNo, int transactionType) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getOnlinePinCommand(amount, maskedPan, currencyCode, transactionSeqNo, transactionType));
  }

  /**
   * @param textToDisplay     display text on the PIN Pad
   * @param displaySystemIcons Whether or not to display the system icons
   * @return CommandPacket
   */
  static CommandPacket getDisplayTextCommand(byte[] textToDisplay, boolean displaySystemIcons) {

    if (displaySystemIcons) {
      return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getDisplayTextWithSystemIconsCommand(textToDisplay));
    }
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getDisplayTextWithoutSystemIconsCommand(textToDisplay));

  }

  /**
   * @param imageName name of the image to be displayed
   * @return CommandPacket
   */
  static CommandPacket getDisplayImageCommand(byte[] imageName) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getDisplayImageCommand(imageName));
  }

  /**
   * @param textData      text to be displayed (21 chars per line max, 3 lines max)
   * @param imageNameData name of the image
   * @param xText,        X offset of the first line of text
   * @param yText,        Y offset of the first line of text
   * @param xImg,         X offset of image
   * @param yImg,         Y offset of image
   * @return CommandPacket
   */
  static CommandPacket getDisplayMediaCommand(byte[] textData, byte[] imageNameData, int xText, int yText,
                                              int xImg, int yImg) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getDisplayMediaCommand(textData,
            imageNameData, xText, yText, xImg, yImg));
  }

  /**
   * @param imgIndex specified the number of screen on which the image will be displayed
   * @param idleImg  name of the image
   * @return CommandPacket
   */
  static CommandPacket getConfigureImageCommand(int imgIndex, byte[] idleImg) {
    return new CommandPacket(NAD_DEFAULT, PCB_DEFAULT, CommandAPDU.getConfigureImageCommand(imgIndex, idleImg));
  }

  public CommandAPDU getData() {
    return data;
  }

  /**
   * Signed byte, so a length above 127 reads back negative.
   */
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
   * Returns the internal array itself; changing it changes what is sent.
   */
  public byte[] getCommand() {
    return command;
  }

  /*
   * If the APDU data plus 5 header bytes fits in 255 bytes, returns
   * a list holding only this packet. Otherwise splits the data into
   * chained packets (PCB 1 on all but the last one).
   */
  public ArrayList<CommandPacket> getCommands() {
    ArrayList<CommandPacket> commands = new ArrayList<CommandPacket>();
    byte[] apduDataBytes = data.getData();
    int messageLen = apduDataBytes.length + 5;

    if (messageLen > DATA_MAX_SIZE) {
      // 250 data bytes plus the 5 header bytes fill the 255-byte limit of the first frame.
      byte[] chainedData = new byte[250];
      System.arraycopy(apduDataBytes, 0, chainedData, 0, chainedData.length);

      CommandAPDU tempAPDU = new CommandAPDU(data.getCLA(), data.getINS(), data.getP1(), data.getP2(), chainedData);

      // PCB 1 marks that more frames follow.
      commands.add(new CommandPacket(this.nad, (byte) 0x01, tempAPDU));

      int currentIndex = chainedData.length;
      while (currentIndex < apduDataBytes.length) {
        // Later frames carry raw data only, up to 255 bytes each. For example, 600 data bytes go
        // as 250 in the first APDU, then 255 with PCB 1, then 95 with PCB 0.
        int length = Math.min(255, apduDataBytes.length - currentIndex);
        chainedData = new byte[length];
        System.arraycopy(apduDataBytes, currentIndex, chainedData, 0, length);
        currentIndex += length;
        byte _pcb = 1;
        // Only the final segment gets PCB 0, which ends the chain.
        if (currentIndex >= apduDataBytes.length) {
          _pcb = 0;
        }
        CommandPacket temp = new CommandPacket(this.nad, _pcb, chainedData);
        commands.add(temp);
      }
    } else {
      // Returns this same instance, not a copy.
      commands.add(this);
    }

    return commands;
  }

}
