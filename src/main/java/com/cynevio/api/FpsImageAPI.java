/*
 * Converts fingerprint images between several byte formats: a raw grayscale buffer made of a
 * 12-byte header followed by 8-bit pixels, a subband-compressed form, WSQ (through WsqEncoder and
 * WsqDecoder), an ISO FIR wrapper, and BMP files built from raw bytes or Android Bitmaps.
 * Compressed input flows from bGetUncompressedRawData through getUncompressedSize and
 * decodeCompressedToBuffer into decodeCompressed. decodeCompressed reads a frequency table for
 * each band (readFrequencyTable), arithmetic-decodes it (arithDecode) and hands the band data to
 * reconstructPixels. The decoder keeps its model in static fields that every call shares:
 * initTables sets them up, readFrequencyTable fills them for each band, and releaseTables clears
 * them. The WSQ paths assume a 256x400 image and reverse its row order in both directions.
 */
package com.cynevio.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Holds only static members and is never instantiated. Most public converters log and return null
 * on bad input or on a caught exception, rather than throwing.
 */
public class FpsImageAPI {

	private static final String TAG = "Prowess SDK 2.5.4" + FpsImageAPI.class.getSimpleName();
	/**
	 * Upper bound of the 16-bit arithmetic coder interval, 0xFFFF; the quarter constants below are
	 * derived from RANGE_MAX + 1 = 0x10000.
	 */
	private static final int RANGE_MAX = (1 << 16) - 1;
	private static final int QUARTER_RANGE = (RANGE_MAX + 1) / 4; // (0x00004000) quarter of the coder range
	private static final int HALF_RANGE = QUARTER_RANGE * 2; // (0x00008000) half of the coder range
	private static final int THREE_QUARTER_RANGE = QUARTER_RANGE * 3; // (0x0000C000) three quarters of the coder range
	// Error Codes
	private static final int ERR_NULL_INPUT = -691;
	/**
	 * Internal decoder codes. decodeCompressedToBuffer maps them to the public codes below;
	 * ERR_ALLOCATION and ERR_MEMORY share the value -6.
	 */
	private static final int ERR_INVALID_HEADER = -692;
	private static final int ERR_ALLOCATION = -6;
	private static final int ERR_INVALID_ARGUMENT = -5;
	private static final int ERR_UNSUPPORTED = -376;
	private static final int ERR_TRUNCATED_DATA = -690;
	private static final int ERR_MEMORY = -6;
	private static final int ERR_GENERIC = -1;
	// Success Code
	private static final int SUCCESS = 0;
	
	/**
	 * Size of the subsample header and band arrays in decodeCompressed: the layout nibble plus
	 * three multipliers.
	 */
	private static final int SUBBAND_COUNT = 4;
	/**
	 * Bytes per pixel in the 24-bit BMP written by bGetBmpFileData, also used to size its row
	 * padding.
	 */
	private static final int COLOR_CHANNELS = 3;
	/**
	 * Sum of all symbol frequencies for the current band, equal to cumulativeHigh[255] after
	 * readFrequencyTable runs; arithDecode scales by it.
	 */
	private static int totalFrequency;
	/**
	 * Static arithmetic-model tables: cumulativeHigh[s] is the inclusive cumulative frequency of
	 * symbol s and cumulativeLow[s] the exclusive one. They are allocated by initTables and nulled
	 * by releaseTables.
	 */
	private static int[] cumulativeHigh;
	private static int[] cumulativeLow;
	
	/**
	 * 256 * 400 pixels plus the 12-byte raw header. bConvertRaw2Wsq accepts only this length, and
	 * getUncompressedSize rejects any decoded size above it.
	 */
	private static final int REQUIRED_UNCOMPRESSED_SIZE = 102412;
	
	/**
	 * Gates the debug and info logging throughout; error logs that are not wrapped in this check
	 * are always emitted.
	 */
	private static final boolean help = Setup.help;
	private static int wsqLevel =5;

	/**
	 * Decodes the 2 byte subsample header followed by, for each band, a frequency table and its arithmetic-coded data.
	 */ 
	private static int decodeCompressed(int fbit_rate, byte raw_data_buffer[], int width, int height, byte compressed_data_buffer[], int compressed_data_len) {
		// Returns SUCCESS or a negative internal code; a negative result from readFrequencyTable
		// or arithDecode stops the band loop and is returned unchanged.
		int retval = SUCCESS;
		int cur_byte_index = 0;
		int subsample[] = new int[SUBBAND_COUNT];
		int subband_index[] = new int[SUBBAND_COUNT];
		int subband_size[] = new int[SUBBAND_COUNT];
		int subband_position = 0;

		// Only the value 0 is accepted, which is what decodeCompressedToBuffer passes.
		if (fbit_rate != 0)
			return ERR_NULL_INPUT;
		else if (raw_data_buffer == null)
			return ERR_NULL_INPUT;

		// Each header byte carries two nibbles. The shift is applied to a signed byte, so a first
		// byte of 0x91 gives a layout of -7, which the switch rejects as ERR_INVALID_HEADER.
		subsample[0] = compressed_data_buffer[0] >> 4; /* Band layout */
		subsample[1] = compressed_data_buffer[0] & 0xf; /* Low band multiplier */
		subsample[2] = compressed_data_buffer[1] >> 4; /* Middle bands multiplier */
		subsample[3] = compressed_data_buffer[1] & 0xf; /* High band multiplier */

		cur_byte_index = 2; /* Reached end of header */

		// A zero low-band multiplier is rejected. A high band without middle bands is also
		// rejected, because reconstructPixels copies the quarters by position.
		if (subsample[1] == 0)
			return ERR_INVALID_HEADER;
		else if ((subsample[2] == 0) && (subsample[3] != 0))
			return ERR_INVALID_HEADER;


		// Band sizes are counted in rows: the low band is height/4, the middle bands height/2
		// together, and the high band height/4, with absent bands sized 0. For height 400 this
		// gives 100, 200 and 100.
		subband_size[0] = subband_size[2] = height / 4;
		subband_size[1] = (subsample[2] == 0) ? 0 : height / 2;
		subband_size[2] = (subsample[3] == 0) ? 0 : height / 4;

		// The layout value selects how many separately coded bands follow (layout + 1) and their
		// byte offsets, each of which is rows times width. For layout 2, width 256 and height 400:
		// offsets 0, 25600 and 76800, with row counts 100, 200 and 100.
		switch (subsample[0]) { /* Band layout */
		case 0:
			subband_index[0] = 0;
			subband_size[0] = subband_size[0] + subband_size[1] + subband_size[2];
			break;
		case 1:
			if (subsample[1] == 0)
				return ERR_INVALID_HEADER;
			subband_index[0] = 0;
			subband_size[0] = subband_size[0];
			subband_index[1] = subband_size[0] * width;
			subband_size[1] = subband_size[1] + subband_size[2];
			break;
		case 2:
			if (subsample[2] == 0)
				return ERR_INVALID_HEADER;
			subband_index[0] = 0;
			subband_size[0] = subband_size[0];
			subband_index[1] = subband_size[0] * width;
			subband_size[1] = subband_size[1];
			subband_index[2] = subband_index[1] + subband_size[1] * width;
			subband_size[2] = subband_size[2];
			break;
		default:
			return ERR_INVALID_HEADER;
		}

		// A nonzero multiplier nibble n becomes 2^(n-1), so 1 becomes 1 and 3 becomes 4; 0 stays 0
		// and marks the band as absent for reconstructPixels.
		if (subsample[1] != 0)
			subsample[1] = 1 << (subsample[1] - 1);
		if (subsample[2] != 0)
			subsample[2] = 1 << (subsample[2] - 1);
		if (subsample[3] != 0)
			subsample[3] = 1 << (subsample[3] - 1);

		// Must run before readFrequencyTable, which writes into the arrays that this call
		// allocates; otherwise its null checks would skip every write.
		initTables();


		byte arith_decoded_data[] = new byte[width * height];
		if (arith_decoded_data != null) {

			// For each band, readFrequencyTable returns the number of table bytes it read. The
			// coded data starts right after them, and arithDecode returns the number of coded
			// bytes it consumed, so cur_byte_index moves past both before the next band.
			for (subband_position = 0; subband_position <= subsample[0]; subband_position++) {
				int remaining_len = compressed_data_len - cur_byte_index;
				byte table_data[] = new byte[remaining_len];
				System.arraycopy(compressed_data_buffer, cur_byte_index, table_data, 0, remaining_len);
				retval = readFrequencyTable(table_data);
				if (retval < 0)
					break;
				int coded_data_index = cur_byte_index + retval;
				int coded_data_len = compressed_data_len - coded_data_index;
				byte coded_data[] = new byte[coded_data_len];
				System.arraycopy(compressed_data_buffer, coded_data_index, coded_data, 0, coded_data_len);
				retval = arithDecode(coded_data, coded_data_len, width, subband_size[subband_position], arith_decoded_data, subband_index[subband_position]);
				if (retval < 0)
					break;
				cur_byte_index = coded_data_index + retval;
			}
			// Pixels are rebuilt only when every band decoded; a negative retval falls through to
			// the return and leaves raw_data_buffer untouched.
			if (retval >= 0) {
				reconstructPixels(raw_data_buffer, width, height, arith_decoded_data, subsample[1], subsample[2], subsample[3]);
				retval = SUCCESS;
			}
			// Runs on both success and failure, so the static tables never outlive a single
			// decode.
			releaseTables();

			if (help) Log.d(TAG, "retval l_i_Ret : " + retval);
			return retval;
		} else {
			if (help) Log.d(TAG, "COMPRESS_RET_ALLOC_FAILED");
			retval = ERR_ALLOCATION;
		}

		return retval;
	}

	/**
	 * Arithmetic-decodes width * height symbols into outData from index pixStart using the current frequency tables.
	 * 
	 * @return the number of coded bytes consumed, or ERR_TRUNCATED_DATA if the coded data ran out
	 */
	private static int arithDecode(byte arith_coded_data[], int arith_coded_data_len, int width, int height, byte[] outData, int pixStart) {
		// i_Compel holds the 16 code bits under examination. i_CompBits is the next bit position
		// to read in the current byte, counting 7 down to 0. i_CompressedSize counts bytes not yet
		// fully consumed.
		int i_CompressedSize = 0, i_CompBits = 0;
		int i_Compel;
		long i_NewLow, i_NewHigh;
		i_CompressedSize = arith_coded_data_len;
		int i_LoopIndex, i_PixIndex = 0, i_Count = 0, i_PixCount=0;

		i_Compel = 0;
		i_CompBits = 7;

		// Primes the code value with the first 16 bits, most significant bit first, stepping to
		// the next byte after bit 0 and failing if none remain.
		for (i_LoopIndex = 0; i_LoopIndex < 16; i_LoopIndex++) {
			int i_mask = 0x01 << i_CompBits;
			i_Compel <<= 1;
			i_Compel += (arith_coded_data[i_Count] & i_mask) >> i_CompBits;
			if (0 == i_CompBits) {
				i_CompBits = 7;
				i_Count++;
				if (i_CompressedSize == 0) {
					return ERR_TRUNCATED_DATA;
				}
				i_CompressedSize--;
			} else {
				i_CompBits--;
			}
		}

		// The interval starts as the full coder range [0, 0xFFFF] and is narrowed once for each
		// decoded symbol.
		i_NewLow = 0L;
		i_NewHigh = RANGE_MAX;
		i_PixIndex = pixStart;

		i_PixCount = 0;
		while (i_PixCount < width * height) {
			/* Decode the next pixel. getSymbolDecoder. */
			long newRange = i_NewHigh - i_NewLow + 1;

			// Maps the code's position in the interval onto the cumulative frequency scale. The
			// arithmetic runs in long because i_NewLow is long, which keeps large totals from
			// overflowing int. Example: low 0, range 65536, code 32768, total 100 gives (32769 *
			// 100 - 1) / 65536 = 50. A total of 0 divides by zero and throws ArithmeticException.
			int freqCount = (int) ((((i_Compel - i_NewLow + 1) * totalFrequency - 1) / newRange));
			int symbol = findSymbol(freqCount);
			outData[i_PixIndex++] = (byte) symbol;
			i_PixCount++;

			/* Update the decoding tables. */
			i_NewHigh = i_NewLow + newRange * cumulativeHigh[symbol] / totalFrequency - 1;
			i_NewLow = i_NewLow + newRange * cumulativeLow[symbol] / totalFrequency;

			/* Renormalization required to decode an additional pixel. decodeRenormalize. */
			for (;;) {
				if (i_NewHigh < HALF_RANGE) {
					/* They all are in bottom half, no offset required, but must be done last. */

				} else if (i_NewLow >= HALF_RANGE) {
					/* They all are in top half, subtract offset to all and then proceed. */
					i_Compel -= HALF_RANGE;
					i_NewLow -= HALF_RANGE;
					i_NewHigh -= HALF_RANGE;

				} else if (i_NewLow >= QUARTER_RANGE && i_NewHigh < THREE_QUARTER_RANGE) {
					/* Low is in the second quarter and high is in the third quarter.
					 * Subtract the offset and proceed. */
					i_Compel -= QUARTER_RANGE;
					i_NewLow -= QUARTER_RANGE;
					i_NewHigh -= QUARTER_RANGE;

				} else {
					break;
				}

				// Doubles the interval, keeping high odd so that its lower bits act as all ones,
				// and shifts the next coded bit into the code value.
				i_NewLow <<= 1;
				i_NewHigh <<= 1;
				i_NewHigh += 1;
				i_Compel <<= 1;
				/* Read the next bit. decodeMoreData. */
				i_Compel += (arith_coded_data[i_Count] & (0x01 << i_CompBits)) >> i_CompBits;
				if (0 == i_CompBits) {
					i_Count++;
					/* Move on to the next byte, failing if none is left. */
					if (i_CompressedSize == 0) { 
						if (help) Log.d(TAG, "loop :end y " + i_Count);
						if (help) Log.d(TAG, "loop :end " + (i_CompressedSize - 1));
						return ERR_TRUNCATED_DATA;
					
					}
					i_CompressedSize--;

					i_CompBits = 7;
				} else {
					i_CompBits--;
				}

			}
		}
		
		// If the last symbol ended partway through a byte, that byte counts as consumed, so the
		// next band's table begins on a byte boundary.
		if (i_CompBits != 0x07) {
			if (i_CompressedSize == 0) { 
				if (help) Log.d(TAG, "COMP_arit_decode i_i_CompressedSize in if loop :end " + (i_CompressedSize - 1));
				return ERR_TRUNCATED_DATA;
			}
			i_CompressedSize--;
		}

		// Returns the number of bytes consumed, for example 500 input bytes with 120 left unread
		// gives 380.
		return (arith_coded_data_len - i_CompressedSize);
	}

	/**
	 * Rebuilds each 2x2 block of output pixels from one coefficient in each of four quarter-sized
	 * bands, stored in decoded order: low, then two middle bands, then high. It walks rows and
	 * columns in steps of 2, so loop_index counts blocks in row-major order up to width*height/4.
	 * It always returns 0.
	 */
	private static int reconstructPixels(byte raw_data_buffer[], int width, int height, byte arith_decoded_data[], int l_LLSB_Mul, int l_HLSB_Mul,
			int l_HHSB_Mul) {

		int loop_index;
		byte low_band[] = new byte[width * height / 4];
		byte low_high[] = new byte[width * height / 4];
		byte high_low[] = new byte[width * height / 4];
		byte high_band[] = new byte[width * height / 4];

		// The detail values stay 0 when their multiplier is 0, because those bands are neither
		// copied nor read.
		byte HH = 0, HL = 0, LH = 0;

		System.arraycopy(arith_decoded_data, 0, low_band, 0, width * height / 4);

		// The middle bands are taken from the second and third quarters of the decoded data and
		// the high band from the fourth, matching the offsets decodeCompressed used.
		if (l_HLSB_Mul != 0) {
			System.arraycopy(arith_decoded_data, width * height / 4, low_high, 0, width * height / 4);
			System.arraycopy(arith_decoded_data, 2 * width * height / 4, high_low, 0, width * height / 4);
		}
		if (l_HHSB_Mul != 0) {
			System.arraycopy(arith_decoded_data, 3 * width * height / 4, high_band, 0, width * height / 4);
		}

		loop_index = 0;
		int index = 0;
		int i_Temp;
		for (int i_rows = 0; i_rows < height; i_rows = i_rows + 2) {
			for (int i_Cols = 0; i_Cols < width; i_Cols = i_Cols + 2) {
				int LL = 0;
				int i_PixelValue;
				if (loop_index != 0) {
					// The low band is delta coded. Each byte is added to the already rebuilt
					// previous value with 8-bit wraparound, so stored 10, 5, -3 become 10, 15, 12.
					low_band[loop_index] = (byte) ((low_band[loop_index] + low_band[loop_index - 1]) & 0xff);
				}
				// Java bytes are signed, so the product is masked back to 0..255. Stored 0xC8
				// (-56) with multiplier 1 gives 200.
				LL = low_band[loop_index] * l_LLSB_Mul;
				LL = LL & 0Xff;
				if (l_HLSB_Mul != 0) {
					// Detail products are truncated to a signed byte, range -128..127. A value of
					// 100 times 2 is 200, which becomes -56.
					HL = (byte) (high_low[loop_index] * l_HLSB_Mul);
					LH = (byte) (low_high[loop_index] * l_HLSB_Mul);
				}
				if (l_HHSB_Mul != 0) {
					HH = (byte) (high_band[loop_index] * l_HHSB_Mul);
				}

				loop_index++;
				// The four outputs are sum and difference combinations, each clamped to 0..255.
				// With LL 200, HL 10, LH -5 and HH 0 the block is 205 and 215 on top and 185 and
				// 195 below.
				i_PixelValue = LL + HL + LH + HH;
				if (i_PixelValue < 0x00) {
					i_PixelValue = 0x00;
				} else if (i_PixelValue > 0xff) {
					i_PixelValue = 0xff;
				}

				i_PixelValue = i_PixelValue & 0xff;
				index = i_rows * width;
				raw_data_buffer[index + i_Cols] = (byte) i_PixelValue;
				
				i_Temp = LL - LH + HL - HH;
				if (i_Temp < 0x00) {
					i_Temp = 0x00;
				} else if (i_Temp > 0xff) {
					i_Temp = 0xff;
				}
				i_Temp = i_Temp & 0xff;
				raw_data_buffer[index + i_Cols + 1] = (byte) i_Temp;
				
				index = (i_rows + 1) * width;
				i_Temp = LL + LH - HL - HH;
				if (i_Temp < 0x00) {
					i_Temp = 0x00;
				} else if (i_Temp > 0xff) {
					i_Temp = 0xff;
				}
				i_Temp = i_Temp & 0xff;
				raw_data_buffer[index + i_Cols] = (byte) i_Temp;
				
				i_Temp = LL - HL - LH + HH;
				if (i_Temp < 0x00) {
					i_Temp = 0x00;
				} else if (i_Temp > 0xff) {
					i_Temp = 0xff;
				}
				i_Temp = i_Temp & 0xff;
				raw_data_buffer[index + i_Cols + 1] = (byte) i_Temp;
			}
		}

		return 0;
	}

	/**
	 * Validates the arguments, decodes the payload after the 12-byte header and, on success,
	 * writes a 12-byte header followed by the pixels into outBuf. outBufLen must exceed the
	 * compressed size, and callers size it as width * height + 12.
	 */
	private static int decodeCompressedToBuffer(final byte[] compressedRawContent, final int compressedBufferSize, byte[] outBuf, int outBufLen) {
		int ret_val = SUCCESS;
		if (compressedRawContent == null) {
			return ERR_INVALID_ARGUMENT;
		} else if (compressedBufferSize < 12) {
			return ERR_INVALID_ARGUMENT;
		} else if (outBuf == null) {
			return ERR_INVALID_ARGUMENT;
		} else if (outBufLen <= compressedBufferSize) {
			return ERR_INVALID_ARGUMENT;
		} else {
			byte raw_data_buffer[] = new byte[outBufLen - 12];
			byte compressed_data_buffer[] = new byte[outBufLen - 12];
			System.arraycopy(compressedRawContent, 12, compressed_data_buffer, 0, compressedBufferSize - 12);
			// Width is read little-endian from bytes 4-5 and height from bytes 2-3, for example
			// bytes 0x2C 0x01 give 300.
			int i_HdrWidth = compressedRawContent[4] & 0xff;
			i_HdrWidth += (compressedRawContent[5] & 0xff) * 256;
			int i_HdrHeight = compressedRawContent[2] & 0xff;
			i_HdrHeight += (compressedRawContent[3] & 0xff) * 256;

			if (help) Log.d(TAG, "NoofRows : " +i_HdrHeight);
			if (help) Log.d(TAG, "NoofColumns: " +i_HdrWidth);
			int retval = decodeCompressed(0, raw_data_buffer, i_HdrWidth, i_HdrHeight, compressed_data_buffer, compressedBufferSize - 12);
			if (retval < 0) {
				// Collapses the internal codes into public ones. The -11 from readFrequencyTable
				// is not listed and falls to ERR_GENERIC.
				switch (retval) {
				case ERR_NULL_INPUT:
					ret_val = ERR_GENERIC;
					break;
				case ERR_ALLOCATION:
					ret_val = ERR_MEMORY;
					break;
				case ERR_UNSUPPORTED:
					ret_val = ERR_INVALID_ARGUMENT;
					break;
				case ERR_TRUNCATED_DATA:
					ret_val = ERR_INVALID_ARGUMENT;
					break;
				case ERR_INVALID_HEADER:
					ret_val = ERR_INVALID_ARGUMENT;
					break;

				default:
					ret_val = ERR_GENERIC;
					break;
				}
			} else {
				ret_val = SUCCESS;
				// Keeps the first 10 header bytes of the input and overwrites bytes 10 and 11 with
				// fixed values before the pixels.
				System.arraycopy(compressedRawContent, 0, outBuf, 0, 10);
				outBuf[10] = (byte) 0x2c;
				outBuf[11] = (byte) 0x08;
				System.arraycopy(raw_data_buffer, 0, outBuf, 12, outBufLen - 12);
			}
		}
		return ret_val;
	}

	/**
	 * Swaps the 12-byte raw header for a fixed 46-byte header built from a hex string and copies
	 * the pixels after it. Input shorter than 12 bytes makes the copy throw, which is caught and
	 * turns into null.
	 */
	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) 
	{
		try
		{	
	
		    if (help)Log.d(TAG, "ConvertRaw2ISOFIR");
	
		    byte[] bIsoFirRawData=null;
		    if (bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0 ) 
		    { 
		    	    	if(bUncompressedRawImageData==null)
		            		Log.e(TAG, "Invalid bUncompressedRawImageData ");
		            	else
		            		Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
		    	return bIsoFirRawData;
		    }
		    else
		    {
		        int i_InputLen = bUncompressedRawImageData.length;
		        byte [] bRawData= new byte[i_InputLen];
		        System.arraycopy(bUncompressedRawImageData, 0, bRawData, 0, i_InputLen);
		        int i_Retifir=i_InputLen + 46 - 12; // input length - 12 byte raw header + 46 byte ISO FIR header
		        bIsoFirRawData = new byte[i_Retifir];
		        byte [] bFirHeader= HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");
		        System.arraycopy(bFirHeader,0, bIsoFirRawData, 0, bFirHeader.length);
		        // Pixels land at bFirHeader.length, so the buffer is filled exactly only while
		        // that header is 46 bytes long. For example, a 102412-byte input gives a
		        // 102446-byte output.
		        System.arraycopy(bRawData,12, bIsoFirRawData, bFirHeader.length, i_InputLen-12);
		     }
	        return bIsoFirRawData;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Validates the length and bitrate, strips the raw header, reverses the 400 rows of 256 pixels
	 * and WSQ-encodes the result. Any exception, including one from the encoder, yields null.
	 */
	public static byte[] bConvertRaw2Wsq(byte[] bRawImageData, float fBitrate,boolean bWithHeader) 
	{
		byte[] l_bRetData=null;
		try {			 
			if (bRawImageData == null || bRawImageData.length != REQUIRED_UNCOMPRESSED_SIZE ) {
				if(bRawImageData==null)
	        		Log.e(TAG, "Invalid bRAWImageData ");
	        	else
	        		Log.e(TAG, "Invalid bRAWImageData Length " + bRawImageData.length);
				return null;
			}
			else if((fBitrate < 0.75f || fBitrate > 2.25f)) /** Range of fBitrate is [0.75 to 2.25] **/
		    {		    
		        Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");		 
		        return null;
		    }
			else 
			{
					if (help) Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");
					
					if (help) Log.i(TAG, "bConvertRAW2WSQ Raw_Len: " + bRawImageData.length);				
					if (help) {
						if (bWithHeader) {
							Log.i(TAG, "NIST Header is Required");
						} 
						else {
							Log.i(TAG, "NIST Header is NOT Required");
						}																
				    } 
										     
					byte[] flipped;
					// 102412 - 12 = 102400 = 256 * 400 pixel bytes, which matches the fixed width
					// and height used below.
					byte[] realRawImage = new byte[bRawImageData.length - 12];
			    	System.arraycopy(bRawImageData, 12, realRawImage, 0, realRawImage.length);
			    	if (help) Log.e(TAG, "Creating Bitmap");
			    	int width = 256;
			    	int height = 400;			    	
			    	
			    	
				    	// Reverse the row order
				    	flipped = new byte[realRawImage.length];
				    	// Output row 0 takes input row 399, so flipped[0] comes from
				    	// realRawImage[102144].
				    	for (int j = height - 1, tmp = 0; j >= 0; j--) 				    	
				    	{
				    	    for (int i = 0; i < width; i++) 
				    	    {
				    	        flipped[tmp++] = realRawImage[j * width + i];
				    	    }
				    	}
				    	if (help) Log.e(TAG, "Bitmap Rotated");
			    	
			    	// The encoded bytes are written to bOut, whose contents become the return
			    	// value.
			    	WsqRawImage wsqRawImage = new WsqRawImage(flipped, width, height, -1, 8, 1);			    	
			    	if (help) Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");			   
			    	ByteArrayOutputStream bOut = new ByteArrayOutputStream();					    	
			    	WsqEncoder.encode(bOut, wsqRawImage,fBitrate,bWithHeader,""); 
			    	
			    	l_bRetData = bOut.toByteArray();	
			    	if(help)
			    	 if(l_bRetData!=null)
			    		 Log.e(TAG, "Error bout len ....... " + l_bRetData.length);
			    	 else
			    		 Log.e(TAG, "Error due to bytos.......");
			    	return l_bRetData;
			    			 											
		    	
			}
		} // end try
		catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in conversion.... ");
				e.printStackTrace();
			}
			return null;
		}
		
		
	}
	
	/**
	 * Builds an 8-bit palettized BMP laid out as a 14-byte file header, a 40-byte info header, a
	 * 1024-byte grayscale palette and then the pixel bytes at offset 1078. Rows are copied in
	 * stored order without padding.
	 */
	public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {

		try {

			if (help)Log.d(TAG, "ConvertRaw2bmp");
			byte[] bBmpBuffer = null;

			if (bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0 ) {
				if(bUncompressedRawImageData==null)
            		Log.e(TAG, "Invalid bUncompressedRawImageData ");
            	else
            		Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
				return bBmpBuffer;
			} else {

				int i_InputLen = bUncompressedRawImageData.length;				
				byte[] bRawData = new byte[i_InputLen];

				int i_BMPLen = bRawData.length+54; //RAWLen + 54 byte header information
				// 54 header bytes plus 1024 palette bytes plus the whole input. Only input length
				// - 12 pixel bytes are copied, so the last 12 bytes stay zero and fall outside the
				// recorded file size.
				bBmpBuffer = new byte[i_BMPLen+1024];
				
				// Plain holders for the header values, which are then written out byte by byte in
				// little-endian order below.
				class BMPFileHeader
				{
					byte val1;
					byte val2;
					int iVal1;
					int iVal2;
					int iVal3;
				}
				
				class BMPInfoHeaader
				{
					
					 int val1;
					 int val2;
					 int val3;
					 short val4;
					 short val5;
					 int val6;
					 int val7;
					 int val8;
					 int val9;
					 int val10;
					 int val11;

				}
				BMPFileHeader l_Hdr=new BMPFileHeader();
				BMPInfoHeaader l_InfoHdr=new BMPInfoHeaader();
				System.arraycopy(bUncompressedRawImageData, 0,bRawData, 0, bRawData.length); 
				
				l_Hdr.val1=66;
				l_Hdr.val2=77;
				// Recorded file size is input + 54 + 1024 - 12. For a 102412-byte input that is
				// 103478, while the buffer is 103490.
				l_Hdr.iVal1=i_BMPLen + 1024-12;
				l_Hdr.iVal2=0;
				l_Hdr.iVal3=1078;
				
				l_InfoHdr.val1=40;
				// Width and height are read from the raw header bytes 4-5 and 2-3; height is also
				// written directly from bytes 2-3 at offset 22.
				l_InfoHdr.val2=bRawData[5]<<8|bRawData[4];
				l_InfoHdr.val3=bRawData[3]<<8|bRawData[2];
				l_InfoHdr.val4=1;
				l_InfoHdr.val5=bRawData[11];
				l_InfoHdr.val6=0;
				l_InfoHdr.val7=0;
				l_InfoHdr.val8=0;
				l_InfoHdr.val9=0;
				l_InfoHdr.val10=0;
				l_InfoHdr.val11=0;

				bBmpBuffer[0]=l_Hdr.val1;     
				bBmpBuffer[1]=l_Hdr.val2;  
				bBmpBuffer[2]=(byte) l_Hdr.iVal1;    //File Size
				bBmpBuffer[3]=(byte) (l_Hdr.iVal1>>8);
				bBmpBuffer[4]=(byte) (l_Hdr.iVal1>>16);
				bBmpBuffer[5]=(byte) (l_Hdr.iVal1>>24);
				bBmpBuffer[6]=(byte) l_Hdr.iVal2;   //Reserved
				bBmpBuffer[7]=(byte) l_Hdr.iVal2;
				bBmpBuffer[8]=(byte) l_Hdr.iVal2;
				bBmpBuffer[9]=(byte) l_Hdr.iVal2;
				bBmpBuffer[10]=(byte) l_Hdr.iVal3;    //Offset of pixel data
				bBmpBuffer[11]=(byte) (l_Hdr.iVal3>>8);
				bBmpBuffer[12]=(byte) (l_Hdr.iVal3>>16);
				bBmpBuffer[13]=(byte) (l_Hdr.iVal3>>24);

				
				bBmpBuffer[14]= (byte) l_InfoHdr.val1;
				bBmpBuffer[15]= (byte) (l_InfoHdr.val1>>8);
				bBmpBuffer[16]= (byte) (l_InfoHdr.val1>>16);
				bBmpBuffer[17]= (byte) (l_InfoHdr.val1>>24);
				bBmpBuffer[18]= (byte) l_InfoHdr.val2;
				bBmpBuffer[19]= (byte) (l_InfoHdr.val2>>8);
				bBmpBuffer[20]=(byte) (l_InfoHdr.val2>>16);
				bBmpBuffer[21]=(byte) (l_InfoHdr.val2>>24);
				bBmpBuffer[22]=bRawData[2];
				bBmpBuffer[23]=bRawData[3];
				bBmpBuffer[24]=(byte) 0;
				bBmpBuffer[25]=(byte) 0;
				bBmpBuffer[26]=(byte) l_InfoHdr.val4;
				bBmpBuffer[27]=(byte) (l_InfoHdr.val4>>8);
				// Bit count is fixed at 8, matching the 256-entry palette written below.
				bBmpBuffer[28]=(byte) 8;
				bBmpBuffer[29]=(byte) 0;
				bBmpBuffer[30]=(byte) l_InfoHdr.val6;
				bBmpBuffer[31]=(byte) (l_InfoHdr.val6>>8);
				bBmpBuffer[32]=(byte) (l_InfoHdr.val6>>16);
				bBmpBuffer[33]=(byte) (l_InfoHdr.val6>>24);
				bBmpBuffer[34]=(byte) l_InfoHdr.val7;
				bBmpBuffer[35]=(byte) (l_InfoHdr.val7>>8);
				bBmpBuffer[36]=(byte) (l_InfoHdr.val7>>16);
				bBmpBuffer[37]=(byte) (l_InfoHdr.val7>>24);
				bBmpBuffer[38]=(byte) l_InfoHdr.val8;
				bBmpBuffer[39]=(byte) (l_InfoHdr.val8>>8);
				bBmpBuffer[40]=(byte) (l_InfoHdr.val8>>16);
				bBmpBuffer[41]=(byte) (l_InfoHdr.val8>>24);
				bBmpBuffer[42]=(byte) l_InfoHdr.val9;
				bBmpBuffer[43]=(byte) (l_InfoHdr.val9>>8);
				bBmpBuffer[44]=(byte) (l_InfoHdr.val9>>16);
				bBmpBuffer[45]=(byte) (l_InfoHdr.val9>>24);
				
				bBmpBuffer[46]=(byte) l_InfoHdr.val10;
				bBmpBuffer[47]=(byte) (l_InfoHdr.val10>>8);
				bBmpBuffer[48]=(byte) (l_InfoHdr.val10>>16);
				bBmpBuffer[49]=(byte) (l_InfoHdr.val10>>24);
				
				bBmpBuffer[50]=(byte) l_InfoHdr.val11;
				bBmpBuffer[51]=(byte) (l_InfoHdr.val11>>8);
				bBmpBuffer[52]=(byte) (l_InfoHdr.val11>>16);
				bBmpBuffer[53]=(byte) (l_InfoHdr.val11>>24);
				int j=54;
				
				// Writes 256 palette entries of equal blue, green and red plus a zero byte, so
				// pixel value v is shown as gray level v.
				for(int i=0;i<=0xff;i++)
				{
					bBmpBuffer[j++]=(byte) i;
                    bBmpBuffer[j++]=(byte) i;
                    bBmpBuffer[j++]=(byte) i;
                    bBmpBuffer[j++]=(byte) 0;

				}
				System.arraycopy(bRawData,12, bBmpBuffer, j, i_InputLen-12);			

			}
			return bBmpBuffer;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Runs bConvertWsq2Raw and then bConvertRaw2bmp. A null intermediate makes bConvertRaw2bmp log
	 * and return null.
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData)
	{		
		byte[] bmpData=null;
		try {			
			if (help) Log.d(TAG, "bConvertWSQ2BMP");
			
			if (bWSQImageData == null || bWSQImageData.length == 0 ) {
				if(bWSQImageData==null)
            		Log.e(TAG, "Invalid bWSQImageData ");
            	else
            		Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
				return bmpData;
			}
			else 
			{
				   byte[] l_bRawData = bConvertWsq2Raw(bWSQImageData);   
				   bmpData = bConvertRaw2bmp(l_bRawData);
			}
			return bmpData;
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Decodes WSQ, prefixes the fixed 12-byte raw header and reverses the row order of the 256x400
	 * pixel area, undoing the flip done in bConvertRaw2Wsq. Fewer than 102400 decoded pixels makes
	 * the flip throw, which is caught and turns into null.
	 */
	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData)
	{
		byte[] bOut=null;
		try
		{	
			if (help) Log.d(TAG, "bConvertWSQ2RAW");
	
	        if (bWSQImageData == null || bWSQImageData.length == 0 ) 
	        { 
	        	if(bWSQImageData==null)
	        		Log.e(TAG, "Invalid bWSQImageData ");
	        	else
	        		Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
	        	
	        	return bOut;
	        }
	        else
	        { 
	        	ByteArrayInputStream decode_source = new ByteArrayInputStream(bWSQImageData);

	            bOut = prependRawHeader(WsqDecoder.decode(decode_source));
	            if(help) Log.e(TAG, ">>>>> Len of bOut : " + bOut.length);
	            // The header is saved so it can be placed in front of the flipped pixels in the
	            // rebuilt buffer, which keeps the same total length.
	            byte[] bHDrBuffer=new byte[12];
	            System.arraycopy(bOut, 0, bHDrBuffer, 0, bHDrBuffer.length);
	            byte bRAWData [] = new byte[bOut.length - 12];
	            byte flipped [] = new byte[bOut.length - 12];
	            
	            System.arraycopy(bOut, 12, bRAWData, 0, bRAWData.length);
	            if (help) Log.e(TAG, "Copy Complete....");
	            
	            int width = 256;
		    	int height = 400;
		    	
		    	// Reverse the row order
		    	for (int j = height - 1, tmp = 0; j >= 0; j--) 
		    	{
		    	    for (int i = 0; i < width; i++) 
		    	    {
		    	        flipped[tmp++] = bRAWData[j * width + i];
		    	    }
		    	} 
		    	if (help) Log.e(TAG, "INVERT Complete....");
		    	
		    	bOut=new byte[bOut.length];
		    	System.arraycopy(bHDrBuffer, 0, bOut, 0, bHDrBuffer.length);
		    	System.arraycopy(flipped, 0, bOut, 12, flipped.length);
		    	if (help) Log.e(TAG, "Hdr + Data Complete....");
	            	            
	        }
	        
        
        }
        catch(Exception e)
        {	
        	e.printStackTrace();
        	return null;
        }
		
		return bOut;
	}

	/**
	 * Accepts only bitmaps 384 pixels wide and writes a 24-bit bottom-up BMP with a 54-byte header
	 * and no palette. A non-RGB_565 bitmap is first redrawn as RGB_565.
	 */
	public static byte[] bGetBmpFileData(Bitmap i_BmpImg) {

		if (i_BmpImg == null) {
			return null;
		} else if (i_BmpImg.getWidth() != 384) {
			Log.e(TAG, "Invalid Input BMP Image,  Width:" + i_BmpImg.getWidth() + ", Height:" + i_BmpImg.getHeight());
			return null;
		} else {
			try {

				Bitmap convertBmp;
				if (i_BmpImg.getConfig() != Bitmap.Config.RGB_565) {
					convertBmp = toRgb565(i_BmpImg);
				} else {
					convertBmp = i_BmpImg;
				}

				int width = convertBmp.getWidth();
				int height = convertBmp.getHeight();

				int extraBytes = 0;
				boolean hasExtraBytes = false;
				byte[] paddingBytes = null;

				// The width check above fixes the width at 384, which is divisible by 4. So the
				// padding branch and isRowBoundary never take effect on this path.
				if (needsPadding(width)) {
					hasExtraBytes = true;
					extraBytes = 4 - (width % 4);
					paddingBytes = new byte[extraBytes * COLOR_CHANNELS];
					for (int i = 0; i < paddingBytes.length; i++) {
						paddingBytes[i] = (byte) 0xFF;
					}
				}

				int[] pixels = new int[width * height];

				// Three bytes per pixel; for 384x400 that is 460800 bytes, and the file size is
				// 460854.
				int rawSize = pixels.length * COLOR_CHANNELS;
				rawSize += extraBytes * height * COLOR_CHANNELS;
				
				// The total size combines the above size with the image header
				// size
				int fileSize = rawSize + 54;
			    
				convertBmp.getPixels(pixels, 0, width, 0, 0, width, height);

				// Buffer for the whole file
				java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(fileSize);

				// Create the file

				// Signature
				byte[] data = new byte[2];
				data[0] = 0x42;
				data[1] = 0x4D;
				payload.put(data); // offset 0, size 2

				// Raw file size
				data = intToBytes4(fileSize);
				payload.put(data); // offset 2, size 4

				// Reserved bytes
				data = shortToBytes((short) 0);
				payload.put(data); // offset 6, size 2
				payload.put(data); // offset 8, size 2

				// Offset where pixel array begins
				data = intToBytes4(54);
				payload.put(data); // offset A, size 4

				// Num of bytes in header from here
				data = intToBytes4(40);
				payload.put(data); // offset E, size 4

				// Width
				data = intToBytes4(width);
				payload.put(data); // offset 12, size 4

				// Height
				data = intToBytes4(height);
				payload.put(data); // offset 16, size 4

				// Planes
				data = shortToBytes((short) 1);
				payload.put(data); // offset 1a, size 2

				// Bit Count
				data = shortToBytes((short) 24);
				payload.put(data); // offset 1c, size 2

				// Compression
				data = intToBytes4(0);
				payload.put(data); // offset 1e, size 4

				// Size of the raw data
				data = intToBytes4(rawSize);
				payload.put(data); // offset 22, size 4

				// Horiz Res
				data = intToBytes4(0);
				payload.put(data); // offset 26, size 4

				// Vert Res
				data = intToBytes4(0);
				payload.put(data); // offset 2a, size 4

				// Num Colors in Palate
				data = intToBytes4(0);
				payload.put(data); // offset 2e, size 4

				// "Important Colors"
				data = intToBytes4(0);
				payload.put(data); // offset 32, size 4
				// Add the pixels to the byte array
				byte[] pixel = null;

				// BMP rows with a positive height are stored bottom-up, so the last bitmap row is
				// written first.
				for (int i = height; i > 0; i--) { // BMPs format start from the
													// lower left corner
					int startpoint = (i - 1) * width;
					int endpoint = (i * width);
					for (int k = startpoint; k < endpoint; k++) {
						pixel = pixelToBytes3(pixels[k]);
						payload.put(pixel);
						if (hasExtraBytes) {
							if (isRowBoundary(width, k)) {
								payload.put(paddingBytes);
							}
						}
					}
				}

				return payload.array();

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

	}
	
	/**
	 * Requires a non-null 256x400 bitmap and pads it with a white 64-pixel strip on each side to
	 * reach the 384 width that bGetBmpFileData demands.
	 */
	public static byte[] bGetFpsImageBmpData (Bitmap bitmap)
	{
		/**
		 * Input Image is of Dimention 256*400
		 * Expecting BMP:384*400
		 */
		
		byte[] l_outputBmpData = null;
		Bitmap result = null;

		if(bitmap.getWidth() == 256 && bitmap.getHeight() == 400 ) 			
		{
			int paintingFlags = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;  	        		        
	        Paint paint = new Paint(paintingFlags);
	        paint.setStyle(Paint.Style.FILL); 
	        paint.setColor(Color.WHITE); 
	        
	        Bitmap b1 = Bitmap.createBitmap(64,400, Bitmap.Config.RGB_565); 	        
	        Canvas c1 = new Canvas(b1);	 
	        c1.drawPaint(paint);		    
	        c1.save();
	        c1.restore(); 	       
	        
	        Bitmap b2 = Bitmap.createBitmap(64,400, Bitmap.Config.RGB_565); 	        
	        Canvas c2 = new Canvas(b2);	 
	        c2.drawPaint(paint);		    
	        c2.save();
	        c2.restore(); 
	        	        
	        // All three parts are 400 high, so mergeBitmap's height check passes and returns a
	        // 384x400 RGB_565 bitmap.
	        result = mergeBitmap(b1, bitmap, b2);
	        
	        if (help) Log.d(TAG, "The Final bitmap is   Width:" + result.getWidth() + 
					", Height:" + bitmap.getHeight());
	        l_outputBmpData = bGetBmpFileData(result);
		}
		else
		{
			Log.e(TAG, "Invalid Input Fps Image,  Width:" + bitmap.getWidth() +
					", Height:" + bitmap.getHeight());
			return null;
		}
		
		return l_outputBmpData;
	}

	/**
	 * Sizes the output from the compressed header and decodes into it, returning null on any
	 * failure.
	 */
	public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData) 
	{		
		if (help)Log.d(TAG, "bGetUncompressedRawData");
	
		byte []raw = null;
        try 
        {
        	
        	if (bCompressedRawData == null || bCompressedRawData.length == 0 ) 
            { 
        		if(bCompressedRawData==null)
            		Log.e(TAG, "Invalid bCompressedRawData ");
            	else
            		Log.e(TAG, "Invalid bCompressedRawData Length " + bCompressedRawData.length);
        		return raw;
            }
        	else
        	{
        		
	            // A rejected header returns -5. The array allocation then throws
	            // NegativeArraySizeException, which the catch turns into null.
	            int rawOutputBufLen=getUncompressedSize(bCompressedRawData,bCompressedRawData.length);
	            raw=new byte[rawOutputBufLen];
	            if (decodeCompressedToBuffer(bCompressedRawData,bCompressedRawData.length,raw,raw.length) != SUCCESS)
	            	raw = null;
        	}
        } 
        catch (Exception e) {
            e.printStackTrace();
            raw = null;
        }

        return raw;
	}
	
	/**
	 * Little-endian: the low byte comes first, so 1 becomes 01 00.
	 */
	private static byte[] shortToBytes(short number) {
		byte firstByte = (byte) (0x00FF & number); // Cast will get last eight
													// bits
		byte secondByte = (byte) ((0xFF00 & number) >> 8); // Shift the second
															// set of eight to
															// the first set of
															// eight, cast shift
		byte[] data = new byte[2];
		data[0] = firstByte;
		data[1] = secondByte;
		return data;
	}

	/**
	 * True when a row of this width is not a multiple of 4 pixels, for example 383 but not 384.
	 */
	private static boolean needsPadding(int width) {
		return (width % 4) > 0;
	}

	/**
	 * Redraws a non-RGB_565 bitmap onto a new RGB_565 bitmap of the same size; any exception
	 * yields null.
	 */
	private static Bitmap toRgb565(Bitmap idata) 
	{
		Bitmap mBitmap = null;
		try {
			if (idata.getConfig() != Bitmap.Config.RGB_565) {
				mBitmap = Bitmap.createBitmap(idata.getWidth(), idata.getHeight(), android.graphics.Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mBitmap);
				Paint paint;
				paint = new Paint();
				paint.setColor(Color.BLACK);
				canvas.drawBitmap(idata, 0f, 0f, paint);
			} else {
				mBitmap = idata;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mBitmap = null;
		}

		return mBitmap;
	}

	/**
	 * Little-endian: 54 becomes 36 00 00 00.
	 */
	private static byte[] intToBytes4(int number) {
		byte firstByte = (byte) (0x000000FF & number); // Cast will get last
														// eight bits
		byte secondByte = (byte) ((0x0000FF00 & number) >> 8); // Shift to get
																// second set of
																// eight
		byte thirdByte = (byte) ((0x00FF0000 & number) >> 16); // Shift to get
																// third set of
																// eight
		byte fourthByte = (byte) ((0xFF000000 & number) >> 24); // Shift to get
																// fourth set of
																// eight
		byte[] data = new byte[4];
		data[0] = firstByte;
		data[1] = secondByte;
		data[2] = thirdByte;
		data[3] = fourthByte;
		return data;
	}

	/**
	 * Keeps the low three bytes of an ARGB color int, which gives blue, green, red in that order
	 * and drops alpha, so 0xFF112233 becomes 33 22 11.
	 */
	private static byte[] pixelToBytes3(int number) {
		byte firstByte = (byte) (0x000000FF & number); // Cast will get last
														// eight bits
		byte secondByte = (byte) ((0x0000FF00 & number) >> 8); // Shift to get
																// second set of
																// eight
		byte thirdByte = (byte) ((0x00FF0000 & number) >> 16); // Shift to get
																// third set of
																// eight

		byte[] data = new byte[3];
		data[0] = firstByte;
		data[1] = secondByte;
		data[2] = thirdByte;
		return data;
	}

	/**
	 * Places the three bitmaps left to right on one RGB_565 canvas; it returns null if their
	 * heights differ.
	 */
	private static Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap,Bitmap thirdBitmap) 
	{
		if (help) Log.d(TAG, "mergeBitmap");
		Bitmap bitmap = null;
		
		if((firstBitmap.getHeight() != secondBitmap.getHeight()) || (firstBitmap.getHeight() != thirdBitmap.getHeight()))
			return null;
		
		int totalWidth = firstBitmap.getWidth() + secondBitmap.getWidth() + thirdBitmap.getWidth();
		if(help) Log.d(TAG, "Resultant Width : " + totalWidth);
		
		bitmap = Bitmap.createBitmap(totalWidth,firstBitmap.getHeight(), Bitmap.Config.RGB_565);
		
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0, null);
        canvas.drawBitmap(thirdBitmap, firstBitmap.getWidth()+secondBitmap.getWidth() , 0,null);
        

		return bitmap;
	}
	

	/**
	 * True for positive k divisible by width - 1, for example k = 4, 8 or 12 when width is 5.
	 */
	private static boolean isRowBoundary(int width, int k) {
		if (k > 0) {
			if ((k % (width - 1)) == 0) {
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Prefixes a fixed 12-byte header, parsed from a hex string, to the decoded pixels; the output
	 * is the pixel count plus 12 bytes.
	 */
	private static byte[] prependRawHeader(WsqRawImage processedImage) {
		if (help) Log.d(TAG, "convertBit");		
		int w = processedImage.getWidth();
		int h = processedImage.getHeight();
		byte[] imageData = processedImage.getPixels();
		
		String rawHeader = "000a90010001f401f4012c08";
		byte[] bRawHeaderByteBuffer = HexString.hexToBuffer(rawHeader);
		
		if (help) Log.d(TAG, "Header Data : "+HexString.bufferToHex(bRawHeaderByteBuffer));
		byte[] bRawFinalBuffer = new byte[imageData.length + 12];
		System.arraycopy(bRawHeaderByteBuffer,0,bRawFinalBuffer,0,bRawHeaderByteBuffer.length);
		System.arraycopy(imageData,0,bRawFinalBuffer,12,imageData.length); 
		
		if (help) Log.e(TAG,"Processed Image Width:" + w + ", Height:" + h + ", Len:" + imageData.length);
		if (help) Log.w(TAG, "Processed Raw Data Len : " + bRawFinalBuffer.length);
		
		return bRawFinalBuffer;
			
	}
	
	/**
	 * Resets the total and allocates tables of (65535 + 1) >> 6 = 1024 entries, of which
	 * readFrequencyTable and findSymbol use the first 256.
	 */
	private static int initTables() 
	{
		int ret_val = SUCCESS;

		
		totalFrequency = 0;

		cumulativeHigh = new int[(RANGE_MAX + 1) >> 6];

		cumulativeLow = new int[(RANGE_MAX + 1) >> 6];

		return ret_val;
	}

	/**
	 * After this call readFrequencyTable's null checks skip every write and findSymbol would
	 * throw, so initTables must run before the next decode.
	 */
	private static int releaseTables() {
		int ret_val = SUCCESS;

		cumulativeLow = null;
		cumulativeHigh = null;

		return ret_val;
	}

	/**
	 * Linear search for the first symbol whose inclusive cumulative frequency exceeds count. With
	 * cumulativeHigh 3, 3, 7: a count of 2 gives 0, and 3 or 5 gives 2, because the zero-frequency
	 * symbol 1 is skipped. It returns 0 if none matches.
	 */
	private static int findSymbol(int count) {

		int dataItem = 0;

		for (dataItem = 0; dataItem < 256; dataItem++) {
			if (cumulativeHigh[dataItem] > count) {
				return dataItem;
			}
		}

		return 0;
	}

	/**
	 * Read in the Frequency Table
	 * 
	 */
	private static int readFrequencyTable(byte tableData[]) {

		int index;
		int offset = 0;

		for (index = 0; index < 256; index++) {
			// A byte with the top bit clear gives a frequency of 0..127. Top and 0x40 bits both
			// set give a two-byte value of the low 6 bits plus the next byte shifted left 6. The
			// top bit alone gives a run of zero frequencies.
			int num = tableData[0 + offset++] & (0xFF);

			/* Determine if it is a 0 run-length or an coefficient value. */
			if ((num & 0x80) != 0) {
				int run_length = num & 0x7F;
				/* Get the value's 6 bit LSB from the table. */
				if ((run_length & 0x40) != 0) {
					if (cumulativeHigh != null) {
						// Example: 0xC1 0x02 gives 1 + (2 << 6) = 129 for this symbol.
						cumulativeHigh[index] = ((num & 0x3F) + ((tableData[0 + offset++] & 0xFF) << 6));
						continue;
					}
				}

				else {
					/* Put in a run of 0 values. */
					while (run_length != 0) {
						/* Make sure we put this 0 in a legal spot. */
						if (index == 256) {
							// A run that would pass symbol 255 aborts with -11, before any
							// cumulative table is built.
							return -11;
						}

						if (cumulativeHigh != null) {
							cumulativeHigh[index++] = 0;
						}

						run_length--;
					}
					/* Compensate for the loop increment. */
					index--;
				}

			} else {

				if (cumulativeHigh != null) {
					cumulativeHigh[index] = num & 0x7F;
				}

			}

		}

		/* Recreate the table. */
		if (cumulativeLow != null) {
			cumulativeLow[0] = 0;
		}

		/* Recreate the cumulative frequency table. */
		for (index = 1; index < 256; index++) {
			if (cumulativeHigh != null && cumulativeLow != null) {
				/* Create the decoder table for high/low. */
				cumulativeHigh[index] += cumulativeHigh[index - 1];
				cumulativeLow[index] = cumulativeHigh[index - 1];
			}
		}

		/* Update statistics. */
		if (cumulativeHigh != null) {
			totalFrequency = cumulativeHigh[255];
		}

		/* Report No. of Bytes Read */
		return offset;
	}

	/**
	 * Accepts only data whose first two bytes are 0x00 and 0x0a, and returns width * height + 12,
	 * or ERR_INVALID_ARGUMENT.
	 */
	private static int getUncompressedSize(byte[] bCompressedRawData,int i_CompressedBufferSize)
	{		
		if(bCompressedRawData != null && i_CompressedBufferSize > 0 &&
				bCompressedRawData[0] == 0x00 && bCompressedRawData[1] == 0x0a)
		{
			int i_HdrWidth = bCompressedRawData[4] & 0xff;
		    i_HdrWidth += (bCompressedRawData[5] & 0xff) * 256;
		    int i_HdrHeight = bCompressedRawData[2] & 0xff;
		    i_HdrHeight += (bCompressedRawData[3] & 0xff) * 256;
		    
		    long l_UncompressedSize = (long) i_HdrWidth * i_HdrHeight + 12;// pixel count plus the 12 byte header
		    // The product is computed in long so large headers cannot wrap. 256x400 gives 102412
		    // and is accepted, while 300x400 gives 120012 and is rejected.
		    if (l_UncompressedSize <= REQUIRED_UNCOMPRESSED_SIZE) {
		    	return (int) l_UncompressedSize;
		    }
		}
		
		return ERR_INVALID_ARGUMENT;
	}

}
