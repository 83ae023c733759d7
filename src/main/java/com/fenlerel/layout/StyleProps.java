/*
 * Holds the attribute values of one named style, plus a flags word whose bits mark which attribute
 * groups were set explicitly. reset restores the starting values and clears flags. copyFrom takes
 * the values and the flags from another instance. mergeFrom fills in only the groups that the
 * caller selects, that the source has set and that this instance has not, and marks each filled
 * group as set. createDefault returns an instance whose flags cover all twenty low bits, so
 * merging into it leaves it unchanged.
 */
package com.fenlerel.layout;

/**
 * Style attributes of a named style. The flags field records, one bit per
 * group of attributes, which attributes were set explicitly.
 */
public class StyleProps {
	/**
	 * One bit per attribute group; mergeFrom tests 0x1, 0x4, 0x10, 0x40, 0x80, 0x200, 0x800,
	 * 0x1000, 0x2000, 0x8000, 0x10000 and 0x20000, and every other bit is ignored there.
	 */
	public int flags;

	public int leftMargin, rightMargin, topMargin, bottomMargin, padding;

	// extra attributes
	public int fontFace; // font identifier

	public int italic, bold, strikeout;

	public int tabAlign; // tab alignment

	public int tabStop;

	public int script;

	public int kerning;

	public int scaling;

	public int position;

	// style attributes
	public int fontStyle;

	public int charSpacing; // character spacing

	public int underline; // underlining bit flags

	/**
	 * mergeFrom transfers only bit 2 of this word, under group 0x40, and bit 4, under group
	 * 0x1000; other bits keep their values.
	 */
	public int bitFlags;

	public int colorIndex;

	// paragraph style
	public long lineSpacing;

	/**
	 * Starts at 0xffffff, which both the constructor and reset assign, while most other fields
	 * start at zero.
	 */
	public long backgroundColor;

	public int shading;

	public long offset;

	public int borderStyle;

	public int borderWidth;

	public int alignment;

	public int spacing;

	public int spacingExtra;

	public StyleProps() {
		backgroundColor = 0xffffff;
		reset();
	}

	/**
	 * spacing and spacingExtra are not touched here and keep any earlier value. fontStyle becomes
	 * 2 and tabAlign -1; the other listed fields become zero.
	 */
	public void reset() {
		flags = 0;
		fontStyle = 2;
		charSpacing = 0;
		underline = 0;
		bitFlags = 0;
		colorIndex = 0;
		tabStop = 0;
		lineSpacing = 0;
		backgroundColor = 0xffffff;

		// extra attributes
		fontFace = 0;
		italic = 0;
		bold = 0;
		strikeout = 0;
		leftMargin = 0;
		rightMargin = 0;
		topMargin = 0;
		bottomMargin = 0;
		padding = 0;
		shading = 0;
		tabAlign = -1; // DEFAULT
		script = 0;
		kerning = 0;
		scaling = 0;
		position = 0;
		borderStyle = 0;

		offset = 0;
		borderWidth = 0;

		alignment = 0;
	}

	/**
	 * Copies every field except alignment, which keeps this instance's own value.
	 */
	public void copyFrom(StyleProps other) {
		fontStyle = other.fontStyle;
		charSpacing = other.charSpacing;
		underline = other.underline;
		bitFlags = other.bitFlags;
		colorIndex = other.colorIndex;
		tabStop = other.tabStop;
		lineSpacing = other.lineSpacing;
		backgroundColor = other.backgroundColor;

		fontFace = other.fontFace;
		italic = other.italic;
		bold = other.bold;
		strikeout = other.strikeout;
		leftMargin = other.leftMargin;
		rightMargin = other.rightMargin;
		topMargin = other.topMargin;
		bottomMargin = other.bottomMargin;
		padding = other.padding;
		shading = other.shading;
		tabAlign = other.tabAlign;
		script = other.script;
		kerning = other.kerning;
		scaling = other.scaling;
		position = other.position;

		offset = other.offset;
		borderStyle = other.borderStyle;
		borderWidth = other.borderWidth;

		spacing = other.spacing;
		spacingExtra = other.spacingExtra;

		flags = other.flags;
	}

	/**
	 * Copy the attributes selected by fieldset that are set in source but not
	 * yet set here.
	 */
	public void mergeFrom(StyleProps source, int fieldset) {
		// Each block copies one group only if fieldset selects it, this instance has not set it
		// and the source has. For example, with fieldset 0x10, flags 0 here and 0x10 in the
		// source, fontStyle is copied and 0x10 is set here, so a second call changes nothing.
		if ((fieldset & 0x1) != 0 && (flags & 0x1) == 0
				&& (source.flags & 0x1) != 0) {
			fontFace = source.fontFace;
			flags |= 0x1;
		}

		if ((fieldset & 0x4) != 0 && (flags & 0x4) == 0
				&& (source.flags & 0x4) != 0) {
			tabAlign = source.tabAlign;
			flags |= 0x4;
		}

		if ((fieldset & 0x10) != 0 && (flags & 0x10) == 0
				&& (source.flags & 0x10) != 0) {
			fontStyle = source.fontStyle;
			flags |= 0x10;
		}

		if ((fieldset & 0x10000) != 0 && (flags & 0x10000) == 0
				&& (source.flags & 0x10000) != 0) {
			tabStop = source.tabStop;
			flags |= 0x10000;
		}

		if ((fieldset & 0x40) != 0 && (flags & 0x40) == 0
				&& (source.flags & 0x40) != 0) {
			// Bit 2 of bitFlags is cleared here and then the source's bit 2 is copied in; e.g.
			// 0b0101 here and 0b0010 in the source give 0b0111.
			int mask = 2;
			bitFlags &= ~mask;
			bitFlags |= source.bitFlags & mask;

			flags |= 0x40;
		}

		if ((fieldset & 0x1000) != 0 && (flags & 0x1000) == 0
				&& (source.flags & 0x1000) != 0) {
			// Same transfer as above, for bit 4 of bitFlags under group 0x1000.
			int mask = 4;
			bitFlags &= ~mask;
			bitFlags |= source.bitFlags & mask;

			flags |= 0x1000;
		}

		if ((fieldset & 0x80) != 0 && (flags & 0x80) == 0
				&& (source.flags & 0x80) != 0) {
			colorIndex = source.colorIndex;
			flags |= 0x80;
		}

		if ((fieldset & 0x200) != 0 && (flags & 0x200) == 0
				&& (source.flags & 0x200) != 0) {
			lineSpacing = source.lineSpacing;
			flags |= 0x200;
		}

		if ((fieldset & 0x800) != 0 && (flags & 0x800) == 0
				&& (source.flags & 0x800) != 0) {
			shading = source.shading;
			flags |= 0x800;
		}

		if ((fieldset & 0x2000) != 0 && (flags & 0x2000) == 0
				&& (source.flags & 0x2000) != 0) {
			underline = source.underline;
			flags |= 0x2000;
		}

		if ((fieldset & 0x20000) != 0 && (flags & 0x20000) == 0
				&& (source.flags & 0x20000) != 0) {
			borderWidth = source.borderWidth;
			flags |= 0x20000;
		}

		if ((fieldset & 0x8000) != 0 && (flags & 0x8000) == 0
				&& (source.flags & 0x8000) != 0) {
			borderStyle = source.borderStyle;
			flags |= 0x8000;
		}
	}

	/**
	 * Differs from a fresh instance in its flags and in fontStyle, which is 1 here instead of the
	 * 2 that reset assigns.
	 */
	public static StyleProps createDefault() {
		StyleProps defaultstyle = new StyleProps();
		// every attribute group counts as set
		defaultstyle.flags = 0xfffff;

		defaultstyle.fontFace = 0;
		defaultstyle.italic = 0;
		defaultstyle.bold = 0;
		defaultstyle.strikeout = 0;
		defaultstyle.leftMargin = 0;
		defaultstyle.rightMargin = 0;
		defaultstyle.topMargin = 0;
		defaultstyle.bottomMargin = 0;
		defaultstyle.padding = 0;
		defaultstyle.tabAlign = -1; // DEFAULT
		defaultstyle.script = 0;
		defaultstyle.kerning = 0;
		defaultstyle.scaling = 0;
		defaultstyle.position = 0;

		defaultstyle.fontStyle = 1;
		defaultstyle.colorIndex = 0;
		defaultstyle.bitFlags = 0;
		defaultstyle.tabStop = 0;

		defaultstyle.underline = 0; // no line
		defaultstyle.charSpacing = 0;
		defaultstyle.shading = 0; // no shading
		defaultstyle.borderStyle = 0;
		defaultstyle.borderWidth = 0;
		defaultstyle.alignment = 0;

		return defaultstyle;
	}
}
