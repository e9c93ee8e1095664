/*
 * Tests the image conversions on a made-up 256 by 400 raw sensor image: raw to BMP, ISO FIR and
 * WSQ with their headers and pixel bytes, refusal of wrong lengths, bitrates and inputs, decoding
 * of a small compressed raw whose bands must land in place, and Bitmaps turned into BMP files only
 * at the width each method accepts.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpsImageApiTest {

    /** A raw image as the sensor gives it: 12-byte header (height 400, width 256, depth 8), pixels. */
    private static byte[] raw() {
        // The 12-byte header plus one byte a pixel.
        byte[] raw = new byte[12 + 256 * 400];
        System.arraycopy(HexString.hexToBuffer("000a90010001f401f4012c08"), 0, raw, 0, 12);
        for (int i = 12; i < raw.length; i++) {
            // Multiplying by 7 makes neighbouring bytes differ, so a shifted or reordered copy
            // fails the comparisons.
            raw[i] = (byte) (i * 7);
        }
        return raw;
    }

    /**
     * Reads a little-endian 32-bit integer, the byte order of BMP header fields.
     */
    private static int int32(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    @Test
    public void rawBecomesBmpIsoFirAndWsq() {
        byte[] raw = raw();
        byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
        assertEquals("BM", new String(bmp, 0, 2));
        // Width sits at offset 18 and height at 22; pixels start at 1078, the 54 header bytes plus
        // a 256-entry palette of 4 bytes each (54 + 1024).
        assertEquals(256, int32(bmp, 18));
        assertEquals(400, int32(bmp, 22));
        assertEquals(1078, int32(bmp, 10));
        // The BMP must hold the 102400 pixel bytes (256 × 400) in the raw's order, unchanged.
        assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 102400));

        byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
        assertEquals("FIR", new String(fir, 0, 3));
        // A 46-byte header followed by the unchanged pixels.
        assertEquals(46 + 102400, fir.length);
        assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));

        byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw, 0.75f, true);
        // A WSQ stream starts with the FFA0 start-of-image marker.
        assertEquals("FFA0", HexString.bufferToHex(wsq, 0, 2));
    }

    @Test
    public void rawOfTheWrongLengthOrBitrateOutOfRangeIsRefused() {
        assertNull(FpsImageAPI.bConvertRaw2Wsq(Arrays.copyOf(raw(), 1000), 0.75f, false));
        // 0.5 and 2.5 are outside the accepted bitrates, while 0.75 passed in the first test.
        assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 0.5f, false));
        assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 2.5f, false));
        assertNull(FpsImageAPI.bConvertRaw2bmp(new byte[0]));
        assertNull(FpsImageAPI.bConvertRaw2ISOFIR(null));
    }

    @Test
    public void wsqThatIsMissingEmptyOrNotWsqGivesNothing() {
        assertNull(FpsImageAPI.bConvertWsq2Raw(null));
        assertNull(FpsImageAPI.bConvertWsq2Raw(new byte[0]));
        assertNull(FpsImageAPI.bConvertWsq2Raw(raw()));
        assertNull(FpsImageAPI.bConvertWsq2Bmp(new byte[0]));
        assertNull(FpsImageAPI.bConvertWsq2Bmp(raw()));
    }

    /**
     * Compressed raw: the raw header, the band layout (three bands) and multipliers, then per band a
     * frequency table of one symbol and two coded bytes. The low and middle bands are all 0, the
     * high band all 4 (frequency 2000 hex, its extension byte 80), so the pixels alternate 4 and 0.
     */
    @Test
    public void compressedRawDecodesEachBandInItsPlaceOrGivesNothing() {
        String header = "000a90010001f401f4012c08", zeros = "01BFBFBFBF830000";
        byte[] raw = FpsImageAPI.bGetUncompressedRawData(
                HexString.hexToBuffer(header + "2111" + zeros + zeros + "84C080BFBFBFBE0000"));
        assertArrayEquals(HexString.hexToBuffer(header), Arrays.copyOf(raw, 12));
        for (int i = 0; i < 256 * 400; i++) {
            // With i = 256·row + col, (i/256 + i) has the parity of row + col; for i = 257, row 1
            // and col 1 give 258, even, so the pixel is 4.
            assertEquals((i / 256 + i) % 2 == 0 ? 4 : 0, raw[12 + i]);
        }
        // A header followed only by 0000 is not enough to decode and gives null.
        assertNull(FpsImageAPI.bGetUncompressedRawData(HexString.hexToBuffer(header + "0000")));
    }

    @Test
    public void bitmapsBecomeBmpFilesOnlyAtTheirWidth() {
        byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(256, 400, Bitmap.Config.RGB_565));
        assertEquals("BM", new String(bmp, 0, 2));
        // The 256-wide bitmap goes into a 384-wide, 24-bit BMP: 54 header bytes plus 384 × 400 ×
        // 3, with no row padding since 384 × 3 = 1152 is a multiple of 4.
        assertEquals(384, int32(bmp, 18));
        assertEquals(54 + 384 * 400 * 3, bmp.length);
        assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(300, 400, Bitmap.Config.RGB_565)));
        // bGetBmpFileData takes only 384-wide bitmaps, so the 256-wide one that
        // bGetFpsImageBmpData accepted gives null.
        assertNull(FpsImageAPI.bGetBmpFileData(Bitmap.createBitmap(256, 400, Bitmap.Config.RGB_565)));
    }
}
