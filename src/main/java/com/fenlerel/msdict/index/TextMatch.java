/*
 * Case-insensitive matching of dictionary text against patterns: wildcard match, word-start phrase
 * match, filter-based match through a TrieDictionary, and a fuzzy match with a mismatch budget.
 * Cursor2 walks a string one character at a time, folding ASCII and Latin-1 capitals to lower
 * case. It skips round and square bracket groups when ignoreBrackets is set, and otherwise only
 * records that it met one. Most public matchers first compare with groups kept and, if that fails
 * and the text's cursor met a group, try again with groups skipped.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.util.Assert;

public class TextMatch {

	/**
	 * Returns the index just past a group that starts at i with begin, or with a space followed by
	 * begin; the group ends after the first end character, or at the end of text. Otherwise i is
	 * returned unchanged. For example, in "a (b) c" starting at 1 it returns 5.
	 */
	static int skipGroup(String text, int i, char begin, char end) {

		Assert.assertTrue(end != 0);
		if (i == text.length()) {
			return i;
		}
		if (((text.length() <= i + 1) || (text.charAt(i) != ' ') || (text
				.charAt(i + 1) != begin))
				&& (text.charAt(i) != begin)) {

			return i;
		}
		++i;
		while (i < text.length()) {
			if (text.charAt(i) == end) {
				++i;
				break;
			}
			++i;
		}

		return i;
	}

	/**
	 * inBrackets is set by skipBrackets when a group is found while ignoreBrackets is off, and it
	 * stays set until reset.
	 */
	static class Cursor2 {

		String text;
		int pos;
		boolean inBrackets;
		boolean ignoreBrackets;

		public Cursor2(Cursor2 cur) {

			this.text = cur.text;
			this.pos = cur.pos;
			this.inBrackets = cur.inBrackets;
			this.ignoreBrackets = cur.ignoreBrackets;
		}

		public Cursor2(String t, int p, boolean iBrackets) {

			this.text = t;
			this.pos = p;
			this.ignoreBrackets = iBrackets;
			this.inBrackets = false;
		}

		public Cursor2(String t, boolean iBrackets) {

			this.text = t;
			this.ignoreBrackets = iBrackets;
			this.inBrackets = false;
			this.pos = 0;
		}

		/**
		 * With ignoreBrackets off, this never moves; it only flags whether a group starts at i.
		 * With it on, it skips back-to-back round and square groups until none is left. For
		 * example, "x (a)[b]y" starting at 1 returns 8.
		 */
		int skipBrackets(String text, int i) {

			if (!this.ignoreBrackets) {

				if (this.inBrackets) {
					return i;
				}
				if (text.length() <= i) {
					return i;
				}
				this.inBrackets = ((text.length() > i + 1) && (text.charAt(i) == ' ')
						&& ((text.charAt(i + 1) == '(') || (text.charAt(i + 1) == '[')))
						|| (text.charAt(i) == '(') || (text.charAt(i) == '[');

				return i;
			}
			int n = i;
			do {

				i = n;
				n = skipGroup(text, i, '(', ')');
				n = skipGroup(text, n, '[', ']');
			}while (i != n);

			return n;
		}

		public boolean isFlagged() {

			return this.inBrackets;
		}

		int position() {

			return this.pos;
		}

		/**
		 * Returns '\0' at the end of the text. Otherwise it skips groups, then adds 32 to A-Z and
		 * to 192-214 and 216-221, leaving 215 unchanged; for example, 196 becomes 228.
		 */
		char nextChar() {

			if (this.pos == this.text.length()) {
				return '\000';
			}
			this.pos = skipBrackets(this.text, this.pos);
			if (this.pos == this.text.length()) {
				return '\000';
			}
			int ch = this.text.charAt(this.pos++);
			if ((ch >= 65) && (ch <= 90)) {
				ch += 32;
			} else
				if ((ch >= 192) && (ch <= 214)) {
					ch += 32;
				} else
					if ((ch >= 216) && (ch <= 221)) {
						ch += 32;
					}
			return (char) ch;
		}

		void reset() {

			this.pos = 0;
			this.inBrackets = false;
		}

		/**
		 * Each step moves one character and then skips groups, so this counts characters outside
		 * groups, or the full length when brackets are kept.
		 */
		int countWords() {

			int words = 0;
			for (int i = skipBrackets(this.text, 0); i < this.text.length(); i = skipBrackets(
					this.text, ++i)) {

				words++;
			}

			return words;
		}
	}

	/**
	 * True when the pattern matches at the start of the text or at the start of any word, where
	 * words are split by space, hyphen, comma, period or 160. On a mismatch the pattern restarts
	 * and the text skips past the next separator. For example, "big apple" against "app" fails at
	 * 'b', resumes after the space and returns true. An empty pattern matches anything.
	 */
	static boolean compareCursors(Cursor2 text, Cursor2 pattern) {

		boolean wordSkip = false;
		char ch = text.nextChar();
		char pat = pattern.nextChar();
		if (pat == 0) {

			return true;
		}
		char[] separators = { ' ', '-', ',', '.', 160 };
		while (ch != 0) {
			if (wordSkip) {
				boolean foundSep = false;
				for (int sepIdx = 0; sepIdx < separators.length; sepIdx++) {
					if (separators[sepIdx] == ch) {
						wordSkip = false;
						foundSep = true;
						break;
					}
				}
				if (foundSep) {
					ch = text.nextChar();
					if (ch == 0) {

						return false;
					}
				} else {
					ch = text.nextChar();
				}
			} else
				if (ch == pat) {

					ch = text.nextChar();
					pat = pattern.nextChar();
				} else {

					if (pat == 0) {

						return true;
					}
					pattern.reset();
					wordSkip = true;
					pat = pattern.nextChar();
					if (pat == 0) {

						return true;
					}
				}
		}
		return pat == 0;
	}

	/**
	 * ? consumes one character, * tries every later text position recursively, and other
	 * characters compare case-folded. The whole text must be used, so "c?t" matches "Cat" but not
	 * "Cats". j must be a valid pattern index on entry.
	 */
	static boolean matchWildcard(String text, int i, String pattern, int j) {

		Assert.assertTrue(pattern.length() > j);
		while (true) {
			if ((pattern.length() > j) && (pattern.charAt(j) == '?')) {

				if (i == text.length()) {

					return false;
				}
				i++;
				j++;
				continue;
			}
			if ((pattern.length() > j) && (pattern.charAt(j) == '*')) {

				j++;
				if (pattern.length() == j) {

					return true;
				}
				while (i < text.length()) {
					if (matchWildcard(text, i, pattern, j)) {

						return true;
					}
					i++;
				}

				return matchWildcard(text, i, pattern, j);
			}
			// The text cursor keeps groups first, so isFlagged shows whether a group starts at i;
			// if so, the comparison is retried with it skipped.
			Cursor2 t = new Cursor2(text, i, false);
			Cursor2 p = new Cursor2(pattern, j, false);
			char a = t.nextChar();
			char b = p.nextChar();
			if (a != b) {
				if (t.isFlagged()) {
					t = new Cursor2(text, i, true);
					a = t.nextChar();
					if (a != b) {

						return false;
					}
				} else {

					return false;
				}
			}
			i = t.position();
			if (j == pattern.length()) {

				return true;
			}
			j++;
		}
	}

	public static boolean matchesPattern(String text, String pattern) {

		return (matchWildcard(text, 0, pattern, 0));
	}

	/**
	 * Fails without a retry when the pattern itself met a group.
	 */
	public static boolean matchTerms(String text, String format) {

		Cursor2 pattern = new Cursor2(format, false);
		Cursor2 word = new Cursor2(text, false);
		boolean matched = compareCursors(word, pattern);
		if (matched) {

			return true;
		}
		if (pattern.isFlagged()) {

			return false;
		}
		if (word.isFlagged()) {

			word = new Cursor2(text, true);
			pattern.reset();
			matched = compareCursors(word, pattern);
		}

		return matched;
	}

	/**
	 * Without a filter or an encoding, this falls back to matchTerms. Otherwise it splits the text
	 * at separators (the class also contains '|', so '|' splits too) and tests the whole format
	 * against each piece. If that fails and the text has several pieces, a multi-piece format
	 * matches only when each of its pieces matches some text piece. Any exception, such as an
	 * unknown encoding, gives false.
	 */
	public static boolean matchWithFilter(String text, String format,
			TrieDictionary filter, String encoding) {

		if ((null == filter) || (null == encoding)) {

			return matchTerms(text, format);
		}

		boolean match = false;
		try {
			String[] words = text
					.split("[ |\\-|,|\\.|" + ((char) 160) + "]++");
			byte[][] discreteWords = new byte[words.length][];
			for (int i = 0; i < words.length; i++) {

				discreteWords[i] = words[i].getBytes(encoding);
			}
			byte[] searchPhrase = format.getBytes(encoding);

			// try here to match complete search phrase
			int l;
			{

				l = discreteWords.length;
			}
			match = false;
			for (int i2 = 0; i2 < l; i2++) {

				if (filter.matchesAnySection(discreteWords[i2], searchPhrase)) {

					match = true;
				}
			}
			if (!match && (discreteWords.length > 1)) {

				// try here to match each word in search phrase
				words = format.split("[ |\\-|,|\\.|" + ((char) 160) + "]++");
				if (words.length > 1) {

					byte[][] wordItems = new byte[words.length][];
					for (int i2 = 0; i2 < words.length; i2++) {

						wordItems[i2] = words[i2].getBytes(encoding);
					}
					byte[][] items = wordItems;
					int itemCount = items.length;
					for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
						byte[] element = items[itemIdx];

						// try to find this element in the filter
						match = false;
						l = discreteWords.length;
						for (int i2 = 0; i2 < l; i2++) {

							if (filter.matchesAnySection(discreteWords[i2], element)) {

								match = true;
								break;
							}
						}
						if (!match) {

							// if we cannot find 1 element the
							// search breaks
							break;
						}
					}
				}
			}
		} catch (Exception e) {

			match = false;
		}

		return match;
	}

	/**
	 * Fuzzy match, retried with the text's groups skipped when the first try fails and the text
	 * met a group.
	 */
	public static boolean containsMatch(String text, String format) {

		Cursor2 word = new Cursor2(text, false);
		Cursor2 pattern = new Cursor2(format, false);
		if (matchesSubsequence(word, pattern)) {

			return true;
		}
		if (word.isFlagged()) {

			word = new Cursor2(text, true);
			pattern.reset();
			return matchesSubsequence(word, pattern);
		}

		return false;
	}

	/**
	 * The mismatch budget is the pattern's character count divided by 3, so a 7-character pattern
	 * allows 2. Each mismatch costs one and skips a pattern character, a word character or both,
	 * chosen by looking one character ahead. Leftover characters on either side cost one each.
	 */
	static boolean matchesSubsequence(Cursor2 word, Cursor2 pattern) {

		int allowedWordCount = pattern.countWords() / 3;
		nextBoth: while (true) {
			char ch = word.nextChar();
			while (true) {
				char pat = pattern.nextChar();
				while (true) {
					if (ch == 0) {

						// the word is used up: each remaining pattern
						// character costs one allowed mismatch
						while (pat != 0) {

							pat = pattern.nextChar();
							allowedWordCount--;
							if (allowedWordCount < 0) {

								return false;
							}
						}
						Assert.assertTrue(allowedWordCount >= 0);

						return true;
					}
					if (ch == pat) {

						continue nextBoth;
					}
					if (allowedWordCount == 0) {

						return false;
					}
					allowedWordCount--;
					if (pat != 0) {
						// Copies look one character ahead without moving the real cursors.
						Cursor2 w = new Cursor2(word);
						Cursor2 p = new Cursor2(pattern);
						char wb = w.nextChar();
						char pb = p.nextChar();
						if (wb != pat) {
							if (pb == ch) {

								// skip one pattern character
								break;
							}
							// substitution: advance both
							continue nextBoth;
						}
					}
					// skip one word character
					ch = word.nextChar();
				}
			}
		}
	}
}
