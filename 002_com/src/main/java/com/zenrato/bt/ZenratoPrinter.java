/*
 * Drives a Bluetooth serial printer that also returns card-reader data. BTConnection opens an
 * RFCOMM socket to a bonded device and starts two polling threads. RevThread copies incoming bytes
 * into the ring queue queueRead. WriThread parses that queue into card blocks and line codes, and
 * the private handler relays them to the host Handler given to setHandle. Output is spooled:
 * saveSpool, controlCommand, printSpoolForTTF and the printBitmap overloads append command bytes
 * to dataBuff at buffPos, and printSpool sends that spool either raw or, when dataProtocol is
 * true, as an escaped, checksummed frame. The spooling and printing methods return
 * NOT_OPEN_THE_PORT until BTConnection has set socketState.
 */
package com.zenrato.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one connection, one spool and one receive queue per instance; the socket, the flags and
 * the buffers are shared between the caller's thread and the two worker threads.
 */
public class ZenratoPrinter {
    //control command frame
    private static final byte FRAME_START = (byte)0xc0;
    /**
     * FRAME_START and FRAME_END bracket framed messages in both directions; inside a framed
     * payload, printSpool escapes these two bytes and 0x7D so that they appear only as delimiters.
     */
    private static final byte FRAME_END = (byte)0xc1;
    /**
     * Serves as the frame type byte for outgoing print data, as the type of incoming card-data
     * frames, and as the Message.what that carries card data to the host.
     */
    private static final byte DATA = (byte)0x44;
    /**
     * BTConnection sends a three-byte frame of this type twice; a framed reply of type
     * STATUS_RESPONSE makes portWriteThread set btproflag.
     */
    private static final byte STATUS_REQUEST = (byte)0x51;
    /**
     * The handler can forward this code, but portWriteThread only sets btproflag when it sees it
     * and posts no message.
     */
    private static final byte STATUS_RESPONSE = 0x53;
    //data frame
    private static final byte ETX = 0x03;
    /**
     * ETX, EOT, NACK and MSR_FAIL are matched in received bytes and also used unchanged as
     * Message.what codes for the host.
     */
    private static final byte EOT = 0x04;
    private static final byte NACK = 0x15;
    private static final byte MSR_FAIL = 0x4D;
    //LINE_CODE
    private static final byte ACK = 0x06;
    /**
     * Sent framed by printerResponse; ACK is the reply byte that portWriteThread forwards.
     */
    private static final byte ENQ = 0x05;

    // return values
    private static final int SUCCESS = 1;
    /**
     * SUCCESS is 1 and every failure code is negative, so callers can test the sign;
     * extractCardData instead returns a positive track length when it succeeds.
     */
    private static final int TIMEOUT = -1;
    private static final int FAIL = -2;
    private static final int BUFFER_OVERFLOW = -3;
    private static final int NOT_FOUND_IMAGE_FILE = -4;
    private static final int DEVICE_NOT_BONDED = -5;
    private static final int ALREADY_CONNECTED = -6;
    private static final int NOT_OPEN_THE_PORT = -7;
    private static final int BLUETOOTH_NOT_ENABLE = -8;

    /**
     * DIFFERENT_IMAGE_SIZE comes from the byte-array printBitmap overloads when the size stored in
     * the image header differs from the length the caller passed.
     */
    private static final int DIFFERENT_IMAGE_SIZE = -9;
    private static final int PRINTER_NO_RESPONSE = -10;

    /**
     * printConvertedImage compares the single error byte from BMPConvert with these codes; all of
     * them lie between -11 and -17, so the byte widens back to the same int (for example (byte)-11
     * compares equal to -11).
     */
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_195= -11;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_385 = -12;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_577 = -13;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_833 = -14;

    /**
     * INCORRECT_PAPER_SIZE_OF_PRINTER, FAIL_IMAGE_PROCESSING and FAIL_CREATE_BMP are only passed
     * through from the image converter's result.
     */
    private static final int INCORRECT_PAPER_SIZE_OF_PRINTER = -15;
    private static final int FAIL_IMAGE_PROCESSING = -16;
    private static final int FAIL_CREATE_BMP = -17;

    //Global Value
    private static byte[] MSRDataBuff;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * One million bytes; it sizes dataBuff, workBuff and the queue storage, so each instance holds
     * about three million bytes of buffers.
     */
    private static int BUFF_SIZE = 1000000;
    /**
     * The spool; bytes from index 0 up to buffPos are what printSpool will send.
     */
    private byte[] dataBuff = new byte[BUFF_SIZE];
    /**
     * Scratch area where printSpool builds the outgoing copy, framed or raw; it is cleared at the
     * start of every printSpool call.
     */
    private byte[] workBuff = new byte[BUFF_SIZE];
    /**
     * Next free index in dataBuff; controlCommand and saveSpool advance it, and printSpool (with
     * deleteSpool) and clearSpool reset it to 0.
     */
    private int buffPos=0;
    /**
     * Chosen per BTConnection call: true selects the framed format and the 9999-byte limits, false
     * sends the spool as it is.
     */
    private boolean dataProtocol;

    //for Read
    private serialQueue queueRead = new serialQueue();


    //for bluetooth
    private boolean socketState;
    /**
     * These keep-running flags are read by the thread loops; cancel, BTConnection and
     * BTDisConnection clear them, and a read error on the current socket clears interrupt_r.
     */
    private boolean interrupt_r;	// for bluetooth RevThread interrupt
    private boolean interrupt_w;	// for bluetooth WriThread interrupt
    /**
     * Set by portWriteThread when a STATUS_RESPONSE frame arrives; in framed mode BTConnection
     * reports SUCCESS only if it is set after its status requests.
     */
    private boolean btproflag;
    private BluetoothSocket socket;
    private BluetoothDevice btDevice;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The standard Serial Port Profile service UUID, used to open an RFCOMM socket to the printer.
     */
    private static final UUID UUID_SPP = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    ArrayAdapter<String> mArrayAdapter;

    /**
     * Receives the relayed messages; while it is null, the private handler drops everything it is
     * given.
     */
    public Handler hosthandle;

    /**
     * The handler passes MSRDataBuff through zenratoCard.CardBuff and sends the result to the host
     * as the obj of a DATA message.
     */
    private ZenratoCardBuff zenratoCard = new ZenratoCardBuff();
    private ZenratoImageConvertor zenratoImg = new ZenratoImageConvertor();

    /**
     * Created by BTConnection after socket is assigned, because each thread copies the socket
     * field when it is constructed.
     */
    RevThread revTh;
    WriThread wriTh;

    /**
     * Circular buffer in which qHead is the next write slot and qTail the next read slot; one slot
     * is left unused, so the queue holds at most BUFF_SIZE-1 bytes and equal indices mean empty.
     */
    class serialQueue {     //블루투스로 데이터를 읽기 위해 버퍼를 쌓는 Queue
        private byte[] qBuff;
        private int qHead = 0;
        private int qTail = 0;

        public serialQueue() {
            qBuff = new byte[BUFF_SIZE];
        }

        /**
         * The byte is returned through buf[0] so that the boolean can signal an empty queue; when
         * the queue is empty, buf keeps its previous contents.
         */
        public boolean getByte(byte[] buf) {
            if (getQueueSize() == 0)
                return false;
            buf[0] = qBuff[qTail++];
            qTail %= BUFF_SIZE;
            return true;
        }

        /**
         * Adding BUFF_SIZE keeps the result non-negative after qHead has wrapped; with qHead 5 and
         * qTail 999998 it gives (5-999998+1000000)%1000000 = 7 bytes.
         */
        public int getQueueSize() {
            return (qHead - qTail + BUFF_SIZE) % BUFF_SIZE;
        }

        /**
         * Refusing at BUFF_SIZE-1 stops qHead from catching up with qTail, which would make a full
         * queue look empty.
         */
        public boolean putByte(byte b) {
            if (getQueueSize() == (BUFF_SIZE - 1))
                return false;
            qBuff[qHead++] = b;
            qHead %= BUFF_SIZE;

            return true;
        }
        /**
         * Resets both indices so the queue is empty; printSpool calls this before each send so
         * that later replies are parsed from a clean queue.
         */
        public void queueClear() {
            qTail = 0;
            qHead = 0;
            zeroBytes(qBuff, BUFF_SIZE);
        }

        /**
         * All or nothing: if fewer than n bytes are queued, nothing is skipped and false is
         * returned.
         */
        public boolean skipByte(int n) {
            if (getQueueSize() < n)
                return false;
            qTail += n;
            qTail %= BUFF_SIZE;
            return true;
        }
    }

    /**
     * Sends buff[0..nToWrite) on the socket's output stream and returns SUCCESS,
     * NOT_OPEN_THE_PORT, BUFFER_OVERFLOW (framed mode above 9999 bytes) or TIMEOUT for any
     * IOException.
     */
    private int portWrite(byte[] buff, int nToWrite) {

        if (!socketState)
            return NOT_OPEN_THE_PORT;
        try {
            // A framed message is written in one call; the 9999 limit matches the four-digit
            // length field that printSpool puts in the header.
            if (dataProtocol) {
                if(nToWrite > 9999)
                    return BUFFER_OVERFLOW;

                outputStream =socket.getOutputStream();
                outputStream.write(buff, 0, nToWrite);
                outputStream.flush();
                return SUCCESS;
            }
            else{
                // Split data to write at a time
                int quotient = nToWrite / 100000;
                // In raw mode the data goes out in 100000-byte slices: for 250000 bytes the
                // quotient is 2 and the remainder 50000, so the writes cover 0..99999,
                // 100000..199999 and then 200000..249999.
                int remainder = nToWrite % 100000;
                outputStream = socket.getOutputStream();                    // write each

                // Up to 9999 bytes are written in a single call; longer data takes the sliced
                // path.
                if (nToWrite > 9999) {
                    for (int i = 0; i < quotient; i++) {
                        outputStream.write(buff, i * 100000, 100000);
                    }

                    outputStream.write(buff, 100000 * quotient, remainder);

                    outputStream.flush();
                    return SUCCESS;
                }
                else {
                    outputStream.write(buff, 0, nToWrite);          // write once at one time!
                    outputStream.flush();

                    return SUCCESS;
                }
            }
        } catch (IOException e) {
            // The caller cannot tell a dropped link from a failed write, because both come back as
            // TIMEOUT.
            return TIMEOUT;
        }
    }

    /**
     * Appends dataLength bytes of cmds to the spool without sending them; on overflow nothing is
     * copied and buffPos is unchanged.
     */
    public int controlCommand(byte[] cmds, int dataLength){

        if(!socketState)
            return NOT_OPEN_THE_PORT;
        // The limit is 9999 in framed mode and BUFF_SIZE in raw mode; with buffPos 9990, adding 20
        // bytes in framed mode gives 10010 and BUFFER_OVERFLOW.
        if(dataLength + buffPos > (dataProtocol ? 9999 : BUFF_SIZE))
            return BUFFER_OVERFLOW;

        System.arraycopy(cmds, 0, dataBuff, buffPos, dataLength);
        buffPos += dataLength;

        return SUCCESS;
    }

    // Spools the commands in turn; if one does not fit, none of them stays in the spool.
    private int spoolCommands(byte[]... cmds){
        // The start position is kept so that a failure part-way through can drop the commands
        // already spooled by this call.
        int startPos = buffPos;
        for(byte[] cmd : cmds){
            int result = controlCommand(cmd, cmd.length);
            if(result != SUCCESS){
                // Restores buffPos, so the bytes copied earlier are ignored and later appends
                // overwrite them.
                buffPos = startPos;
                return result;
            }
        }
        return SUCCESS;
    }

    /**
     * Spools a six-byte prefix (GS ! fontValue, then ESC E 1 or 0) followed by the text encoded in
     * the charset named by language; it returns FAIL for an unknown charset and BUFFER_OVERFLOW
     * when the text does not fit.
     */
    public int saveSpool(String language, String data, int fontValue,
                         boolean emphasis) {

        if (!socketState)
            return NOT_OPEN_THE_PORT;

        try {
            byte[] tmp = null;
            // Encoding happens before anything is written, so an unsupported charset name leaves
            // the spool untouched.
            tmp = data.getBytes(language);

            dataBuff[buffPos++] = 0x1d;
            dataBuff[buffPos++] = 0x21;
            dataBuff[buffPos++] = (byte) fontValue;
            dataBuff[buffPos++] = 0x1b; /*bold*/
            dataBuff[buffPos++] = 0x45; /*bold*/
            if (emphasis){
                // SUCCESS equals 1, so with emphasis the ESC E argument byte is 1.
                dataBuff[buffPos++] = (byte)SUCCESS;/*bold*/
            }else{
                dataBuff[buffPos++] = (byte)0x0; /*bold*/
            }
            int strSize = tmp.length;

            // The overflow check runs only after the prefix has been written, which is why the
            // overflow path moves buffPos back.
            if (strSize + buffPos > BUFF_SIZE){
                // Removes the six prefix bytes so that the failed call leaves buffPos where it
                // was.
                buffPos -= 6;
                return BUFFER_OVERFLOW;
            }
            System.arraycopy(tmp, 0, dataBuff, buffPos, strSize);
            buffPos += strSize;
        } catch (UnsupportedEncodingException e) {
            return FAIL;
        }
        return SUCCESS;
    }

    /**
     * Sends the spool, framed or raw, and returns portWrite's result; the spool is kept for
     * another send unless deleteSpool is true.
     */
    public int printSpool(boolean deleteSpool) {
        int transDataCnt = 0;
        int i = 0;
        // zeroBytes clears all of workBuff, so no bytes from an earlier, longer job stay behind
        // the new data.
        zeroBytes(workBuff, workBuff.length);

        if(!socketState)
            return NOT_OPEN_THE_PORT;

        // Frame layout: 0x00, FRAME_START, DATA, '1', four ASCII length digits, the escaped
        // payload, two escaped checksum bytes, FRAME_END; in the worst case this is 8 + 2*9999 + 4
        // + 1 = 20011 bytes, well inside workBuff.
        if(dataProtocol) {
            if(buffPos > 9999)
                return BUFFER_OVERFLOW;
            // Two XOR checksums are computed, one over the even-indexed spool bytes and one over
            // the odd-indexed ones.
            byte[] checkSum = new byte[2];
            int cnt = 0;

            //checkSum 검사
            for (cnt = 0; cnt < buffPos; cnt++) {
                // For spool bytes 0x10, 0x20, 0x30 the even sum is 0x10^0x30 = 0x20 and the odd
                // sum is 0x20.
                if ((cnt & 1) == 1)
                    checkSum[1] ^= dataBuff[cnt];
                else
                    checkSum[0] ^= dataBuff[cnt];
            }

            // The header takes eight bytes, so transDataCnt is 8 when the payload starts.
            workBuff[transDataCnt++] = (byte) 0x00; //Dummy Data
            workBuff[transDataCnt++] = FRAME_START;
            workBuff[transDataCnt++] = DATA;
            workBuff[transDataCnt++] = 0x31;

            // The length counts spool bytes before escaping; the 9999 check keeps it to four
            // digits, so 12 bytes become "0012".
            String dataLength = String.format("%04d", buffPos);
            byte[] test = dataLength.getBytes();
            workBuff[transDataCnt++] = test[0];
            workBuff[transDataCnt++] = test[1];
            workBuff[transDataCnt++] = test[2];
            workBuff[transDataCnt++] = test[3];

            for (i = 0; i < buffPos; i++) {
                // Each of 0xC0, 0xC1 and 0x7D is sent as 0x7D followed by the byte XOR 0x20 (0xC0
                // becomes 7D E0); each escape moves transDataCnt up by one, which shifts all later
                // positions i + transDataCnt.
                if ((dataBuff[i] != FRAME_START) && (dataBuff[i] != FRAME_END) && (dataBuff[i] != 0x7D)) {
                    workBuff[i + transDataCnt] = dataBuff[i];
                } else {
                    workBuff[i + transDataCnt] = 0x7D;
                    transDataCnt++;
                    workBuff[i + transDataCnt] = (byte) (dataBuff[i] ^ 0x20);
                }
            }

            // The loop leaves i equal to buffPos, so transDataCnt becomes 8 + buffPos + the number
            // of escapes.
            transDataCnt += i;

            // The checksum bytes are escaped by the same rule, because either one may equal a
            // delimiter or 0x7D.
            for (i = 0; i < 2; i++) {
                if ((checkSum[i] != FRAME_START) && (checkSum[i] != FRAME_END) && (checkSum[i] != 0x7D)) {
                    workBuff[i + transDataCnt] = checkSum[i];
                } else {
                    workBuff[i + transDataCnt] = 0x7D;
                    transDataCnt++;
                    workBuff[i + transDataCnt] = (byte) (checkSum[i] ^ 0x20);
                }
            }

            // Adds the two checksum bytes, then FRAME_END closes the frame.
            transDataCnt += i;
            workBuff[transDataCnt] = FRAME_END;
            transDataCnt++;

            // Clearing the queue before writing means the reply parsed by WriThread belongs to
            // this job and not to earlier traffic.
            queueRead.queueClear();
            int value = portWrite(workBuff, transDataCnt);
            // zeroBytes clears the whole of dataBuff whatever count it is given, so the spool is
            // empty afterwards.
            if(deleteSpool){
                zeroBytes(dataBuff, transDataCnt);
                buffPos = 0;
            }
            return value;
        }
        else {
            // Raw mode copies the spool unchanged, with no header, checksum or escaping.
            for (i = 0; i < buffPos; i++) {
                workBuff[i + transDataCnt] = dataBuff[i];
            }

            transDataCnt += i;

            queueRead.queueClear();
            int value = portWrite(workBuff, transDataCnt);
            if(deleteSpool){
                zeroBytes(dataBuff, transDataCnt);
                buffPos = 0;
            }
            return value;
        }
    }


    /**
     * Created with the no-argument Handler constructor, so it runs its messages on the Looper of
     * the thread that built this object; WriThread posts to it and it forwards each recognised
     * code to hosthandle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages received before setHandle, or with an unrecognised what, are dropped
            // without any effect.
            if (hosthandle!=null){
                if (msg.what == DATA) {
                    Object obj;
                    // MSRDataBuff is read when the message is handled, not when it was posted, and
                    // the converted object travels as the obj of the host's DATA message.
                    obj = zenratoCard.CardBuff(MSRDataBuff);
                    Message msg1 = Message.obtain(hosthandle, DATA, obj);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == MSR_FAIL) {
                    Message msg1 = Message.obtain(hosthandle, MSR_FAIL);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == ETX) {
                    Message msg1 = Message.obtain(hosthandle, ETX);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == EOT) {
                    Message msg1 = Message.obtain(hosthandle, EOT);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == NACK) {
                    Message msg1 = Message.obtain(hosthandle, NACK);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == STATUS_RESPONSE) {
                    Message msg1 = Message.obtain(hosthandle, STATUS_RESPONSE);
                    hosthandle.sendMessage(msg1);
                }
                else if (msg.what == ACK) {
                    Message msg1 = Message.obtain(hosthandle, ACK);
                    hosthandle.sendMessage(msg1);
                }
            }
        }
    };

    /**
     * Pulls track data out of a raw card block: input bytes from index 5 are copied with 0x1C
     * separators removed, copying stops at ETX, and the collected length must be 37, 76, 104, 113,
     * 141, 180 or 217; that length is returned and the bytes are written to output, while any
     * other length gives FAIL.
     */
    public int extractCardData(byte[] input, byte[] output) {
        if (!socketState)
            return NOT_OPEN_THE_PORT;
        int length = 0;
        int i = 0;
        int j = 0;
        int msrLength = input.length;
        byte[] tmp = new byte[msrLength];
        // output is cleared first, so a FAIL still leaves it all zero; output must have room for
        // at least the returned length.
        zeroBytes(output, output.length);

        // The first five bytes are skipped as block header; an input with a 0x1C, 37 track bytes
        // and then ETX after them returns 37.
        for (i = 5; i < msrLength; i++) // Start at position 5, copy to tmp from there
        {
            // Separators are left out of tmp and j, so they do not count toward the length.
            if (input[i] == (byte) 0x1C) // Skip tract separator
            {
                continue;
            } else if (input[i] == ETX) {
                length = j;
                break;
            }

            tmp[j++] = input[i];
        }

        // If no ETX is found, length stays 0 and the later length check returns FAIL.
        byte[] data = new byte[length];
        for (j = 0; j < length; j++) {
            data[j] = tmp[j];
        }

        //Copy tmp to output, for each tract length.
        if (length == 76) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 37) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 104) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 113) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 180) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 141) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else if (length == 217) {
            for (j = 0; j < length; j++) {
                output[j] = data[j];
            }
        } else {
            return FAIL; // other length (Errors) : Failed to extract
        }
        return length;
    }

    public void setHandle( Handler h ){
        hosthandle = h;
    }


    /**
     * Repeatedly runs portReadThread on the socket it captured when constructed, pausing 100 ms
     * between passes, until interrupt_r is cleared or BTConnection installs a different socket.
     */
    class RevThread extends Thread {
        /**
         * Captured at construction, so a thread left over from an older connection can tell that
         * it is stale by comparing this value with socket.
         */
        private final BluetoothSocket threadSocket = socket;

        @Override
        public void run() {
            try {
                // portReadThread blocks while it reads and returns only at end of stream, on a
                // full queue or on an IOException, so this loop mainly restarts after such
                // returns.
                do {
                    portReadThread(threadSocket);
                    Thread.sleep(100);
                } while (interrupt_r && threadSocket == socket);
            } catch (InterruptedException e) {
                // Restores the interrupt status that the sleep consumed before the finally block
                // runs.
                Thread.currentThread().interrupt();
            } finally {
                try {
                    // Only the thread for the current socket clears the shared flag, so a stale
                    // thread cannot stop the reader of a newer connection.
                    if(threadSocket == socket)
                        interrupt_r = false;
                    if(threadSocket != null)
                        threadSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Only clears the flag; a thread blocked in read leaves the loop when that read returns or
         * throws, for example after the socket is closed.
         */
        public void cancel() {
            interrupt_r = false;
        }
    }

    /**
     * Moves bytes from the socket's input stream into queueRead until the stream ends, the queue
     * has one free slot left, or an IOException occurs.
     */
    private void portReadThread(BluetoothSocket readSocket) {

        // Returns at once when the port is closed, which makes the RevThread loop a 100 ms idle
        // poll.
        if (!socketState || readSocket == null)
            return;

        int revCnt = 0;
        try {
            // The stream is fetched on every pass and also stored in the shared inputStream field.
            inputStream = readSocket.getInputStream();
            // stop reading once the queue has no more than 1 byte left
            while ((revCnt = inputStream.read()) != -1
                    && (BUFF_SIZE - queueRead.getQueueSize()) > 1) {
                queueRead.putByte((byte) revCnt);
            }
        } catch (IOException e) {
            // A later connection's flags are left alone.
            if (readSocket == socket) {
                // Clearing socketState makes the print calls return NOT_OPEN_THE_PORT, and
                // clearing interrupt_r ends the RevThread loop.
                socketState = false;
                interrupt_r = false;
            }
        }
    }


    /**
     * Polls queueRead every 100 ms through portWriteThread while interrupt_w is set and the
     * captured socket is still the current one; the Handler it gets is the one its parsed messages
     * go to.
     */
    class WriThread extends Thread {

        Handler handler;
        /**
         * Compared with socket in the loop and in finally, so a stale thread neither keeps running
         * nor clears the flag of a newer connection.
         */
        private final BluetoothSocket threadSocket = socket;

        WriThread(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
            try {
                do {
                    portWriteThread();
                    Thread.sleep(100);
                } while (interrupt_w && threadSocket == socket);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                try {
                    if(threadSocket == socket)
                        interrupt_w = false;
                    if(threadSocket != null)
                        threadSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel() {
            interrupt_w = false;
        }
    }

    /**
     * Drains queueRead one byte at a time and reacts to three leading bytes: 0x02 starts a card
     * block, ESC M '1' reports a card read failure, and FRAME_START starts a framed reply; other
     * bytes are dropped. It returns TIMEOUT on both return paths, and WriThread ignores the value.
     */
    private int portWriteThread() {
        byte[] ucTmp = new byte[1];
        int i = 0;

        if (!socketState)
            return TIMEOUT;

        try {
            // Ends when getByte finds the queue empty; the bytes of one message are taken inside
            // the branches.
            while (queueRead.getByte(ucTmp)) {

                // The 500 ms sleep lets the rest of the block arrive, and qSize is the queued
                // count minus one; with fewer than two bytes left the 0x02 is dropped and parsing
                // goes on.
                if (ucTmp[0] == (byte)0x02) {
                    int qSize = 0;
                    i = 0;
                    // The sleep also pauses WriThread, so nothing else is parsed during it.
                    Thread.sleep(500);
                    // With 40 bytes queued after 0x02, qSize is 39 and the buffer holds 0x02, the
                    // type byte and 37 further bytes, leaving two bytes in the queue for the next
                    // pass.
                    qSize = queueRead.getQueueSize()-1;
                    if (qSize < 2)
                        continue;
                    // Replacing the static buffer affects whatever DATA message the handler has
                    // not yet processed, because the handler reads it when it runs.
                    MSRDataBuff = new byte[qSize];
                    MSRDataBuff[i++] = ucTmp[0];
                    // If the type byte is not one of 0x43 to 0x47, the buffer holds only the 0x02
                    // and zeros, and nothing is posted.
                    queueRead.getByte(ucTmp);


                    if(ucTmp[0]==(byte)0x43 || ucTmp[0] ==(byte)0x44 ||
                            ucTmp[0]==(byte)0x45 || ucTmp[0] ==(byte)0x46 ||
                            ucTmp[0]==(byte)0x47)
                    {
                        MSRDataBuff[i++] = ucTmp[0];

                        // Reads a fixed count of qSize-2 bytes whether or not ETX comes earlier,
                        // so bytes after ETX are also stored.
                        for (i = 2; i < qSize; i++) {
                            queueRead.getByte(ucTmp);

                            if (ucTmp[0] == ETX) {
                                MSRDataBuff[i] = ucTmp[0];
                                // arg1 carries the index of ETX, but the handler reads MSRDataBuff
                                // directly and does not look at arg1.
                                Message msg = Message.obtain(handler, DATA, i, 0);
                                handler.sendMessage(msg);
                            }
                            else
                                MSRDataBuff[i] = ucTmp[0];
                        }
                    }


                }
                else if (ucTmp[0] == (byte)0x1b)
                {
                    // Each getByte here may find the queue empty; ucTmp then keeps the previous
                    // byte, and the next comparison is made against that byte.
                    queueRead.getByte(ucTmp);
                    if (ucTmp[0] == (byte)0x4d)
                    {
                        queueRead.getByte(ucTmp);
                        if(ucTmp[0] == 0x31)
                        {
                            Message msg = Message.obtain(handler, MSR_FAIL);
                            handler.sendMessage(msg);
                        }
                    }
                }
                else if (ucTmp[0] == FRAME_START) {
                    // The 500 ms wait gives the whole reply time to arrive before its type byte is
                    // read.
                    i = 0;
                    Thread.sleep(500);      // wait for the rest of the frame
                    queueRead.getByte(ucTmp);

                        if (ucTmp[0] == DATA){
                            queueRead.skipByte(5);  // Skip 5 unnecessary status bytes except FRAME_START in communication protocol format
                            // Taken after the skip, so it counts the track bytes plus whatever
                            // trails them in the queue.
                            int qSize = queueRead.getQueueSize();
                            MSRDataBuff = new byte[Math.max(qSize - 5, 0)];      // 5 unnecessary bytes are excluded in the MSRDataBuffer. Only tract data will be extracted.

                            // Copies until ETX; bytes beyond the buffer's length are read and
                            // discarded.
                            for (i = 0; i < qSize; i++) {
                                queueRead.getByte(ucTmp);

                                if (ucTmp[0] == ETX) {
                                    break;
                                } else if (i < MSRDataBuff.length) {
                                    MSRDataBuff[i] = ucTmp[0];
                                }
                            }
                            // only reached ETX if the loop was left early
                            if (i < qSize && i < MSRDataBuff.length) {
                                // With 20 bytes queued after the skip, the buffer has 15 entries;
                                // an ETX at position 10 ends the loop with i = 10, is stored
                                // there, and DATA is posted, while an ETX at position 15 or later
                                // posts nothing.
                                MSRDataBuff[i] = ucTmp[0];
                                Message msg = Message.obtain(handler, DATA);
                                handler.sendMessage(msg);
                            }
                        }
                    else if (ucTmp[0] == NACK) {

                        // NACK, EOT, ETX and ACK replies are posted as bare codes; the handler
                        // sends the same code on to the host.
                        Message msg= Message.obtain(handler, NACK, 0, 0, 0);
                            handler.sendMessage(msg);
                        }
                    else if (ucTmp[0] == EOT) {

                        Message msg= Message.obtain(handler, EOT, 0, 0, 0);
                            handler.sendMessage(msg);
                        }
                    else if (ucTmp[0] == ETX) {

                        Message msg= Message.obtain(handler, ETX, 0, 0, 0);
                            handler.sendMessage(msg);
                        }
                    else if (ucTmp[0] == STATUS_RESPONSE) {

                            // Sets the flag instead of posting a message; BTConnection reads it
                            // after its status requests to decide between SUCCESS and
                            // PRINTER_NO_RESPONSE.
                            btproflag = true;
                        }
                    else if(ucTmp[0]==ACK){
                        Message msg= Message.obtain(handler, ACK, 0, 0, 0);
                        handler.sendMessage(msg);
                    }
                }

            }

        } catch (InterruptedException e) {
            // A sleep interrupted during parsing ends this pass; the thread goes on to its next
            // loop iteration.
            e.printStackTrace();
        }

        // After a normal drain the queue is empty and this call removes nothing; after an
        // interrupt it drops one queued byte.
        queueRead.getByte(ucTmp);
        return TIMEOUT;
    }



    /**
     * Asks the printer to cancel card reading; it does not check socketState, but portWrite
     * returns NOT_OPEN_THE_PORT when the port is closed, and the result is discarded.
     */
    public void cardCancel() {
        if(dataProtocol) {
            // Built in the same layout as printSpool's frames: the length "0001" (0x30 0x30 0x30
            // 0x31), a single EOT payload byte, then the checksum pair EOT and 0x00, since the
            // lone payload byte is at an even index.
            byte[] cardCancel = {0x00, FRAME_START, DATA, 0x31, 0x30, 0x30, 0x30, 0x31, EOT, EOT, 0x00, FRAME_END};
            portWrite(cardCancel, cardCancel.length);
        }
        else{
            // In raw mode a single EOT byte is sent.
            byte[] cardCancel = {EOT};
            portWrite(cardCancel, cardCancel.length);
        }
    }

    /**
     * Drops everything spooled so far; nothing is sent.
     */
    public void clearSpool() {
        buffPos = 0;
        zeroBytes(dataBuff, BUFF_SIZE);
    }

    /**
     * The new array is replaced by zerobuff before the fill, so the whole of zerobuff is zeroed
     * and len has no effect on how much is cleared.
     */
    public void zeroBytes(byte[] zerobuff, int len){
        byte[] zeroByteArray = new byte[len];
        zeroByteArray = zerobuff;
        Arrays.fill(zeroByteArray, (byte) 0x00);
    }

    /**
     * Closes the current connection: it clears the flags, stops both worker threads and closes the
     * socket. It returns SUCCESS when the socket ends up null, FAIL when there was no socket, and
     * FAIL when closing threw and the socket was not cleared.
     */
    public int BTDisConnection() {

        if (socket != null) {
            try {
                socketState = false;
                btproflag = false;
                // cancel only clears flags; closing the socket next is what makes a read blocked
                // in RevThread throw and return.
                revTh.cancel();
                wriTh.cancel();
                // If close throws, the catch returns FAIL, and the finally block then makes a
                // second close attempt and sets socket to null.
                socket.close();
                socket = null;
            }  catch (IOException e) {
                return FAIL;
            }
            finally {
                try {
                    // A return in finally replaces the result of the try block, so the normal path
                    // ends with SUCCESS here.
                    if(socket == null)
                        return SUCCESS;
                    socket.close();
                    socket = null;
                } catch (IOException e1) { }
            }
        }
        else{
            // With no socket, the flags are still cleared so that the worker loops stop and print
            // calls are refused.
            socketState = false;
            btproflag = false;
            interrupt_r = false;
            interrupt_w = false;
            return FAIL;
        }

        return SUCCESS;
    }

    /**
     * Connects to the bonded device at address over SPP and records protocol in dataProtocol. It
     * returns SUCCESS, ALREADY_CONNECTED, TIMEOUT (no adapter), BLUETOOTH_NOT_ENABLE,
     * DEVICE_NOT_BONDED, FAIL, or PRINTER_NO_RESPONSE when framed mode gets no status reply.
     */
    public int BTConnection(String address, boolean protocol) {
        btproflag = false;
        socketState = false;
        interrupt_r = false;
        interrupt_w = false;
        // dataProtocol is updated before the reuse check, so an existing connection switches to
        // the newly requested mode.
        dataProtocol = protocol;

        // An open socket is reused: the flags are raised again and no new connection or status
        // exchange is made.
        if (socket != null) {
            socketState = true;
            interrupt_r = true;
            interrupt_w = true;
            if(dataProtocol)
                btproflag = true;
            else
                btproflag = false;

            return ALREADY_CONNECTED;
        }

        // getDefaultAdapter returns null on a device without Bluetooth, which is reported as
        // TIMEOUT.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            btproflag = false;
            socketState = false;
            interrupt_r = false;
            interrupt_w = false;
            socket = null;
            return TIMEOUT;
        }
        // Each early failure also leaves socket null, so the next call does not take the reuse
        // branch.
        if (!mBluetoothAdapter.isEnabled()) {
            btproflag = false;
            socketState = false;
            interrupt_r = false;
            interrupt_w = false;
            socket = null;
            return BLUETOOTH_NOT_ENABLE;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        btDevice = mBluetoothAdapter.getRemoteDevice(address);
        // Check if the device is already paired
        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            btproflag = false;
            socketState = false;
            interrupt_r = false;
            interrupt_w = false;
            socket = null;
            return DEVICE_NOT_BONDED;
        }
        try {
            // createRfcommSocketToServiceRecord with the SPP UUID, followed by a connect that
            // blocks until the link is up or throws IOException.
            socket = btDevice.createRfcommSocketToServiceRecord(UUID_SPP);
            socket.connect();
            // socketState must be true before the threads start, because portReadThread and
            // portWriteThread return at once while it is false.
            socketState = true;

            interrupt_r = true;
            interrupt_w = true;

            //Read Thread
            revTh = new RevThread();
            // Both threads copy socket when they are constructed, so they are created only after
            // the new socket has been assigned.
            revTh.start();

            //Write Thread
            wriTh = new WriThread(handler);
            wriTh.start();

            // Two status requests 500 ms apart give WriThread about one second to see a
            // STATUS_RESPONSE frame and set btproflag.
            if(dataProtocol) {
                byte[] STATUS_REQUESTFrame = {FRAME_START, STATUS_REQUEST, FRAME_END};
                for (int cnt = 0; cnt < 2; cnt++) {
                    portWrite(STATUS_REQUESTFrame, STATUS_REQUESTFrame.length);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            try {
                socketState = false;
                btproflag = false;
                interrupt_r = false;
                interrupt_w = false;
                if (socket != null)
                    socket.close();
                socket = null;
                return FAIL;
            } catch (IOException e1) {
                btproflag = false;
                socketState = false;
                interrupt_r = false;
                interrupt_w = false;
                socket = null;
                e1.printStackTrace();
            }
        }
        // When the connect threw and the catch returned FAIL, control does not reach this point;
        // the checks below cover a completed connect.
        if(dataProtocol){
            // No status reply means the link is up but the printer is not answering in framed
            // mode, so the connection is torn down.
            if(btproflag){
                return SUCCESS;
            }
            else{
                socketState = false;
                // Cancelling the threads and closing the socket makes them leave their loops, as
                // in BTDisConnection.
                revTh.cancel();
                wriTh.cancel();

                try{
                    socket.close();
                    socket = null;
                    return PRINTER_NO_RESPONSE;
                }catch(Exception e){
                    e.printStackTrace();
                    btproflag = false;
                    socketState = false;
                    interrupt_r = false;
                    interrupt_w = false;
                    return TIMEOUT;
                }
            }
        }else{
            // In raw mode socketState is still true unless the reader has already hit an
            // IOException on the new socket.
            if (socketState) {
                return SUCCESS;
            } else {
                socketState = false;
                btproflag = false;
                revTh.cancel();
                wriTh.cancel();
                try{
                    socket.close();
                    socket = null;
                    return FAIL;
                }catch(Exception e){
                    e.printStackTrace();
                    return TIMEOUT;
                }
            }
        }
    }


    /**
     * Spools a 1-bit BMP file: BitmapFactory supplies its width and height, the pixels are read
     * from byte offset 62 of the file, flipped to top-down row order, stripped of padding bits,
     * and spooled with ESC X 4 headers, as one block below 256 rows and in 255-row bands
     * otherwise.
     */
    public int printBitmap(String bmpPath) throws IOException {
        if ( !socketState )
            return NOT_OPEN_THE_PORT;

        byte[] ESC_L = {0x1b,0x4c};
        byte[] FF = {0x1b,0x0c};
        byte[] CAN = {0x18};

        // A missing file returns NOT_FOUND_IMAGE_FILE and spools nothing.
        File file = new File(bmpPath);
        if(file.exists())
        {
            Bitmap originalImg = BitmapFactory.decodeFile(bmpPath);
            int width = originalImg.getWidth();
            int height = originalImg.getHeight();
            // Rows are padded to whole 32-bit words: width 200 gives 200/32 = 6 plus 1 for the
            // remainder, so 7*4 = 28 bytes per row.
            int byteperline = (width/32 + (width%32 == 0?0:1))*4;
            DataInputStream dis = new DataInputStream(new FileInputStream(file));	int i=0;
            int imgsize = byteperline*height;

            // In framed mode the pixel data must fit in one 9999-byte frame; the stream is closed
            // before returning.
            if(dataProtocol&&imgsize>9999){
                dis.close();
                return BUFFER_OVERFLOW;
            }

            byte[] bmpbuff = new byte[imgsize];
            byte[] bmpdata = new byte[imgsize];
            zeroBytes(bmpbuff, bmpbuff.length);
            zeroBytes(bmpdata, bmpdata.length);

            // Skipping 58 bytes places the next three reads at offsets 58 to 60, which are
            // compared with FF FF FF.
            dis.skipBytes(58);

            boolean bmpBlack = false;
            byte[] bwData = new byte[3];
            // The flag is recomputed on each pass, so only the check after all three bytes are
            // read counts; when all three are 0xFF every pixel byte is inverted below.
            for(i=0;i<3;i++){
                bwData[i] = (byte) dis.read();
                if(bwData[0]==-1&&bwData[1]==-1&&bwData[2]==-1)
                    bmpBlack=true;
                else
                    bmpBlack=false;
            }

            // Skipping offset 61 makes the pixel data start at offset 62.
            dis.skipBytes(1);

            // Reads exactly byteperline*height bytes; at end of file read returns -1, which
            // becomes 0xFF, or 0x00 after inversion.
            for(i=0;i<imgsize;i++){
                if(bmpBlack)
                    bmpbuff[i] = (byte) (dis.read()^0xff);
                else
                    bmpbuff[i] = (byte) dis.read();
            }


            // BMP rows are stored bottom-up, so output row y is taken from the stored row that is
            // y+1 rows from the end of the buffer.
            if(width%32==0){
                for(int y=0, v=0;y<height;y++)
                {
                    for(int x=0;x<byteperline;x++,v++)
                    {
                        bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                    }
                }
            }else{
                for(int y=0,v=0;y<height;y++)
                {
                    for(int x=0;x<byteperline;x++)
                    {
                        if(x<width/8){
                            bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                            v++;
                        }else if(x==width/8){
                            // The byte at index width/8 keeps only its top width%8 bits: for width
                            // 203, width/8 = 25 and 0xff<<5 keeps 0xE0; with width%8 = 0 the
                            // mask's low byte is 0 and the byte is cleared.
                            bmpdata[v] = (byte) (bmpbuff[(imgsize-byteperline*(y+1)+x)] & (0xff<<(8-(width%8))));
                            v++;
                        }else{
                            // Shifting left by 8 and then casting to byte leaves 0, so the padding
                            // bytes after the boundary byte are sent as zero.
                            bmpdata[v] = (byte) ((bmpbuff[(imgsize-byteperline*(y+1)+x)]<<8));
                            v++;
                        }
                    }
                }
            }

            dis.close();
            // Heights up to 255 fit in the single row-count byte of ESC X 4, so the image goes as
            // one block.
            if(height<256)//=== 1ticket 만 출력되면됨
            {
                byte[] Esc_X_4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)height};
                // spoolCommands keeps the header and the data together: if either one does not
                // fit, neither stays in the spool.
                return spoolCommands(Esc_X_4, bmpdata);
            }
            else{
                // In the banded path the result of each controlCommand is ignored, so a band that
                // does not fit is left out and SUCCESS is still returned.
                controlCommand(ESC_L, ESC_L.length);
                byte[] ESC_W = {0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03, (byte)0xFF, 0x00};
                controlCommand(ESC_W, ESC_W.length);

                // 1020 = 255*4, so this equals 255 rows of byteperline bytes: width 384 gives 48
                // bytes per row and 12240 bytes per band.
                int img_size_once = 1020 * (width/32 + 1);
                if(   width%32==0  )
                    img_size_once = 1020 * (width/32 );
                int repeat;
                // Each full band is CAN, ESC X 4 with 255 rows, its data, then ESC FF; height 600
                // gives two full bands covering 510 rows.
                for( repeat = 0 ; repeat < height / 255 ; repeat++)
                {
                    controlCommand(CAN, CAN.length);
                    byte [] img_tmp = new byte[img_size_once];
                    System.arraycopy(bmpdata, img_size_once*repeat	, img_tmp, 0, img_size_once);
                    byte[] Esc_X_4_2 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)0xFF};
                    controlCommand(Esc_X_4_2, Esc_X_4_2.length);
                    controlCommand(img_tmp, img_tmp.length);
                    controlCommand(FF, FF.length);

                }
                controlCommand(CAN, CAN.length);
                // The last band carries height-255*repeat rows: for height 600 that is 90 rows and
                // 90*48 = 4320 bytes at width 384, and for height 510 it is an empty band.
                byte[] ESC_W_2 = {0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,	(byte)(height-255*(repeat)), 0x00};
                controlCommand(ESC_W_2, ESC_W_2.length);
                byte[] Esc_X_4_2_3 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)(height-255*(repeat))};
                controlCommand(Esc_X_4_2_3, Esc_X_4_2_3.length);
                byte [] img_tmp_2 = new byte[imgsize-img_size_once*(repeat)];
                System.arraycopy(bmpdata, img_size_once*repeat,img_tmp_2 ,0  ,imgsize-img_size_once*(repeat));
                controlCommand(img_tmp_2, img_tmp_2.length);
                return SUCCESS;

            }
        }else
            return NOT_FOUND_IMAGE_FILE;
    }

    /**
     * Spools an in-memory 1-bit BMP; it reads the total size, width and height from the
     * little-endian header fields at offsets 2, 18 and 22, then converts and spools the pixels in
     * the same way as the file overload, but it also sends ESC W with the height in the
     * single-block case.
     */
    public int printBitmap(byte[] bmpfile, int bmpLenth) {
        if ( !socketState )
            return NOT_OPEN_THE_PORT;
        byte[] ESC_L = {0x1b,0x4c};
        byte[] FF = {0x1b,0x0c};
        byte[] CAN = {0x18};

        // Offset 2 holds the BMP file-size field, least significant byte first, so bmpfile[5] is
        // the top byte.
        int imgSize_1 = (int)bmpfile[5];
        int imgSize_2 = (int)bmpfile[4];
        int imgSize_3 = (int)bmpfile[3];
        int imgSize_4 = (int)bmpfile[2];

        if(imgSize_1<0)
            imgSize_1 +=256;
        else if(imgSize_2<0)
            imgSize_2 +=256;
        else if(imgSize_3<0)
            imgSize_3 +=256;
        else if(imgSize_4<0)
            imgSize_4 +=256;

        // (x<<24)>>>k keeps the low eight bits of x at the right position, so a negative byte adds
        // its unsigned value whether or not the +256 step changed it; bytes 0x80, 0x01, 0, 0 at
        // offsets 18 to 21 give width 128 + 256 = 384.
        imgSize_1 = imgSize_1<<24;
        imgSize_2 = ((imgSize_2<<24)>>>8);
        imgSize_3 = ((imgSize_3<<24)>>>16);
        imgSize_4 = ((imgSize_4<<24)>>>24);
        int imgSize = imgSize_1|imgSize_2|imgSize_3|imgSize_4;

        // In framed mode the whole file must be at most 9999 bytes, and in both modes the header
        // size must equal bmpLenth, or nothing is spooled.
        if(dataProtocol&&imgSize>9999){
            return BUFFER_OVERFLOW;
        }
        else if(imgSize!=bmpLenth){
            return DIFFERENT_IMAGE_SIZE;
        }

        // Width and height are decoded in the same way from offsets 18 and 22.
        int width_1 = (int)bmpfile[21];
        int width_2 = (int)bmpfile[20];
        int width_3 = (int)bmpfile[19];
        int width_4 = (int)bmpfile[18];

        if(width_1<0)
            width_1 +=256;
        else if(width_2<0)
            width_2 +=256;
        else if(width_3<0)
            width_3 +=256;
        else if(width_4<0)
            width_4 +=256;

        width_1 = width_1<<24;
        width_2 = ((width_2<<24)>>>8);
        width_3 = ((width_3<<24)>>>16);
        width_4 = ((width_4<<24)>>>24);
        int width = width_1|width_2|width_3|width_4;

        int height_1 = (int)bmpfile[25];
        int height_2 = (int)bmpfile[24];
        int height_3 = (int)bmpfile[23];
        int height_4 = (int)bmpfile[22];

        if(height_1<0)
            height_1 +=256;
        else if(height_2<0)
            height_2 +=256;
        else if(height_3<0)
            height_3 +=256;
        else if(height_4<0)
            height_4 +=256;

        height_1 = height_1<<24;
        height_2 = ((height_2<<24)>>>8);
        height_3 = ((height_3<<24)>>>16);
        height_4 = ((height_4<<24)>>>24);
        int height = height_1|height_2|height_3|height_4;


        // Same 32-bit row padding as in the file overload.
        int byteperline = (width/32 + (width%32 == 0? 0:1))*4;
        int i=0;
        int imgsize = byteperline*height;
        byte[] bmpdata = new byte[imgsize];
        zeroBytes(bmpdata, bmpdata.length);

        byte[] bmpbuff = new byte[imgsize];
        zeroBytes(bmpbuff, bmpbuff.length);

        boolean bmpBlack = false;
        byte[] bwData = new byte[3];
        // Offsets 58 to 60 are the same three bytes the file overload tests; all 0xFF inverts the
        // pixel bytes.
        for(i=0; i<3; i++){
            bwData[i] = bmpfile[i+58];
            if(bwData[0]==-1&&bwData[1]==-1&&bwData[2]==-1)
                bmpBlack=true;
            else
                bmpBlack=false;
        }

        // Pixel bytes start at offset 62, so bmpfile must hold at least 62 + byteperline*height
        // bytes.
        for(i=0; i<imgsize; i++){
            if(bmpBlack){
                bmpbuff[i] = (byte) (bmpfile[i+62]^0xff);
            }else{
                bmpbuff[i] = bmpfile[i+62];
            }
        }

        if(width%32==0){
            for(int y=0, v=0;y<height;y++)
            {
                for(int x=0;x<byteperline;x++,v++)
                {
                    bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                }
            }
        }else{
            for(int y=0,v=0;y<height;y++)
            {
                for(int x=0;x<byteperline;x++)
                {
                    if(x<width/8){
                        bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                        v++;
                    }else if(x==width/8){
                        bmpdata[v] = (byte) (bmpbuff[(imgsize-byteperline*(y+1)+x)] & (0xff<<(8-(width%8))));
                        v++;
                    }else{
                        bmpdata[v] = (byte) ((bmpbuff[(imgsize-byteperline*(y+1)+x)]<<8));
                        v++;
                    }
                }
            }
        }

        // Below 256 rows the height fits in one byte of both ESC W and ESC X 4.
        if(height<256){//=== 1ticket 만 출력되면됨
            byte[] ESC_W = {0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03, (byte)height, 0x00};
            byte[] Esc_X_4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)height};
            // ESC W, the ESC X 4 header and the pixels are spooled together or not at all.
            return spoolCommands(ESC_W, Esc_X_4, bmpdata);
        }
        else{
            // One band is 255 rows of byteperline bytes, the same as in the file overload.
            int img_size_once =0;
            if(   width%32==0  )
                img_size_once=1020 * (width/32  );
            else
                img_size_once = 1020 * (width/32 + 1);

            controlCommand(ESC_L, ESC_L.length);
            byte[] ESC_W = {0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,	(byte)0xFF, 0x00};
            controlCommand(ESC_W, ESC_W.length);

            int repeat;
            for( repeat = 0 ; repeat < height / 255 ; repeat++)
            {
                controlCommand(CAN, CAN.length);
                byte [] img_tmp = new byte[img_size_once];
                System.arraycopy(bmpdata, img_size_once*repeat	, img_tmp, 0, img_size_once);
                byte [] Esc_X4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)0xFF};
                controlCommand(Esc_X4, Esc_X4.length);

                controlCommand(img_tmp, img_tmp.length);
                controlCommand(FF, FF.length);

            }
            // After the full bands, CAN and a closing ESC W and ESC X 4 give the remaining row
            // count before the last slice of pixels.
            controlCommand(CAN, CAN.length);
            byte[] ESC_W_1 = {0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,	(byte)(height-255*(repeat)), 0x00};
            controlCommand(ESC_W_1, ESC_W_1.length);
            byte [] Esc_X4_1 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)(height-255*(repeat))};
            controlCommand(Esc_X4_1, Esc_X4_1.length);

            byte [] img_tmp_2 = new byte[imgsize-img_size_once*(repeat)];
            System.arraycopy(bmpdata, img_size_once*repeat,img_tmp_2 ,0  ,imgsize-img_size_once*(repeat));

            controlCommand(img_tmp_2, img_tmp_2.length);

            return SUCCESS;

        }

    }

    /**
     * Same conversion as the file overload, but ESC W carries the caller's xL, xH, yL and yH; each
     * command is spooled on its own, so a failed append leaves the earlier ones in place.
     */
    public int printBitmap(String bmpPath, int xL, int xH,int yL, int yH) throws IOException {
        if ( !socketState )
            return NOT_OPEN_THE_PORT;
        byte[] ESC_L = {0x1b,0x4c};
        byte[] FF = {0x1b,0x0c};
        byte[] CAN = {0x18};

        // ESC L is spooled before the file check, so it stays in the spool even when
        // NOT_FOUND_IMAGE_FILE is returned.
        controlCommand(ESC_L, ESC_L.length);
        File file = new File(bmpPath);
        if(file.exists())
        {
            Bitmap originalImg = BitmapFactory.decodeFile(bmpPath);
            int width = originalImg.getWidth();
            int height = originalImg.getHeight();
            int byteperline = (width/32 + (width%32 == 0?0:1))*4;
            DataInputStream dis = null;
            dis = new DataInputStream(new FileInputStream(file));	int i=0;
            int imgsize = byteperline*height;
            if(dataProtocol&&imgsize>9999){
                dis.close();
                return BUFFER_OVERFLOW;
            }


            byte[] bmpbuff = new byte[imgsize];
            byte[] bmpdata = new byte[imgsize];
            zeroBytes(bmpbuff, bmpbuff.length);
            zeroBytes(bmpdata, bmpdata.length);

            dis.skipBytes(58);

            boolean bmpBlack = false;
            byte[] bwData = new byte[3];
            for(i=0;i<3;i++){
                bwData[i] = (byte) dis.read();
                if(bwData[0]==-1&&bwData[1]==-1&&bwData[2]==-1)
                    bmpBlack=true;
                else
                    bmpBlack=false;
            }

            dis.skipBytes(1);

            for(i=0;i<imgsize;i++){
                if(bmpBlack)
                    bmpbuff[i] = (byte) (dis.read()^0xff);
                else
                    bmpbuff[i] = (byte) dis.read();
            }


            if(width%32==0){
                for(int y=0, v=0;y<height;y++)
                {
                    for(int x=0;x<byteperline;x++,v++)
                    {
                        bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                    }
                }
            }else{
                for(int y=0,v=0;y<height;y++)
                {
                    for(int x=0;x<byteperline;x++)
                    {
                        if(x<width/8){
                            bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                            v++;
                        }else if(x==width/8){
                            bmpdata[v] = (byte) (bmpbuff[(imgsize-byteperline*(y+1)+x)] & (0xff<<(8-(width%8))));
                            v++;
                        }else{
                            bmpdata[v] = (byte) ((bmpbuff[(imgsize-byteperline*(y+1)+x)]<<8));
                            v++;
                        }
                    }
                }
            }

            dis.close();
            if(height<256)//=== 1ticket 만 출력되면됨
            {
                // The short path puts the caller's x and y bytes in ESC W, followed by ESC X 4 and
                // the pixel data.
                byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH, (byte)yL, (byte)yH, 0x64, 0x03, (byte)height, 0x00};
                controlCommand(ESC_W, ESC_W.length);
                byte [] Esc_X4 =  {0x1b, 0x58, 0x34, (byte)byteperline, (byte)height};
                controlCommand(Esc_X4, Esc_X4.length);
                controlCommand(bmpdata, bmpdata.length);
                return SUCCESS;
            }
            else{
                int img_size_once = 1020 * (width/32 + 1);
                int repeat;
                if(   width%32==0  )
                    img_size_once = 1020 * (width/32  );
                for( repeat = 0 ; repeat < height / 255 ; repeat++)
                {
                    // Only the first band uses yL and yH; later bands and the last band send zero
                    // for the y bytes.
                    if(repeat==0){
                        byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                                , (byte)yL, (byte)yH
                                , 0x64, 0x03,	(byte)0xFF, 0x00};
                        controlCommand(ESC_W, ESC_W.length);
                    }else{
                        byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                                , 0x00, 0x00
                                , 0x64, 0x03,	(byte)0xFF, 0x00};
                        controlCommand(ESC_W, ESC_W.length);
                    }
                    controlCommand(CAN, CAN.length);
                    byte [] img_tmp = new byte[img_size_once];
                    System.arraycopy(bmpdata, img_size_once*repeat	, img_tmp, 0, img_size_once);
                    byte [] Esc_X4 =  {0x1b, 0x58, 0x34, (byte)byteperline, (byte)0xFF};
                    controlCommand(Esc_X4, Esc_X4.length);

                    controlCommand(img_tmp, img_tmp.length);
                    controlCommand(FF, FF.length);

                }
                controlCommand(CAN, CAN.length);
                // The last band's ESC W is followed by an extra CAN before its ESC X 4.
                byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                        , 0x00, 0x00
                        , 0x64, 0x03,	(byte)(height-255*(repeat)), 0x00};
                controlCommand(ESC_W, ESC_W.length);
                controlCommand(CAN, CAN.length);
                byte [] Esc_X4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)(height-255*(repeat))};
                controlCommand(Esc_X4, Esc_X4.length);

                byte [] img_tmp_2 = new byte[imgsize-img_size_once*(repeat)];
                System.arraycopy(bmpdata, img_size_once*repeat,img_tmp_2 ,0  ,imgsize-img_size_once*(repeat));

                controlCommand(img_tmp_2, img_tmp_2.length);
                return SUCCESS;

            }
        }else
            return NOT_FOUND_IMAGE_FILE;
    }

    /**
     * The in-memory counterpart of the positioned overload: the header decoding is the same as in
     * printBitmap(byte[], int), and the ESC W placement is the same as in printBitmap(String, int,
     * int, int, int).
     */
    public int printBitmap(byte[] bmpfile, int bmpLenth,  int xL, int xH,int yL, int yH) {
        if ( !socketState )
            return NOT_OPEN_THE_PORT;
        byte[] ESC_L = {0x1b,0x4c};
        byte[] FF = {0x1b,0x0c};
        byte[] CAN = {0x18};
        // ESC L is spooled before the size checks, so it remains when BUFFER_OVERFLOW or
        // DIFFERENT_IMAGE_SIZE is returned.
        controlCommand(ESC_L, ESC_L.length);

        // Decodes the same header fields as the unpositioned overload.
        int imgSize_1 = (int)bmpfile[5];
        int imgSize_2 = (int)bmpfile[4];
        int imgSize_3 = (int)bmpfile[3];
        int imgSize_4 = (int)bmpfile[2];

        if(imgSize_1<0)
            imgSize_1 +=256;
        else if(imgSize_2<0)
            imgSize_2 +=256;
        else if(imgSize_3<0)
            imgSize_3 +=256;
        else if(imgSize_4<0)
            imgSize_4 +=256;

        imgSize_1 = imgSize_1<<24;
        imgSize_2 = ((imgSize_2<<24)>>>8);
        imgSize_3 = ((imgSize_3<<24)>>>16);
        imgSize_4 = ((imgSize_4<<24)>>>24);
        int imgSize = imgSize_1|imgSize_2|imgSize_3|imgSize_4;

        if(dataProtocol&&imgSize>9999){
            return BUFFER_OVERFLOW;
        }
        else if(imgSize!=bmpLenth){
            return DIFFERENT_IMAGE_SIZE;
        }

        int width_1 = (int)bmpfile[21];
        int width_2 = (int)bmpfile[20];
        int width_3 = (int)bmpfile[19];
        int width_4 = (int)bmpfile[18];

        if(width_1<0)
            width_1 +=256;
        else if(width_2<0)
            width_2 +=256;
        else if(width_3<0)
            width_3 +=256;
        else if(width_4<0)
            width_4 +=256;

        width_1 = width_1<<24;
        width_2 = ((width_2<<24)>>>8);
        width_3 = ((width_3<<24)>>>16);
        width_4 = ((width_4<<24)>>>24);
        int width = width_1|width_2|width_3|width_4;

        int height_1 = (int)bmpfile[25];
        int height_2 = (int)bmpfile[24];
        int height_3 = (int)bmpfile[23];
        int height_4 = (int)bmpfile[22];

        if(height_1<0)
            height_1 +=256;
        else if(height_2<0)
            height_2 +=256;
        else if(height_3<0)
            height_3 +=256;
        else if(height_4<0)
            height_4 +=256;

        height_1 = height_1<<24;
        height_2 = ((height_2<<24)>>>8);
        height_3 = ((height_3<<24)>>>16);
        height_4 = ((height_4<<24)>>>24);
        int height = height_1|height_2|height_3|height_4;


        int byteperline = (width/32 + (width%32 == 0? 0:1))*4;
        int i=0;
        int imgsize = byteperline*height;
        byte[] bmpdata = new byte[imgsize];
        zeroBytes(bmpdata, bmpdata.length);

        byte[] bmpbuff = new byte[imgsize];
        zeroBytes(bmpbuff, bmpbuff.length);

        boolean bmpBlack = false;
        byte[] bwData = new byte[3];
        for(i=0; i<3; i++){
            bwData[i] = bmpfile[i+58];
            if(bwData[0]==-1&&bwData[1]==-1&&bwData[2]==-1)
                bmpBlack=true;
            else
                bmpBlack=false;
        }

        for(i=0; i<imgsize; i++){
            if(bmpBlack){
                bmpbuff[i] = (byte) (bmpfile[i+62]^0xff);
            }else{
                bmpbuff[i] = bmpfile[i+62];
            }
        }

        if(width%32==0){
            for(int y=0, v=0;y<height;y++)
            {
                for(int x=0;x<byteperline;x++,v++)
                {
                    bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                }
            }
        }else{
            for(int y=0,v=0;y<height;y++)
            {
                for(int x=0;x<byteperline;x++)
                {
                    if(x<width/8){
                        bmpdata[v] =  bmpbuff[imgsize-byteperline*(y+1)+x];
                        v++;
                    }else if(x==width/8){
                        bmpdata[v] = (byte) (bmpbuff[(imgsize-byteperline*(y+1)+x)] & (0xff<<(8-(width%8))));
                        v++;
                    }else{
                        bmpdata[v] = (byte) ((bmpbuff[(imgsize-byteperline*(y+1)+x)]<<8));
                        v++;
                    }
                }
            }
        }

        // Unlike the unpositioned overload, ESC W, ESC X 4 and the pixels are spooled one by one,
        // not through spoolCommands.
        if(height<256)//=== 1ticket 만 출력되면됨
        {
            byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                    , (byte)yL, (byte)yH, 0x64, 0x03
                    , (byte)height, 0x00};
            controlCommand(ESC_W, ESC_W.length);
            byte[] Esc_X4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)height};
            controlCommand(Esc_X4, Esc_X4.length);
            controlCommand(bmpdata, bmpdata.length);
            return SUCCESS;
        }
        else{
            int img_size_once = 1020 * (width/32 + 1);

            if(   width%32==0  )
                img_size_once = 1020 * (width/32  );
            int repeat;
            for( repeat = 0 ; repeat < height / 255 ; repeat++)
            {
                // The first band carries the caller's y position and later bands carry zeros, as
                // in the file variant.
                if(repeat==0){
                    byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                            , (byte)yL, (byte)yH, 0x64, 0x03,	(byte)0xFF, 0x00};
                    controlCommand(ESC_W, ESC_W.length);
                }else{
                    byte[] ESC_W = {0x1b, 0x57, (byte)xL, (byte)xH
                            , 0x00, 0x00, 0x64, 0x03,	(byte)0xFF, 0x00};
                    controlCommand(ESC_W, ESC_W.length);
                }
                controlCommand(CAN, CAN.length);
                byte [] img_tmp = new byte[img_size_once];
                System.arraycopy(bmpdata, img_size_once*repeat	, img_tmp, 0, img_size_once);
                byte [] Esc_X4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)0xFF};
                controlCommand(Esc_X4, Esc_X4.length);

                controlCommand(img_tmp, img_tmp.length);
                controlCommand(FF, FF.length);

            }
            controlCommand(CAN, CAN.length);

            byte[] ESC_W_1 = {0x1b, 0x57, (byte)xL, (byte)xH
                    , 0x00, 0x00, 0x64, 0x03
                    , (byte)(height-255*(repeat)), 0x00};
            controlCommand(ESC_W_1, ESC_W_1.length);
            byte [] Esc_X4 = {0x1b, 0x58, 0x34, (byte)byteperline, (byte)(height-255*(repeat))};
            controlCommand(Esc_X4, Esc_X4.length);

            byte [] img_tmp_2 = new byte[imgsize-img_size_once*(repeat)];
            System.arraycopy(bmpdata, img_size_once*repeat,img_tmp_2 ,0  ,imgsize-img_size_once*(repeat));

            controlCommand(img_tmp_2, img_tmp_2.length);

            return SUCCESS;
        }

    }

    // Spools the text as 2-byte code points for the printer's TTF font (ESC g U)
    public int printSpoolForTTF(String str, int ixFontSize, int iyFontSize){
        // Spools ESC g U with both font sizes cut to one byte, the text as 16-bit big-endian
        // units, then the bytes 00 00 0A; it returns SUCCESS without checking whether the appends
        // fit.
        if ( !socketState )
            return NOT_OPEN_THE_PORT;

        StringBuffer strbuff = null;
        byte[] ESC_g = {0x1b, 0x67, 0x55, 0x00, 0x00};
        byte[] ESC_g_end = {0x00, 0x00, 0x0a};

        ESC_g[3] = (byte)ixFontSize;
        ESC_g[4] = (byte)iyFontSize;

        strbuff = new StringBuffer();
        // Two bytes per char: 'A' becomes 00 41 and U+AC00 becomes AC 00.
        byte[] tmp = new byte[str.length()*2];

        // strbuff holds only the chars up to i, so codePointAt(i) never sees the char that
        // follows; each half of a surrogate pair is therefore sent as its own 16-bit unit.
        for (int i = 0; i < str.length(); i++) {
            strbuff.append(str.charAt(i));
            tmp[i*2] = (byte) (strbuff.codePointAt(i) >>> 8);
            tmp[i*2+1] = (byte) (strbuff.codePointAt(i));
        }
        // Each part is appended separately, so if a later part does not fit, the earlier parts
        // stay spooled.
        controlCommand(ESC_g, ESC_g.length);
        controlCommand(tmp, tmp.length);
        controlCommand(ESC_g_end, ESC_g_end.length);
        return SUCCESS;
    }


    /**
     * Sends an unescaped ENQ frame and waits 500 ms; any ACK in reply is parsed by WriThread and
     * forwarded to the host, not returned here.
     */
    public void printerResponse(){
        byte[] ENQFrame = {FRAME_START, ENQ, FRAME_END};

        // The port state is not checked here; portWrite reports NOT_OPEN_THE_PORT, and the result
        // is discarded.
        portWrite(ENQFrame, ENQFrame.length);
        try
        {
            Thread.sleep(500);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Hands the conversion to zenratoImg.BMPConvert once the port is open and returns its result
     * unchanged.
     */
    public int saveConvertedImage(int paper_size_of_printer, Bitmap bmp, String srcPath, String dstPath, String bmpFilename)
    {
        if(!socketState)
            return NOT_OPEN_THE_PORT;
        int returnValue = 0;

        // Only the socket check happens here; all arguments go to the converter as given.
        returnValue = zenratoImg.BMPConvert(paper_size_of_printer, bmp, srcPath, dstPath, bmpFilename);
        return returnValue;
    }

    /**
     * Converts bmp through zenratoImg.BMPConvert and spools the result with printBitmap(byte[],
     * int); a one-byte result is read as an error code.
     */
    public int printConvertedImage(int paper_size_of_printer, Bitmap bmp, String srcPath)
    {
        if(!socketState)
            return NOT_OPEN_THE_PORT;

        // srcPath must name an existing file, or NOT_FOUND_IMAGE_FILE is returned before any
        // conversion.
        File file = new File(srcPath);

        if(!file.exists()){
            return NOT_FOUND_IMAGE_FILE;
        }

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        int byteperline = (width/32 + (width%32 == 0?0:1))*4;
        // The expected file size is the padded pixel data plus the 62-byte header: 384x100 gives
        // 48*100 + 62 = 4862 bytes.
        int ImgtotSize= (byteperline * height + 58 + 4);

        byte[] bmpFile = new byte[ImgtotSize];
        byte[] value = new byte[1];

        // The array allocated just above is replaced by the converter's result, whose length
        // decides which branch below is taken.
        bmpFile = zenratoImg.BMPConvert(paper_size_of_printer, bmp, srcPath);

        // In framed mode a result longer than 9999 bytes is refused before any error-code check.
        if (dataProtocol) {
            if (bmpFile.length > 9999) {
                return BUFFER_OVERFLOW;
            } else if (bmpFile.length == 1) {
                value[0] = bmpFile[0];
                // The byte widens to the same negative int, so it can be compared directly with
                // the codes; a byte that matches none of them gives FAIL.
                if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_195)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_195;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_385)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_385;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_577)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_577;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_833)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_833;
                else if (value[0] == INCORRECT_PAPER_SIZE_OF_PRINTER)
                    return INCORRECT_PAPER_SIZE_OF_PRINTER;
                else if (value[0] == BUFFER_OVERFLOW)
                    return BUFFER_OVERFLOW;
                else if (value[0] == FAIL_IMAGE_PROCESSING)
                    return FAIL_IMAGE_PROCESSING;
                else if (value[0] == FAIL_CREATE_BMP)
                    return FAIL_CREATE_BMP;
                else if (value[0] == NOT_FOUND_IMAGE_FILE)
                    return NOT_FOUND_IMAGE_FILE;
                return FAIL;
            } else {
                return printBitmap(bmpFile, ImgtotSize);
            }
        } else {
            // Raw mode applies the same error mapping without the size limit; printBitmap then
            // compares the header size with ImgtotSize and returns DIFFERENT_IMAGE_SIZE on a
            // mismatch.
            if (bmpFile.length == 1) {
                value[0] = bmpFile[0];
                if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_195)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_195;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_385)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_385;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_577)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_577;
                else if (value[0] == IMAGE_WIDTH_SIZE_IS_LESS_THAN_833)
                    return IMAGE_WIDTH_SIZE_IS_LESS_THAN_833;
                else if (value[0] == INCORRECT_PAPER_SIZE_OF_PRINTER)
                    return INCORRECT_PAPER_SIZE_OF_PRINTER;
                else if (value[0] == BUFFER_OVERFLOW)
                    return BUFFER_OVERFLOW;
                else if (value[0] == FAIL_IMAGE_PROCESSING)
                    return FAIL_IMAGE_PROCESSING;
                else if (value[0] == FAIL_CREATE_BMP)
                    return FAIL_CREATE_BMP;
                else if (value[0] == NOT_FOUND_IMAGE_FILE)
                    return NOT_FOUND_IMAGE_FILE;
                return FAIL;
            } else {
                return printBitmap(bmpFile, ImgtotSize);
            }

        }
    }

}
