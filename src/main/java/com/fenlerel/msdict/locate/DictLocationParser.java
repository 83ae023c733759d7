/*
 * Parses an ampersand-separated query such as article&locate&lang=en&txt=caf%C3%A9 into the
 * inherited location fields. splitParam takes one name=value pair off the front, and parseFields
 * tests the pairs in a fixed order: optional type, optional method, optional lang, then optional
 * idx or txt. A stage that does not match leaves the current pair for the next stage. Any text
 * still left after the last stage makes the query invalid. Text values are percent-decoded and
 * read as UTF-8 by decodeText.
 */
package com.fenlerel.msdict.locate;

import java.io.UnsupportedEncodingException;

public class DictLocationParser extends DictLocation {

  /**
   * Clears both buffers, puts the name before the first '=' in sbParam and the rest in sbValue,
   * and returns what follows the first '&', or null. Example: "locate&txt=a" gives name "locate",
   * empty value, remainder "txt=a". A null query returns null with the buffers untouched, so the
   * next stage sees the last pair again; each stage tests different names, so a pair cannot match
   * twice.
   */
  static String splitParam(String sQuery, StringBuffer sbParam, StringBuffer sbValue) {
    if (sQuery == null || sbParam == null || sbValue == null)
      return sQuery;

    sbParam.setLength(0);
    sbValue.setLength(0);

    /* Split on ampersand */
    String sLeftOver = null;
    int iAmp;
    int iEquals;

    iAmp = sQuery.indexOf('&');
    if (iAmp >= 0) {
      sLeftOver = sQuery.substring(iAmp + 1);
      sQuery = sQuery.substring(0, iAmp);
    }

    /* Split on equals */
    iEquals = sQuery.indexOf('=');
    if (iEquals >= 0) {
      sbValue.append(sQuery.substring(iEquals + 1));
      sQuery = sQuery.substring(0, iEquals);
    }

    sbParam.append(sQuery);

    return sLeftOver;
  }

  static boolean isReserved(char ch) {
    switch(ch) {
    case '$':
    case ',':
    case ';':
    case ':':
    case '@':
    case '&':
    case '=':
    case '+':
    case '?':
    case '/':
      return true;
    }

    return false;
  }

  static boolean isMark(char ch) {
    switch(ch) {
    case '-':
    case '_':
    case '.':
    case '!':
    case '~':
    case '*':
    case '\'':
    case '(':
    case ')':
      return true;
    }

    return false;
  }

  /**
   * Letters, digits, reserved and mark characters are the only ones decodeText accepts without a %
   * escape.
   */
  static boolean isUriChar(char ch) {
    /* Digits */
    if (Character.isDigit(ch))
      return true;

    /* Letters */
    if (ch >= 'a' && ch <= 'z')
      return true;

    if (ch >= 'A' && ch <= 'Z')
      return true;

    /* Reserved characters */
    if (isReserved(ch))
      return true;

    /* Mark */
    if (isMark(ch))
      return true;

    return false;
  }

  /**
   * Reads an unsigned decimal; "42" goes 0*10+4=4, then 4*10+2=42. An empty string gives 0, any
   * non-digit throws RuntimeException, and values beyond int range wrap without error.
   */
  protected static int parseIndex(String sData) {
    int index = 0;

    for (int i = 0; i < sData.length(); i++) {
      int ch = sData.charAt(i);

      if (ch < '0' || ch > '9')
        throw new RuntimeException("Invalid MSDict query");

      ch -= '0';

      index = index * 10 + ch;
    }

    return index;
  }

  /**
   * Turns each %XY escape into one byte and keeps allowed characters as they are, stopping at the
   * first '&'. It then decodes the collected bytes as UTF-8, so "caf%C3%A9" gives bytes 63 61 66
   * C3 A9, read as "café". Any other character, a bad hex digit, or a '%' without two characters
   * after it throws UnsupportedEncodingException.
   */
  public static String decodeText(String sText) throws UnsupportedEncodingException {

    /* Unescape */
    StringBuffer sb = new StringBuffer();
    int          len = sText.length();

    for (int i = 0; i < len; i++) {
      int ch;

      if (sText.charAt(i) == '%') {
        /* Parse two digit escaped number */
        if (len - i < 3)
          throw new UnsupportedEncodingException();

        /* First digit */
        int h;
        int l;
        ch = sText.charAt(++i);
        if (ch >= 'a' && ch <= 'f')
          h = (ch - 'a') + 10;
        else if (ch >= 'A' && ch <= 'F')
          h = (ch - 'A') + 10;
        else if (ch >= '0' && ch <= '9')
          h = ch - '0';
        else
          throw new UnsupportedEncodingException();

        /* Second digit */
        ch = sText.charAt(++i);
        if (ch >= 'a' && ch <= 'f')
          l = (ch - 'a') + 10;
        else if (ch >= 'A' && ch <= 'F')
          l = (ch - 'A') + 10;
        else if (ch >= '0' && ch <= '9')
          l = ch - '0';
        else
          throw new UnsupportedEncodingException();

        /* Combine */
        ch = h * 0x10 + l;
      } else if (sText.charAt(i) == '&') {
        /* That's the last parameter */
        break;
      } else if (isUriChar(sText.charAt(i))) {
        /* Standard URI characters */
        ch = sText.charAt(i);
      } else
        throw new UnsupportedEncodingException();

      sb.append((char)ch);
    }

    // Now we decode the UTF-8 sequence.
    byte[] vutf8 = new byte[sb.length()];

    // The cast keeps the low 8 bits of each collected char; for an escape, that is the byte value
    // itself.
    for (int i = 0; i < sb.length(); i++)
      vutf8[i] = (byte)sb.charAt(i);

    // Malformed UTF-8 sequences become U+FFFD replacement characters rather than raising an
    // exception.
    return new String(vutf8, "utf8");
  }

  /* Parses the query fields; returns false if the query is invalid */
  public boolean parseFields(String sQuery) {
    // Every splitParam call reuses these two buffers, so each stage reads the pair split off most
    // recently.
    StringBuffer sbParam = new StringBuffer();
    StringBuffer sbValue = new StringBuffer();

    /* Start parsing with first param: type of article */
    String sLeft = splitParam(sQuery, sbParam, sbValue);

    /* Defaults */
    type = ARTICLE;
    method = OPEN;

    /* Parse type of article */
    {
      String sKind = sbParam.toString();

      if (sKind.equals("article"))
        sLeft = splitParam(sLeft, sbParam, sbValue);
      else if (sKind.equals("hidden")) {
        type = HIDDEN;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sKind.equals("special")) {
        type = SPECIAL;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sKind.equals("data")) {
        type = DATA;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sKind.equals("audio")) {
        type = AUDIO;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      }
    }

    /* Parse for method */
    {
      String sMethod = sbParam.toString();
      if (sMethod.equals("open"))
        sLeft = splitParam(sLeft, sbParam, sbValue);
      else if (sMethod.equals("locate")) {
        method = LOCATE;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sMethod.equals("variants")) {
        method = VARS;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sMethod.equals("variant-list")) {
        method = CAT;
        sLeft = splitParam(sLeft, sbParam, sbValue);
      } else if (sMethod.equals("cache-index"))
        method = CACHE_IDX;
      else if (sMethod.equals("cache-1st-record"))
        method = CACHE_1ST;
    }

    // lang here and kind below are reset on every call; text and index keep their earlier values
    // unless their own pair is present.
    lang = null;
    if (sbParam.toString().equals("lang")) {
      lang = sbValue.toString();
      /* Continue to next parameter */
      sLeft = splitParam(sLeft, sbParam, sbValue);
    }

    kind = NONE;

    /* Parse for index */
    String sIndex;

    sIndex = sbParam.toString();
    if (sIndex.equals("idx")) {
      kind = INDEX;
      // A non-digit value throws here rather than returning false.
      index = parseIndex(sbValue.toString());
    } else {
      String sText = sbParam.toString();
      if (sText.equals("txt")) {
        kind = TEXT;

        /* Decode the text parameter */
        try {
          text = DictLocationParser.decodeText(sbValue.toString());
        } catch (UnsupportedEncodingException ex) {
          return false;
        }
      }
    }

    /* Fail if unparsed parameters remain */
    if (sLeft != null)
      return false;

    return true;
  }
}
