/*
 * Converts an Android Bitmap into a 1-bit black-and-white BMP, either saved under external storage
 * or returned as bytes. Both BMPConvert overloads check that srcPath exists and that the width
 * fits a paper size code from 1 to 4, then read the pixels. encodeBMP and encodeBMP2 pack rows
 * bottom-up into bits, and GetBMPHeader builds a 62-byte header with a two-colour palette.
 * CreateBMPFile writes the result to disk and CreateBMP joins it in memory. Failures come back as
 * negative codes, and the file mode passes its destination to CreateBMPFile through static fields.
 */
package com.zenrato.bt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZenratoImageConvertor {
    private static final int SUCCESS = 1;
    private static final int BUFFER_OVERFLOW = -3;
    private static final int NOT_FOUND_IMAGE_FILE = -4;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_195 = -11;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_385 = -12;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_577 = -13;
    private static final int IMAGE_WIDTH_SIZE_IS_LESS_THAN_833 = -14;
    private static final int INCORRECT_PAPER_SIZE_OF_PRINTER = -15;
    private static final int FAIL_IMAGE_PROCESSING = -16;
    private static final int FAIL_CREATE_BMP = -17;

    /**
     * Limit on total packed row bytes; passing it stops encoding with BUFFER_OVERFLOW before
     * anything is written out.
     */
    private static final int BUFF_SIZE = 1000000;

    /**
     * Static, so every instance shares the destination set by the latest file-mode call.
     */
    private static String dPath = "";
    private static String outBmp = "";
    /**
     * Set by the byte-array overload before encodeBMP2 runs, which reads it to size its buffer.
     */
    private int ImgtotSize = 0;
    
    /**
     * Returns SUCCESS (1) or a negative code. Only the existence of srcPath is checked, while the
     * pixels come from bmp. Paper codes 1 to 4 allow widths up to 194, 384, 576 and 832 pixels.
     */
    public int BMPConvert(int paper_size_of_printer, Bitmap bmp, String srcPath, String dstPath, String bmpFilename)
    {
        File file = new File(srcPath);
        if(file.exists() == false)
        {
            return NOT_FOUND_IMAGE_FILE;
        }
        
        int value;
        int width, height;

        width = bmp.getWidth();

        // check limitation
        if (paper_size_of_printer == 1)
        {
            if (width > 194)
                return IMAGE_WIDTH_SIZE_IS_LESS_THAN_195;
        }
        else if (paper_size_of_printer == 2)
        {
            if (width > 384)
                return IMAGE_WIDTH_SIZE_IS_LESS_THAN_385;
        }
        else if (paper_size_of_printer == 3)
        {
            if (width > 576)
                return IMAGE_WIDTH_SIZE_IS_LESS_THAN_577;
        }
        else if (paper_size_of_printer == 4)
        {
            if (width > 832)
                return IMAGE_WIDTH_SIZE_IS_LESS_THAN_833;
        }
        else
            return INCORRECT_PAPER_SIZE_OF_PRINTER;

        height = bmp.getHeight();

        // Holds one int per pixel in row-major order, matching getPixels with a stride of width.
        int [] rgb = new int [height*width];

        // Stored before encoding because CreateBMPFile reads the path and name from these fields.
        dPath = dstPath;
        outBmp = bmpFilename;

        bmp.getPixels(rgb, 0, width, 0, 0, width, height);

        value = encodeBMP(rgb, width, height);

        return value;
    }

    /**
     * Packs each pixel into one bit, with each row padded to a multiple of 4 bytes. It then writes
     * the header and rows to a file and returns CreateBMPFile's code, or 0 if building the header
     * throws.
     */
    private int encodeBMP(int [] rgb, int width, int height) {
        final int dots = 8;

        int byteperline = 0;

        byteperline = getBytesPerLine1(width);

        int r, g, b, temp, k;
        long bufcount = 0;
        int heightcount = 1;

        byte[] line;

        DataOutputStream dos;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try {
            line = new byte[byteperline];

            // BMP stores rows bottom-up, so the last bitmap row is emitted first.
            for (int y = (height - 1); y >=0 ; y--)
            {
                // The line buffer is reused, so it is cleared for each row, which also keeps the
                // padding bytes past the width at zero.
                for (int idx = 0; idx < byteperline; idx++)
                    line[idx] = (byte) 0;

                for (int x = 0; x < width; x++)
                {
                    // Pixel x goes to byte x/8 at bit 7-(x%8), so the leftmost pixel is the high
                    // bit; for example, x=10 lands in byte 1, bit 5.
                    temp = x / dots;
                    k = x % dots;

                    int color = rgb[x + (y * width)];

                    r = Color.red(color);
                    g = Color.green(color);
                    b = Color.blue(color);

                    // Only pure white sets bit 1, palette index 1. Any other colour becomes 0,
                    // black, and alpha is ignored.
                    if(r == 255 && g == 255 && b == 255)
                    {
                        line[temp] = setBit(line[temp], k, 1);
                    }
                    else
                        line[temp] = setBit(line[temp], k, 0);
                }

                // Running total of bytes; for example, width 832 gives 104 bytes per row, so more
                // than 9615 rows exceeds BUFF_SIZE.
                bufcount += (long) line.length;

                if (bufcount > BUFF_SIZE)
                    return BUFFER_OVERFLOW;

                dos.write(line);
                // Starts at 1, so heightcount - 1 equals the number of rows written, which is
                // height.
                heightcount++;
            }

        } catch (Exception e) {
            return FAIL_IMAGE_PROCESSING;
        }

        byte[] tempBuffer = null, make_bmp_file = null;
        int value = 0;

        try {
            make_bmp_file = GetBMPHeader(width, heightcount - 1);

            tempBuffer = baos.toByteArray();

            value = CreateBMPFile(make_bmp_file, tempBuffer);

        } catch (IOException e) {
            e.printStackTrace();

        }

        return value;
    }

    /**
     * Writes the header, then the data, to dPath/outBmp.bmp under external storage, creating
     * directories first. FileNotFoundException maps to NOT_FOUND_IMAGE_FILE and other I/O errors
     * map to FAIL_CREATE_BMP.
     */
    private int CreateBMPFile(byte [] bmpHeader, byte[] bmpdata)
    {
        String sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileOutputStream out = null;

        // dPath is joined directly to the storage root, so it must start with its own separator.
        File f = new File(sPath + dPath);
        if(f.exists() == false)
            f.mkdirs();

        try {
            out = new FileOutputStream(sPath + dPath + "/" + outBmp + ".bmp");
            out.write(bmpHeader);
            out.write(bmpdata);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return NOT_FOUND_IMAGE_FILE;
        } catch (IOException e) {
            e.printStackTrace();

            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }

            return FAIL_CREATE_BMP;
        }

        return SUCCESS;
    }

    /**
     * Returns the whole BMP as bytes on success. Otherwise it returns a one-byte array holding the
     * negative error code cast to a byte.
     */
    public byte[] BMPConvert(int paper_size_of_printer, Bitmap bmp, String srcPath)
    {
        byte[] returnvalue = new byte[1];
        int width, height, byteperline;
        
        File file = new File(srcPath);
        if(file.exists() == false)
        {
        	returnvalue[0] = NOT_FOUND_IMAGE_FILE;
            return returnvalue;
        }
        
        width = bmp.getWidth();

        // check limitation
        if (paper_size_of_printer == 1)
        {
            if (width > 194)
            {
            	returnvalue[0] = IMAGE_WIDTH_SIZE_IS_LESS_THAN_195;
                return returnvalue;
            } 
        }
        else if (paper_size_of_printer == 2)
        {
            if (width > 384)
            {
            	returnvalue[0] = IMAGE_WIDTH_SIZE_IS_LESS_THAN_385;
                return returnvalue;
            }
        }
        else if (paper_size_of_printer == 3)
        {
            if (width > 576)
            {
            	returnvalue[0] = IMAGE_WIDTH_SIZE_IS_LESS_THAN_577;
                return returnvalue;
            }
        }
        else if (paper_size_of_printer == 4)
        {
            if (width > 832)
            {
            	returnvalue[0] = IMAGE_WIDTH_SIZE_IS_LESS_THAN_833;
                return returnvalue;
            }
        }
        else
        {
        	returnvalue[0] = INCORRECT_PAPER_SIZE_OF_PRINTER;
            return returnvalue;
        }

        height = bmp.getHeight();

        int [] rgb = new int [height * width];

        bmp.getPixels(rgb, 0, width, 0, 0, width, height);

        // Rounds the width up to whole 32-pixel groups of 4 bytes each, the same size
        // getBytesPerLine1 gives; for example, width 100 gives 16 bytes per row.
        byteperline = width/32;
        if(width % 32 != 0)
        	byteperline++;
        
        byteperline*=4;
        
        // 62 is the header length built by GetBMPHeader: 14 + 40 + 8.
        ImgtotSize = ((byteperline * height) + 62);
        byte[] test = new byte[ImgtotSize];
        test = encodeBMP2(rgb, width, height);

        return test;
    }

    /**
     * Uses the same packing as encodeBMP, but joins the header and rows in memory instead of
     * writing a file.
     */
    private byte[] encodeBMP2(int [] rgb, int width, int height) {
        final int dots = 8;

        byte[] test = null;
        byte[] returnvalue = new byte[1];
        int byteperline = 0;

        byteperline = getBytesPerLine1(width);

        int r, g, b, temp, k;
        long bufcount = 0;
        int heightcount = 1;

        byte[] line;

        DataOutputStream dos;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try {
            line = new byte[byteperline];
            for (int y = (height - 1); y >=0 ; y--)
            {
                for (int idx = 0; idx < byteperline; idx++)
                    line[idx] = (byte) 0;

                for (int x = 0; x < width; x++)
                {
                    temp = x / dots;
                    k = x % dots;

                    int color = rgb[x + (y * width)];

                    r = Color.red(color);
                    g = Color.green(color);
                    b = Color.blue(color);

                    if(r == 255 && g == 255 && b == 255)
                    {
                        line[temp] = setBit(line[temp], k, 1);
                    }
                    else
                        line[temp] = setBit(line[temp], k, 0);
                }

                bufcount += (long) line.length;

                if (bufcount > BUFF_SIZE)
                {
                	// The error codes are small negatives, so they keep their value when cast to a
                	// byte.
                	returnvalue[0] = (byte) BUFFER_OVERFLOW;
                    return returnvalue;	
                }

                dos.write(line);
                heightcount++;
            }
        } catch (Exception e) {
        	returnvalue[0] = (byte) FAIL_IMAGE_PROCESSING;
            return returnvalue;
        }


        byte[] make_bmp_file = null;
        test = new byte[ImgtotSize];

        try {
            make_bmp_file = GetBMPHeader(width, heightcount - 1);

            test = CreateBMP(make_bmp_file, baos.toByteArray());
        } catch (IOException e) {
        	returnvalue[0] = (byte) FAIL_CREATE_BMP;
        }

        return test;
    }

    /**
     * Copies header bytes while i is below the header length, then copies data bytes in order,
     * giving header followed by data.
     */
    private byte[] CreateBMP(byte [] bmpHeader, byte[] bmpdata)
    {
    	int i, j, imgLength;

    	j = 0;
    	imgLength = bmpHeader.length + bmpdata.length;

    	byte[] bmpfile = new byte[imgLength];

    	for(i=0;i<imgLength;i++)
    	{
    		if(bmpHeader.length > i)
    		{
    			bmpfile[i] = bmpHeader[i];
    		}
    		else
    		{
    			bmpfile[i] = bmpdata[j++];
    		}
    	}

        return bmpfile;
    }

    /**
     * Builds the 14-byte file header, the 40-byte info header and two 4-byte palette entries.
     * DataOutputStream writes big-endian, so multi-byte fields are swapped to BMP's little-endian
     * first. For example, width 100 and height 50 give a filesize of 62 + 16*50 = 862.
     */
    private byte[] GetBMPHeader(final int width, final int height)
            throws IOException {
        DataOutputStream dos;
        byte[] out;

        int byteswidth;

        byteswidth = getBytesPerLine1(width);

        int headersize = 14 + 40 + (4 * 2);

        int filesize = headersize + (byteswidth * height);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(filesize);
        dos = new DataOutputStream(baos);

        // Bitmap File Header
        dos.writeByte('B');
        dos.writeByte('M');
        dos.writeInt(swapEndian(filesize));
        dos.writeInt(0); // Reserved (0)
        // Offset from the start of the file to the pixel data, equal to the header size.
        dos.writeInt(swapEndian(headersize));

        // Bitmap Information Header
        final int bihSize = 40;
        dos.writeInt(swapEndian(bihSize));
        dos.writeInt(swapEndian(width));
        dos.writeInt(swapEndian(height));

        // Number of planes (1), Bits per pixel
        final int planes = 1;
        dos.writeShort(swapEndian((short) planes));
        // 1 bit per pixel, so each bit selects one of the two palette entries.
        dos.writeShort(swapEndian((short) 1));

        dos.writeInt(0); // Compression type, 0 = none
        // These five zeros fill the image size, both resolutions and the colours-used and
        // important-colours counts.
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);

        // Color Table, indexed, black to white
        dos.writeByte((byte) 0x00);
        dos.writeByte((byte) 0x00);
        dos.writeByte((byte) 0x00);
        dos.writeByte((byte) 0xFF);

        dos.writeByte((byte) 0xFF);
        dos.writeByte((byte) 0xFF);
        dos.writeByte((byte) 0xFF);
        dos.writeByte((byte) 0xFF);

        out = baos.toByteArray();
        baos.close();

        return out;
    }

    /**
     * Index 0 is the most significant bit; for example, index 2 with bit 1 ORs in 0x20.
     */
    private byte setBit(byte bits, int index, int bit) {
        if (bit == 0) {
            bits &= ~(1 << (7 - index));
        } else {
            bits |= (1 << (7 - index));
        }

        return bits;
    }

    /**
     * Gives the bytes per 1-bit row padded to a multiple of 4, as BMP rows require; for example,
     * width 100 needs 13 bytes, rounded up to 16.
     */
    private int getBytesPerLine1(int width) {
        // round up so that a partial last byte still holds the remaining pixels
        int ret = (width + 7) / 8;

        if (ret % 4 != 0) {
            ret = (ret / 4 + 1) * 4;
        }
        return ret;
    }

    /**
     * Reverses the byte order so that the big-endian writes produce little-endian output; for
     * example, 862 (0x0000035E) becomes 0x5E030000.
     */
    private int swapEndian(int value) {
        // First shift all of the bytes into a proper position and then mask
        // them out with 0xff.
        int b1 = (value >> 0) & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        // Shift them to the opposite side now
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | (b4 << 0);
    }

    /**
     * Two-byte form used for the planes and bit-count fields; for example, 1 becomes 0x0100.
     */
    private short swapEndian(short value) {
        // First shift the 2 bytes into an opposite and then mask them out with
        // 0xff.
        int b1 = (value >> 0) & 0xff;
        int b2 = (value >> 8) & 0xff;

        // Shift them to the opposite side now
        return (short) ((b1 << 8) | (b2 << 0));
    }
}
