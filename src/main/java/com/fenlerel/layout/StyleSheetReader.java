package com.fenlerel.layout;

import com.fenlerel.util.Assert;

public class StyleSheetReader implements DecodeHandler {

	public StyleSheetReader(StyleMap styleMap) {
		this.styleMap = styleMap;
		current = new StyleProps();
	}

	@Override
	public void onTagOpen(int tag) {
		if (64 == tag) { // document
			styleMap.clear();
		} else if (65 == tag) { // style
			current.reset();
			name = null;
		} else {
			Assert.assertTrue(false);
			throw new DecodeException(2);
		}
	}

	@Override
	public void onTagData(int tag, byte[] data, int offset, int length) {
		switch (tag) {
		case 66: // font face
			current.flags |= 0x1;
			current.fontFace = readInt(data, offset, length);
			break;
		case 67: // tab alignment
			current.flags |= 0x4;
			Assert.assertTrue(1 == length);
			current.tabAlign = data[offset];
			break;
		case 68: // script
			current.flags |= 0x8;
			Assert.assertTrue(1 == length);
			current.script = data[offset];
			break;
		case 69: // kerning
			current.flags |= 0x8;
			Assert.assertTrue(1 == length);
			current.kerning = data[offset];
			break;
		case 70: // scaling
			current.flags |= 0x8;
			Assert.assertTrue(1 == length);
			current.scaling = data[offset];
			break;
		case 71: // position
			current.flags |= 0x8;
			Assert.assertTrue(1 == length);
			current.position = data[offset];
			break;

		// layout attributes
		case 72: // font style
			current.flags |= 0x10;
			Assert.assertTrue(1 == length);
			current.fontStyle = data[offset];
			break;
		case 73: // character spacing
			current.flags |= 0x20;
			Assert.assertTrue(1 == length);
			current.charSpacing = data[offset];
			break;
		case 74: // offset
			current.flags |= 0x100;
			current.offset = readLong(data, offset, length);
			break;
		case 75: // line spacing
			current.flags |= 0x200;
			current.lineSpacing = readLong(data, offset, length);
			break;
		case 76: // background color
			current.flags |= 0x400;
			current.backgroundColor = readLong(data, offset, length);
			break;
		case 77: // style name
			try {
				name = new String(data, offset, length, "UTF-8");
			} catch (Exception e) {
			}
			break;
		case 78:
			current.flags |= 0x4000;
			current.bottomMargin = readInt(data, offset, length);
			break;
		case 79:
			current.flags |= 0x4000;
			current.rightMargin = readInt(data, offset, length);
			break;
		case 80:
			current.flags |= 0x4000;
			current.topMargin = readInt(data, offset, length);
			break;
		case 81:
			current.flags |= 0x4000;
			current.padding = readInt(data, offset, length);
			break;

		// layout flags
		case 82:
			current.flags |= 0x3040;
			current.bitFlags = readInt(data, offset, length);

			// move the single underline bit into the 'underline' attribute
			if ((current.bitFlags & 0x01) != 0) {
				current.underline |= 0x01;
				current.bitFlags &= ~0x01;
			}
			break;
		case 83: // shading
			current.flags |= 0x800;
			current.shading = readInt(data, offset, length);
			break;
		case 84:
			current.flags |= 0x40;
			if (readInt(data, offset, length) == 2)
				current.bitFlags |= 2;
			else
				current.bitFlags &= ~2;
			break;
		case 85:
			current.flags |= 0x1000;
			if (readInt(data, offset, length) == 4)
				current.bitFlags |= 4;
			else
				current.bitFlags &= ~4;
			break;
		case 86: { // underline
			current.flags |= 0x2000;
			current.underline |= readInt(data, offset, length);
			break;
		}
		case 87:
			current.flags |= 0x2;
			current.strikeout = readInt(data, offset, length);
			break;
		case 88:
			current.flags |= 0x2;
			current.italic = readInt(data, offset, length);
			break;
		case 89:
			current.flags |= 0x2;
			current.bold = readInt(data, offset, length);
			break;
		case 90:
			current.flags |= 0x2;
			current.leftMargin = readInt(data, offset, length);
			break;
		case 91: // border style
			current.flags |= 0x8000;
			current.borderStyle = readInt(data, offset, length);
			break;
		case 92: // color index
			current.flags |= 0x80;
			current.colorIndex = readInt(data, offset, length);
			break;
		case 93: // tab stop
			current.flags |= 0x10000;
			current.tabStop = readInt(data, offset, length);
			break;
		case 94: // spacing
			current.flags |= 0x40000;
			current.spacing = readInt(data, offset, length);
			break;
		case 95: // extra spacing
			current.flags |= 0x80000;
			current.spacingExtra = readInt(data, offset, length);
			break;

		default:
			Assert.assertTrue(false);
		}
	}

	@Override
	public void onText(byte[] buf, int offset, int length) {
		Assert.assertTrue(false);
		throw new DecodeException(2);
	}

	/**
	 * Read a big-endian unsigned integer of up to four bytes.
	 * 
	 * @param bytes
	 *            a buffer containing the big-endian encoded integer.
	 * @param offset
	 *            current offset in the buffer.
	 * @param length
	 *            number of bytes in the integer.
	 * 
	 * @return the value of the integer.
	 */
	int readInt(byte[] bytes, int offset, int length) {
		int value = 0;

		Assert.assertTrue(length <= 4);

		while (length > 0) {
			value = (value << 8) | (bytes[offset] & 0xff);
			++offset;
			--length;
		}
		return value;
	}

	@Override
	public void onTagClose(int tag) {
		if (65 == tag) {
			if (!styleMap.put(name.toLowerCase(), current)) {
				throw new DecodeException(1);
			}

			// create a new default for the next paragraph style
			current = new StyleProps();
		} else {
			Assert.assertTrue(64 == tag);
		}
	}

	/**
	 * Read a value for a long attribute; same encoding as readInt.
	 * 
	 * @param bytes
	 *            a buffer containing the big-endian encoded integer.
	 * @param offset
	 *            current offset in the buffer.
	 * @param length
	 *            number of bytes in the integer.
	 * 
	 * @return the value of the integer.
	 */
	int readLong(byte[] bytes, int offset, int length) {
		return readInt(bytes, offset, length);
	}

	@Override
	public TagStreamDecoder.TagInfo lookupTag(int kind) {
		if (kind < 64 || kind > 95) {
			Assert.assertTrue(false);
			return null;
		}

		int index = kind - 64;
		Assert.assertTrue(ENTRY_TABLE[index].kind == index + 64);

		return ENTRY_TABLE[index];
	}

	StyleMap styleMap;

	StyleProps current;

	String name;

	static final TagStreamDecoder.TagInfo[] ENTRY_TABLE = {
			// open stream
			new TagStreamDecoder.TagInfo(64, 0x00),
			// open style
			new TagStreamDecoder.TagInfo(65, 0x00),
			// attribute tags
			new TagStreamDecoder.TagInfo(66, 0x01), new TagStreamDecoder.TagInfo(67, 0x01),
			new TagStreamDecoder.TagInfo(68, 0x01), new TagStreamDecoder.TagInfo(69, 0x01),
			new TagStreamDecoder.TagInfo(70, 0x01), new TagStreamDecoder.TagInfo(71, 0x01),
			new TagStreamDecoder.TagInfo(72, 0x01), new TagStreamDecoder.TagInfo(73, 0x01),
			new TagStreamDecoder.TagInfo(74, 0x01), new TagStreamDecoder.TagInfo(75, 0x01),
			new TagStreamDecoder.TagInfo(76, 0x01), new TagStreamDecoder.TagInfo(77, 0x01),
			new TagStreamDecoder.TagInfo(78, 0x01), new TagStreamDecoder.TagInfo(79, 0x01),
			new TagStreamDecoder.TagInfo(80, 0x01), new TagStreamDecoder.TagInfo(81, 0x01),
			new TagStreamDecoder.TagInfo(82, 0x01), new TagStreamDecoder.TagInfo(83, 0x01),
			new TagStreamDecoder.TagInfo(84, 0x01), new TagStreamDecoder.TagInfo(85, 0x01),
			new TagStreamDecoder.TagInfo(86, 0x01), new TagStreamDecoder.TagInfo(87, 0x01),
			new TagStreamDecoder.TagInfo(88, 0x01), new TagStreamDecoder.TagInfo(89, 0x01),
			new TagStreamDecoder.TagInfo(90, 0x01), new TagStreamDecoder.TagInfo(91, 0x01),
			new TagStreamDecoder.TagInfo(92, 0x01), new TagStreamDecoder.TagInfo(93, 0x01),
			new TagStreamDecoder.TagInfo(94, 0x01), new TagStreamDecoder.TagInfo(95, 0x01) };
}
