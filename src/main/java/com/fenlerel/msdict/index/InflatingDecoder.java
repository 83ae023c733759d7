/*
 * Inflates raw deflate data through Inflater(true), with no zlib wrapper, whose source bytes are
 * read at a bit offset of shift. init feeds a first block from dst after ORing the low bits of the
 * source's first byte into its last byte. decodeInto then pulls the source in 64-byte steps
 * through fillInput, which shifts each byte right by shift and fills its top bits from the next
 * byte. init must run before decode.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictFormatException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflatingDecoder implements Decoder {
	protected Inflater inflater = new Inflater(true);
	private int offset;
	private byte shift;
	private byte[] buffer;
	
	@Override
	public int decode(byte input[]) throws DictFormatException {
		return decodeInto(input, 0, input.length);
	}
	
	public int decodeInto(byte input[], int off, int len) throws DictFormatException {
		int total = 0;
		try {
			for (;;) {
				int n = inflater.inflate(input, off, len);
				total += n;
				off += n;
				len -= n;
				if (len <= 0 || inflater.finished()) break;
				if (offset >= buffer.length) break;
				fillInput();
			}
		} catch (DataFormatException e) {
			throw new DictFormatException(e);
		}
		return total;
	}
	
	protected void fillInput() {
		byte mask = getMask();
		int limit = offset + 64;
		if (limit > buffer.length) limit = buffer.length;
		for (int p = offset; p < limit; p++) {
			short b = (short) buffer[p];
			b = (short) (b & 0xFF);
			b = (short) (b >>> shift);
			buffer[p] = (byte) b;
			if (p+1 < buffer.length) {
				byte b2 = (byte) ( buffer[p+1] & mask );
				buffer[p] |= (b2 << (8 - shift));
			}
		}
		// The source array is realigned in place before the inflater reads it, so each range must
		// be realigned only once.
		inflater.setInput(buffer, offset, limit - offset);
		offset = limit;
	}

	@Override
	public void init(byte[] dst, int dstOff, int dstLen, byte shift, byte[] src, int srcOff) {
		this.shift = shift;
		buffer = src;
		offset = srcOff;
		inflater.reset();
		byte b = (byte) ( src[srcOff] & getMask() );
		dst[dstOff + dstLen-1] |= (b << (8 - shift));
		inflater.setInput(dst, dstOff, dstLen);
	}
	
	protected byte getMask() {
		// For shift 3 the mask is 0b111 = 7: the low bits carried into the top of the previous
		// byte.
		return (byte) ( (1 << shift) - 1 );
	}
}
