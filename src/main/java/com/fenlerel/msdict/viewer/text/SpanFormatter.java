package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

/**
 * Utility methods for setting spans in article definitions.
 */
public class SpanFormatter {
	
	/**
	 * Code points, sorted in ascending order, that are drawn with the
	 * typeface passed to {@link #applyTypeface}.
	 */
	public static final int[] codePoints = { 
		124, 384, 387, 390, 397, 398, 411, 447, 449, 483, 487, 491, 501, 503, 541, 549,
		563, 592, 593, 594, 595, 596, 601, 603, 609, 611, 616, 618, 619, 626, 643, 650,
		652, 654, 658, 660, 699, 702, 703, 711, 712, 716, 727, 768, 769, 770, 771, 772,
		773, 774, 775, 776, 777, 778, 779, 780, 781, 782, 783, 784, 785, 786, 787, 788,
		803, 807, 808, 809, 812, 813, 814, 815, 816, 817, 818, 821, 823, 824, 856, 861,
		862, 988, 989, 990, 1123, 1193, 1456, 1474, 1488, 1489, 1490, 1491, 1492, 1493,
		1494, 1495, 1496, 1497, 1498, 1499, 1500, 1501, 1502, 1503, 1504, 1505, 1506,
		1507, 1508, 1509, 1510, 1511, 1512, 1513, 1514, 5803, 5817, 7695, 7703, 7717,
		7723, 7731, 7735, 7751, 7779, 7789, 7791, 8190, 8208, 8227, 8248, 8257, 8258,
		8267, 8304, 8309, 8310, 8315, 8325, 8326, 8327, 8328, 8329, 8352, 8463, 8478,
		8501, 8579, 8704, 8729, 8771, 8866, 8872, 8873, 8898, 8899, 8900, 8910, 8942,
		9169, 9170, 9171, 9172, 9173, 9416, 9642, 9656, 9658, 9659, 9696, 9697, 9737,
		9746, 9755, 9800, 9801, 9802, 9803, 9804, 9805, 9806, 9807, 9808, 9809, 9810,
		9811, 9830, 9838, 10003, 10016, 10025, 10066, 10154, 10162, 11295, 11296, 11297,
		119051, 119056, 119057, 119070, 119073, 119074, 119082, 119083, 119093, 119186,
		119203, 119204
	};

	/**
	 * True if the platform is API level 16 or newer.
	 */
	public static final boolean supportsSpans = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	
	/**
	 * Sets the given typeface for the characters of the given string whose
	 * code points are listed in {@link #codePoints}.
	 * 
	 * @param s string to apply typeface to.
	 * @param typeface typeface for the matching characters in 
	 * the string s.
	 */
	static Spannable applyTypeface(SpannableString s, Typeface typeface) {
		// With a null typeface the string is returned without spans.
		if (typeface != null) {
			int i = 0;
			int start;
			do {
				// Each search resumes just past the previous match. On API 16 and newer, listed
				// combining marks in 0300-036F are skipped.
				start = HtmlUtils.findCodePoint(s, i, s.length() - i, codePoints, SpanFormatter.supportsSpans);
				if (start != -1) {
					// The span covers both chars of a surrogate pair.
					int count = HtmlUtils.charCountAt(s, start);
					TypefaceSpan span = new TypefaceSpan(typeface); 
					i = count + start;
					s.setSpan(span, start, i, 0);
				}
			} while (i < s.length() && start >= 0); 
		}
		return s;		
	}

	/** 
	 * Apply formatting to the given string with the results coming back in
	 * a Spannable object. Features like <b>bold</b> or <i>italic</i>  
	 * (and maybe more) are supported this way, depending on the support of these 
	 * features by the underlying API version. 
	 * 
	 * @param st the text to apply formatting.
	 * @param typeface the typeface to apply.
	 * 
	 * @return resulting {@code Spannable} object.  
	 */
	public static Spannable toSpannable(String st, Typeface typeface) {

		// buf holds the text after macron expansion. The tag loop below consumes it from the
		// front, through findNextTag and the deletions.
		StringBuffer buf = new StringBuffer(st); 
		boolean macronFound = SpanFormatter.expandMacron(buf);
		if (macronFound) {
			st = buf.toString();
		}
		
		/* if no closing tags are present, no formatting is applied */
		SpannableString result;
		// Span offsets below refer to the tag-stripped text. stripUnsupported removes exactly the
		// tags findNextTag recognises, so the two stay aligned.
		if (st.contains("</")) {
			String parsed = SpanFormatter.stripUnsupported(st); 
			result = new SpannableString(parsed);
			 
			int boldOpen = 0;
			int italicOpen = 0;
			int subscriptOpen = 0;
			int superscriptOpen = 0;
			
			int length = buf.length();
			int position = 0;
			Tag tag = findNextTag(buf);
			
			// Text after the last tag gets no style span, so a tag left open styles nothing past
			// the final tag.
			while (tag != Tag.TAG_NOT_FOUND) {
				// findNextTag deletes the plain text in front of the tag, so the drop in buf
				// length is the length of that run. For example, with "ab<b>cd</b>" the first tag
				// gives 11 - 9 + 0 = 2, and the next gives 6 - 4 + 2 = 4, so bold covers [2, 4).
				int pos2 = length - buf.length() + position;
				if (pos2 > position) {
					if (boldOpen > 0) {
						result.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), position, pos2, 0);
					}
					if (italicOpen > 0) {
						result.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), position, pos2, 0);
					}
					// Nested sub or sup tags add one span per level, so deeper levels shift
					// further.
					for (int i = 0; i < subscriptOpen; i++) {
						result.setSpan(new SubscriptSpan(), position, pos2, 0);
					}
					for (int i = 0; i < superscriptOpen; i++) {
						result.setSpan(new SuperscriptSpan(), position, pos2, 0);
					}
				}
				position = pos2;
				switch (tag) {
				case TAG_NOT_FOUND :
					// nothing
					break;
				case TAG_BOLD_OPEN :
					boldOpen++;
					// Each deletion removes exactly the tag now at the front of buf: 3 chars for
					// <b>, 4 for </b>, 5 for <sub> and 6 for </sub>.
					buf.delete(0, 3);
					break;
				case TAG_BOLD_CLOSE :
					// An unmatched closing tag drives a counter below zero, and a style is applied
					// only while its counter is above zero.
					boldOpen--;
					buf.delete(0, 4);
					break;
				case TAG_ITALIC_OPEN :
					italicOpen++;
					buf.delete(0, 3);
					break;
				case TAG_ITALIC_CLOSE :
					italicOpen--;
					buf.delete(0, 4);
					break;
				case TAG_SUBSCRIPT_OPEN :
					subscriptOpen++;
					buf.delete(0, 5);
					break;
				case TAG_SUBSCRIPT_CLOSE :
					subscriptOpen--;
					buf.delete(0, 6);
					break;
				case TAG_SUPERSCRIPT_OPEN :
					superscriptOpen++;
					buf.delete(0, 5);
					break;
				case TAG_SUPERSCRIPT_CLOSE :
					superscriptOpen--;
					buf.delete(0, 6);
					break;
				}
				
				length = buf.length();
				tag = findNextTag(buf);
			}			
		}
		else {
			result = new SpannableString(st);
		}
		
		/* apply the typeface to the characters listed in codePoints */
		applyTypeface(result, typeface);
		return result;
	}
	
	/**
	 * Helper enumeration specifying types of supported html tags. 
	 */
	enum Tag {
		TAG_NOT_FOUND,
		TAG_BOLD_OPEN,
		TAG_BOLD_CLOSE,
		TAG_ITALIC_OPEN,
		TAG_ITALIC_CLOSE,
		TAG_SUBSCRIPT_OPEN,
		TAG_SUBSCRIPT_CLOSE,
		TAG_SUPERSCRIPT_OPEN,
		TAG_SUPERSCRIPT_CLOSE
	}

	/**
	 * Finds next html tag within the given {@code StringBuffer}.  
	 *  
	 * @param buf a {@code StringBuffer} where the tag will be searched for.
	 * 
	 * @return an enumeration value specifying the type of the first tag
	 * found within the buf buffer. If no further supported tag can be found, 
	 * Tag.TAG_NOT_FOUND enumeration value is returned.
	 */
	static Tag findNextTag(StringBuffer buf) {
		// Tags are matched case-insensitively, and a '<' that starts no supported tag is skipped.
		// On a match, everything before the tag is deleted so that the tag starts buf, which
		// toSpannable relies on. With no match buf is left unchanged.
		int index = buf.indexOf("<");
		Tag tag = Tag.TAG_NOT_FOUND;
		while (index != -1) {
			// With fewer than 3 chars left from '<', no supported tag can fit, so the search ends.
			if (buf.length() < index + 3) {
				break;
			}
			if (buf.substring(index, index + 3).equalsIgnoreCase("<b>")) {
				tag = Tag.TAG_BOLD_OPEN;				
			}
			else if (buf.substring(index, index + 3).equalsIgnoreCase("<i>")) {
				tag = Tag.TAG_ITALIC_OPEN;
			}
			else if (buf.length() >= index + 5 && buf.substring(index, index + 5).equalsIgnoreCase("<sub>")) {
				tag = Tag.TAG_SUBSCRIPT_OPEN;
			}
			else if (buf.length() >= index + 5 && buf.substring(index, index + 5).equalsIgnoreCase("<sup>")) {
				tag = Tag.TAG_SUPERSCRIPT_OPEN;
			}
			else if (buf.length() >= index + 4 && buf.substring(index, index + 4).equalsIgnoreCase("</b>")) {
				tag = Tag.TAG_BOLD_CLOSE;
			}
			else if (buf.length() >= index + 4 && buf.substring(index, index + 4).equalsIgnoreCase("</i>")) {
				tag = Tag.TAG_ITALIC_CLOSE;
			}
			else if (buf.length() >= index + 6 && buf.substring(index, index + 6).equalsIgnoreCase("</sub>")) {
				tag = Tag.TAG_SUBSCRIPT_CLOSE;
			}
			else if (buf.length() >= index + 6 && buf.substring(index, index + 6).equalsIgnoreCase("</sup>")) {
				tag = Tag.TAG_SUPERSCRIPT_CLOSE;
			}
			if (tag != Tag.TAG_NOT_FOUND) {
				buf.delete(0, index);
				break;
			}
			else {
				index = buf.indexOf("<", index + 1);
			}
		}
		return tag;
	}

	/** 
	 * Removes supported formatting tags from the given text.
	 * 
	 * @param text text to be scanned for formatting tags.
	 * 
	 * @return the same text as input but without any occurrences 
	 * of the formatting tags.
	 */
	public static String stripUnsupported(String text) {
		// This applies the same "</" test as toSpannable, so both either keep the text as is or
		// strip the same tags.
		if (text != null && text.contains("</")) {
		
			StringBuilder sb = new StringBuilder(text);
			int index = sb.indexOf("<");
			while (index != -1) { 
				
				int fLength = -1;
				if (sb.length() >= index + 3 
					&& (sb.substring(index, index + 3).equalsIgnoreCase("<b>")
						|| sb.substring(index, index + 3).equalsIgnoreCase("<i>"))
				   ) {
					fLength = 3;
				}
				else if (sb.length() >= index + 4 
					&& (sb.substring(index, index + 4).equalsIgnoreCase("</b>")
						|| sb.substring(index, index + 4).equalsIgnoreCase("</i>"))
				   ) {
					fLength = 4;
				}
				else if (sb.length() >= index + 5
					&& (sb.substring(index, index + 5).equalsIgnoreCase("<sub>")
						|| sb.substring(index, index + 5).equalsIgnoreCase("<sup>"))
				   ) {
					fLength = 5;
				}
				else if (sb.length() >= index + 6
					&& (sb.substring(index, index + 6).equalsIgnoreCase("</sub>")
						|| sb.substring(index, index + 6).equalsIgnoreCase("</sup>"))
				   ) {
					fLength = 6;
				}
				
				if (fLength != -1) {
					// The index is kept so the text that moves into place is checked again, which
					// catches adjacent tags such as "<b><i>".
					sb.delete(index, index + fLength);
					continue;
				}
				else {
					index = sb.indexOf("<", index + 1);
				}
			}
			return sb.toString();
		}
		else {
			// A null input becomes an empty string.
			return text == null ? new String("") : text; 
		}
	}
	
	/** 
	 * Expands macron symbols (0304) from the given string buffer by
	 * wrapping them in superscript tags.
	 * 
	 * @param buf a {@code StringBuffer} to be searched for macron symbols.
	 * 
	 * @return {@code true} if changes were made, {@code false} otherwise.
	 */
	static boolean expandMacron(StringBuffer buf) {
		
		// On API 16 and newer the macron is left as is. Only older platforms wrap it in
		// superscript tags.
		if (supportsSpans) {
			return false;
		}
		
		final String OPEN = "<sup>";
		final String CLOSE = "</sup>";
		
		int index = 0; 
		boolean result = false;
		int length = buf.length();
		while (index < length) {
			int match = buf.charAt(index) == 0x0304 ? index : -1;
			if (match != -1) {
				buf.insert(index, OPEN);
				buf.insert(index + OPEN.length() + 1, CLOSE);
				index += OPEN.length() + 1 + CLOSE.length();
				length += OPEN.length() + CLOSE.length();
				result = true;
			}
			else {
				index++;
			}
		}
		return result;
	}
	
}
