/*
 * Builds a location query string from fields set through its setters, in the order
 * DictLocationParser reads them. toString writes the type name, the method name, an optional
 * language, and then idx=number or txt= followed by the text percent-escaped as UTF-8 bytes.
 * setIndex and setText each set kind, so whichever is called last decides the specification
 * written.
 */
package com.fenlerel.msdict.locate;

import com.fenlerel.util.Assert;

public class DictLocationWriter extends DictLocation {

  /**
   * Letters and digits stay literal; any other char becomes '%' plus two uppercase hex digits.
   * Callers pass values below 0x100, so ch >> 4 is a single digit, e.g. a space (0x20) becomes
   * %20.
   */
  static void appendEscaped(char ch, StringBuffer sb) {
    /* Allowed chars */
    if (ch >= '0' && ch <= '9'
        || ch >= 'A' && ch <= 'Z'
        || ch >= 'a' && ch <= 'z') {
      sb.append(ch);
      return;
    }

    /* Escape others */
    sb.append('%');
    int num = ch >> 4;
    sb.append((char)(num < 10 ? num + '0' : num - 10 + 'A'));
    num = ch & 0x0f;
    sb.append((char)(num < 10 ? num + '0' : num - 10 + 'A'));
  }

  /** Append UTF8 character to string buffer */
  public static void appendUtf8(char ch, StringBuffer sb) {
    /* Simple case of ascii characters */
    if (ch < 0x80) {
      appendEscaped(ch, sb);
      return;
    }

    /* Insert two or three bytes */
    char ch1, ch2, ch3;

    // Two bytes cover U+0080 to U+07FF; é (0xE9) gives 0xC0|0x03=0xC3 and 0x80|0x29=0xA9, written
    // %C3%A9.
    if (ch < 0x800) {
      ch1 = (char)(0xC0 | (ch >> 6));
      ch2 = (char)(0x80 | (ch & 0x3F));

      appendEscaped(ch1, sb);
      appendEscaped(ch2, sb);
    } else {
      // Three bytes cover the rest of the char range; each char is encoded alone, so a surrogate
      // pair becomes two three-byte sequences.
      ch1 = (char)(0xE0 | (ch >> 12));
      ch2 = (char)(0x80 | ((ch >> 6) & 0x3F));
      ch3 = (char)(0x80 | (ch & 0x3F));

      appendEscaped(ch1, sb);
      appendEscaped(ch2, sb);
      appendEscaped(ch3, sb);
    }
  }

  public void setMethod(byte method) {
    this.method = method;
  }

  public void setIndex(int index) {
    kind = INDEX;
    this.index = index;
  }

  public void setType(byte type) {
    this.type = type;
  }

  public void setText(String text) {
    kind = TEXT;
    this.text = text;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    /* Put data type */
    switch (type) {
    case ARTICLE:
      sb.append("article");
      break;

    case SPECIAL:
      sb.append("special");
      break;

    case HIDDEN:
      sb.append("hidden");
      break;

    // Only ARTICLE, SPECIAL, HIDDEN and -1 are handled here; -1 writes neither a type nor the
    // following ampersand.
    case -1:
      /* No type: don't show it */
      break;

    default:
      Assert.assertTrue(false);
    }

    /* Put ampersand if necessary */
    if (type != -1)
      sb.append('&');

    /* Put method */
    switch (method) {
    case LOCATE:
      sb.append("locate");
      break;

    case OPEN:
      sb.append("open");
      break;

    case VARS:
      sb.append("variants");
      break;

    case CAT:
      sb.append("variant-list");
      break;

    case CACHE_IDX:
      sb.append("cache-index");
      break;

    case CACHE_1ST:
      sb.append("cache-1st-record");
      break;

    default:
      Assert.assertTrue(false);
    }

    /* Lang */
    if (lang != null) {
      sb.append('&');
      sb.append(lang);
    }

    /* Put specification */
    if (kind == INDEX) {
      sb.append('&');
      sb.append("idx");
      sb.append('=');
      sb.append(index);
    } else if (kind == TEXT) {
      sb.append('&');
      sb.append("txt");
      sb.append('=');

      /* Escape UTF8 text */
      for (int i = 0; i < text.length(); i++)
        appendUtf8(text.charAt(i), sb);
    } else if (method == CACHE_IDX || method == CACHE_1ST) {
      /* This is OK. Sans spec for cache-index and cache-1st-record */
    } else
      throw new RuntimeException("MSDIct: Unknown location method");

    return sb.toString();
  }
}
