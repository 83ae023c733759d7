package com.fenlerel.msdict.viewer.text;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Arrays;

import com.fenlerel.util.Assert;


/** HTML utilities, mainly related with font size setting. */
public class HtmlUtils {

	/** SizeMode denotes possible size settings for the current spannable text. */
	public static enum SizeMode {
		Small,
		Smaller,
		Unchanged;
	}

	public static void setHtmlText(TextView tv, String html, SizeMode sizeMode) {
		// A null view is ignored. Small and Smaller rewrite sub/sup tags before parsing, and
		// Unchanged passes the HTML as is.
		if (tv != null) {
			switch (sizeMode) {
				case Small : html = addSmallTags(html); break;
				case Smaller  : html = addSmallerTags(html); break;
				case Unchanged: break;
			}
			tv.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
		}
	}
	
	/**
	 * Returns either 1 or 2 depending on whether or not the character at
	 * <tt>index</tt> is part of a surrogate pair.
	 */ 
	public static int charCountAt(CharSequence s, int index) {
		char ch = s.charAt(index);
		// Both high and low surrogates report 2, so calling this on the second half of a pair also
		// returns 2.
		return ch >= 0xd800 && ch <= 0xdfff ? 2 : 1;
	}

	/**
	 * Returns the numeric value of the character at <tt>index</tt> when the
	 * value at <tt>index</tt> is either a BMP value or one part of a surrogate
	 * pair.
	 */ 
	public static int codePointAt(CharSequence s, int index) {
		int ch, low, high;
		ch = s.charAt(index);
		
		// A high surrogate must be followed by a low one, as the assertions require. For example,
		// D83D followed by DE00 gives ((0x3D << 10) | 0x200) + 0x10000 = 0x1F600.
		if (ch >= 0xd800 && ch <= 0xdfff) {
			Assert.assertTrue(index < s.length() - 1);
			high = (ch & 0x03ff);
			low = s.charAt(index + 1); 
			Assert.assertTrue(low >= 0xDC00 && low <= 0xDFFF);
			ch = ((high << 10) | (low & 0x03ff)) + 0x10000;
		}
		return ch;
	}

	/**
	 * More complete search within a section of an UTF-16 character array, which
	 * correctly handles special character sequences (surrogate pairs). Code
	 * points must be provided sorted per magnitude, as they are binary searched.
	 * 
	 * @param text characters to search in.
	 * @param start starting index (within the <tt>text</tt> param) for the search.
	 * @param length number of characters to be searched.
	 * @param codePoints codepoints to search for.
	 * @param diacriticsPresent if true, characters in the range 0300-036F are
	 * not counted for matches.
	 * @return index of the first match from the given section of the <tt>text</tt>
	 * param, matching any of the given code points from the <tt>codePoints</tt>
	 * array, or -1 if there is no match.
	 */
	public static int findCodePoint(CharSequence text, int start, int length, int[] codePoints, boolean diacriticsPresent) {
		int result = -1;
		int end = start + length;
		int pos = start;
		while (pos < end) {
			int cp = codePointAt(text, pos);
			// binarySearch is only correct if codePoints is sorted in ascending order.
			boolean charOk = Arrays.binarySearch(codePoints, cp) >= 0;
			// When diacriticsPresent is set, a listed combining mark in 0300-036F is stepped over
			// rather than reported.
			if (charOk && !(diacriticsPresent && (cp >= 0x0300 && cp <= 0x036f))) {
				result = pos;
				break;
			}
			// A supplementary code point takes two chars, so stepping by 2 keeps its low half from
			// being read on its own.
			pos += cp > 0xffff ? 2 : 1;
		}
		return result;
	}

	// addSmallTags() and addSmallerTags() leave sub/sup tags unchanged where
	// <sub><small> or <sup><small> is already present in the text
	
	public static String addSmallTags(String s) {
		String result = s;
		if (!TextUtils.isEmpty(result)) {
	
			final String subTagSmall = "<sub><small>";
			final String subCloseTagSmall = "</small></sub>";
			final String supTagSmall = "<sup><small>";
			final String supCloseTagSmall = "</small></sup>";
	
			final String subTagReg = "<sub>";
			final String subCloseTagReg = "</sub>";
			final String supTagReg = "<sup>";
			final String supCloseTagReg = "</sup>";
	
			// If any <sub><small> is already present, no sub tag is rewritten, so a second call
			// does not double the wrapping. The same rule holds for sup.
			if (result.indexOf(subTagReg) >= 0) {
				if (result.indexOf(subTagSmall) < 0) {
					result = result.replace(subTagReg, subTagSmall);
					result = result.replace(subCloseTagReg, subCloseTagSmall);
				}
			}
			if (result.indexOf(supTagReg) >= 0) {
				if (result.indexOf(supTagSmall) < 0) {
					result = result.replace(supTagReg, supTagSmall);
					result = result.replace(supCloseTagReg, supCloseTagSmall);
				}
			}
		}
		
		return result;
	}

	public static String addSmallerTags(String s) {
		String result = s;
		if (!TextUtils.isEmpty(s)) {
	
			final String subTagSmall 			= "<sub><small>";
			final String subTagSmaller 			= "<sub><small><small>";
			final String subCloseTagSmaller 	= "</small></small></sub>";
			final String supTagSmall 			= "<sup><small>";
			final String supTagSmaller 			= "<sup><small><small>";
			final String supCloseTagSmaller		= "</small></small></sup>";
	
			final String subTagReg = "<sub>";
			final String subCloseTagReg = "</sub>";
			final String supTagReg = "<sup>";
			final String supCloseTagReg = "</sup>";

			// The <sub><small> test also matches text that already has <sub><small><small>, so
			// repeated calls add nothing. Every </sub> is rewritten together with every <sub>.
			if (result.indexOf(subTagReg) >= 0 && result.indexOf(subTagSmall) < 0) {
				result 	= result.replace(subTagReg, subTagSmaller);
				result 	= result.replace(subCloseTagReg, subCloseTagSmaller);
			}
			if (result.indexOf(supTagReg) >= 0) {
				if (result.indexOf(supTagSmall) < 0) {
					result 	= result.replace(supTagReg, supTagSmaller);
					result 	= result.replace(supCloseTagReg, supCloseTagSmaller);
				}
			}
		}
		
		return result;
	}
	
}
