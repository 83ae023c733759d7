/*
 * Holds the parts of a dictionary location query: an item type, a lookup method, an optional
 * language, and a text or numeric index chosen by the kind field. The constructor is protected, so
 * parse builds an instance through DictLocationParser. DictLocationWriter sets the same fields and
 * renders them back into a query string.
 */
package com.fenlerel.msdict.locate;

public class DictLocation {
  /* Types */
  public static final byte ARTICLE = 0x00;
  public static final byte SPECIAL = 0x01;
  public static final byte DATA    = 0x02;
  public static final byte AUDIO   = 0x03;
  public static final byte HIDDEN  = 0x04;

  /* Locate */
  public static final byte LOCATE  = 0x00;
  public static final byte OPEN    = 0x01;
  public static final byte VARS    = 0x02;
  public static final byte CAT     = 0x03;
  public static final byte CACHE_IDX = 0x04;
  public static final byte CACHE_1ST = 0x05;

  /* Specification */
  public static final byte NONE    = 0x00;
  public static final byte TEXT    = 0x01;
  public static final byte INDEX   = 0x02;

  /* Members */
  protected byte   type;
  protected byte   method;
  protected byte   kind;
  protected String text;
  protected int    index;
  protected String lang;

  /* Protected constructor */
  protected DictLocation() {
  }

  /**
   * Only the prefix is checked, so the leading question mark must be present; a null argument
   * throws NullPointerException.
   */
  public static boolean isAudio(String sQuery) {
    return sQuery.startsWith("?audio");
  }

  public static boolean isData(String sQuery) {
    return sQuery.startsWith("?data");
  }

  /**
   * Returns null when parseFields rejects the query, but a non-digit idx value throws a
   * RuntimeException out of the parser instead.
   */
  public static DictLocation parse(String sQuery) {
    /* Parse it */
    DictLocationParser parser = new DictLocationParser();
    if (parser.parseFields(sQuery))
      return parser;

    return null;
  }

  public String getText() {
    return text;
  }

  public int getIndex() {
    return index;
  }

  public String getLang() {
    return lang;
  }

  public byte getType() {
    return type;
  }

  public byte getMethod() {
    return method;
  }

  public byte getKind() {
    return kind;
  }
}
