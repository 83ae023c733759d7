/*
 * Incrementally decodes a byte stream of nested elements, each made of a header giving a kind and
 * a content length, and reports them to the sink. feed accepts any split of the input: a partial
 * header waits in header, and state decides whether the next bytes are header bytes or content.
 * Each element with content is pushed on pending with the stream position where it ends. Its
 * content is passed on as text or gathered in payload, and popCompleted closes every element whose
 * end has been reached. When the outermost element completes or the input is malformed, state
 * becomes 2, and feed resets and returns false.
 */
package com.fenlerel.layout;

import com.fenlerel.util.Assert;
import java.util.Vector;

/**
 * Decodes a stream of tag headers and element content, reporting the
 * elements to a {@link DecodeHandler}.
 */
public class TagStreamDecoder {
	
	DecodeHandler sink;

	private final static byte[] EMPTY_BYTES = new byte[0];
	
	public static class TagInfo {
		int kind;
		/** 0: element reported by open/close events, 1: element whose content is collected and reported as data. */
		int arg;
		
		public TagInfo() {
		}
		
		public TagInfo(int kind, int arg) {
			this.kind = kind;
			this.arg = arg;
		}
	};
	
	/**
	 * Stream bytes consumed so far by finished headers and copied content; element end positions
	 * are compared against it.
	 */
	int position;

	/** 0: reading a tag header, 1: copying element content, 2: stream finished. */
	int state;

	/**
	 * Holds the header being read; a header longer than eight bytes is rejected.
	 */
	byte[] header = new byte[8];
	int bufferCount;
	/**
	 * Holds data-element content until the element completes, and grows as needed with room for a
	 * trailing zero byte.
	 */
	byte[] payload = new byte[128];
	int outCount;

	static class PendingEntry {
		TagInfo tag;
		int endPos;
	};

	/**
	 * Stack of open elements that have content, innermost last.
	 */
	Vector pending = new Vector();

	/**
	 * Takes header bytes one at a time, re-parses the buffered header after each, and returns how
	 * many bytes it used. In the first byte, the low five bits give the kind; 31 there means the
	 * kind follows in 7-bit groups, with 0x80 marking continuation. The length follows in the same
	 * 7-bit form. For example 0x45 0x03 gives kind 5, length 3 and storage bits 0x40; since bit
	 * 0x20 is clear, the decoder moves to state 1 to copy three content bytes.
	 */
	int decodeTags(byte[] buf, int end, int offset) {
		int start = offset;
		
		while (offset < end) {
			if (bufferCount >= header.length) {
				state = 2;
				return offset - start;
			}
			
			header[bufferCount++] = buf[offset++];
			
			// At least one length byte must follow the first header byte.
			if (bufferCount < 2)
				continue;
			
			int pos1 = 0;
			
			int kind = 0;
			
			if (31 == (header[0] & 0x1f)) {
				pos1 = 1;

				while (pos1 < bufferCount) {
					kind = (kind << 7) | (header[pos1] & 0x7f);
					
					if ((header[pos1++] & 0x80) == 0)
						break;
				}
			}
			else {
				kind = 0x1f & header[0];
				pos1 = 1;
			}
			
			int length = 0;
			
			for (int i = pos1; i < bufferCount; ++i) {
				// Refuses a length that would overflow on the next 7-bit shift.
				if (length > (Integer.MAX_VALUE >> 7)) {
					state = 2;
					return offset - start;
				}
				
				length = (length << 7) | (header[i] & 0x7f);
				
				if ((header[i] & 0x80) == 0) {
					position += bufferCount;
					
					// The element's end position, position plus length, must also fit in an int.
					if (length > Integer.MAX_VALUE - position) {
						state = 2;
						return offset - start;
					}
					
					openElement(header[0] & 0xe0, kind, length);
					bufferCount = 0;
					
					// With bit 0x20 set, the content is further headers, so decoding stays in
					// state 0.
					if (length != 0 && (0x20 & header[0]) == 0)
						state = 1;
					
					return offset - start;
				}
			}
		}

		return offset - start;
	}

	/**
	 * Only headers whose top two bits are 01 are resolved through the sink. Other elements get no
	 * TagInfo: their content is still consumed and reported as text, but no open or close is
	 * reported.
	 */
	TagInfo lookupTag(int storageInfo, int kind) {
		if (0x40 != (storageInfo & 0xc0))
			return null;
		
		return sink.lookupTag(kind);
	}

	public void reset() {
		if (pending != null)
			pending.removeAllElements();
			
		state = 0;
		outCount = 0;
		bufferCount = 0;
		position = 0;
	}

	/**
	 * A zero-length element is reported at once, as an open and a close or as empty data, and may
	 * complete enclosing elements that end at the same position. Any other element is pushed with
	 * its end position; open/close elements get onTagOpen now and onTagClose later from
	 * popCompleted.
	 */
	void openElement(int storageInfo, int tag, int length) {
		TagInfo tagInfo = lookupTag(storageInfo, tag);
		
		if (length == 0) {
			if (sink != null && tagInfo != null) {
				if (tagInfo.arg == 0) {
					sink.onTagOpen(tagInfo.kind);
					sink.onTagClose(tagInfo.kind);
				}
				else if (tagInfo.arg == 1) {
					sink.onTagData(tagInfo.kind, EMPTY_BYTES, 0, 0);
				}
			}
			popCompleted();
		}
		else {
			PendingEntry entry = new PendingEntry();
			entry.tag = tagInfo;
			entry.endPos = position + length;
			pending.addElement(entry);
			
			if (tagInfo != null && tagInfo.arg == 0) {
				sink.onTagOpen(tagInfo.kind);
			}
		}
	}
	
	public void setSink(DecodeHandler sink) {
		reset();
		
		this.sink = sink;
	}
	
	public boolean feedAll(byte[] data1) {
		return feed(data1, data1.length);
	}

	/**
	 * Runs the state machine over the first length bytes, adding up the bytes each step used.
	 * Returns true while the stream is still incomplete; once the outermost element has finished
	 * or the input was rejected, it resets and returns false.
	 */
	public boolean feed(byte[] data1, int length) {
		int pos = 0;
		
		while (pos < length) {
			int used;
			
			switch (state) {
			case 0:
				used = decodeTags(data1, length, pos);
				break;

			case 1:
				used = copyContent(data1, length, pos);
				break;

			case 2:
				reset();
				return false;

			default:
				Assert.assertTrue(false);
				continue;
			}
			
			pos += used;
		}
		
		if (2 == state) {
			reset();
			return false;
		}
		
		return true;
	}

	/**
	 * Copies content of the innermost pending element, stopping at its end position. With position
	 * 10, end 13 and 5 bytes available, it copies 3, returns to state 0 and leaves 2 bytes for
	 * header decoding. Data elements accumulate in payload; other content goes straight to onText
	 * as a slice of the caller's buffer.
	 */
	int copyContent(byte[] buf, int end, int pos) {
		Assert.assertTrue(pending.size() > 0);
		
		int toCopy = end - pos;
		
		PendingEntry entry = (PendingEntry)pending.lastElement();
		
		if (position + toCopy >= entry.endPos) {
			toCopy = entry.endPos - position;
			state = 0;
		}

		position += toCopy;

		if (sink != null) {
			if (entry.tag != null && entry.tag.arg == 1) {
				// Grows to exactly what is needed plus one byte, so popCompleted can write its
				// zero terminator.
				if (payload.length <= toCopy + outCount) {
					byte[] buf1 = new byte[outCount + toCopy + 1];
					
					System.arraycopy(payload, 0, buf1, 0, outCount);
					
					payload = buf1;
				}

				System.arraycopy(buf, pos, payload, outCount, toCopy);
				outCount += toCopy;
			}
			else {
				sink.onText(buf, pos, toCopy);
			}
		}
		
		if (state == 1)
			return toCopy;
		
		popCompleted();
		return toCopy;
	}

	 /* Since we might have several completed sequences. */
	void popCompleted() {
		while (pending.size() > 0 && ((PendingEntry)pending.lastElement()).endPos == position) {
			PendingEntry entry = (PendingEntry)pending.lastElement();
			
			if (entry.tag != null) {
				switch (entry.tag.arg) {
				case 0: {
					sink.onTagClose(entry.tag.kind);
					break;
				}
				
				case 1: {
					payload[outCount] = 0;
					sink.onTagData(entry.tag.kind, payload, 0, outCount);
					outCount = 0;
					break;
				}

				default:
					break;
				}
			}
			
			pending.removeElementAt(pending.size() - 1);
		}
		
		if (pending.size() == 0)
			state = 2;
	}
}
