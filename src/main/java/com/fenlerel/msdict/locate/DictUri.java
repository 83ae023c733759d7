/*
 * Splits a URI string into scheme, path, query and fragment, and joins them back in toString.
 * parse removes the fragment after '#' first, then a scheme ending at ':', then splits off a query
 * after '?' for relative or '/'-rooted remainders. Given an original URI, parse starts from a copy
 * of its parts, so parts missing from the new string are kept unless a scheme clears them.
 */
package com.fenlerel.msdict.locate;

/**
 * Generic URI class. Just capable of parsing the URI into its main parts.
 */
public class DictUri {
  protected String scheme;
  protected String path;
  protected String query;
  protected String fragment;

  protected DictUri() {
  }

  public DictUri(DictUri uri) {
    this.scheme = uri.scheme;
    this.path = uri.path;
    this.query = uri.query;
    this.fragment = uri.fragment;
  }

  public static DictUri parse(DictUri originalUri, String sUri) {
    DictUri uri;

    if (originalUri == null)
      uri = new DictUri();
    else
      uri = new DictUri(originalUri);

    boolean isAbsolute = false;
    char ch;

    /* Parse main parts */
    int i = sUri.indexOf('#');
    if (i >= 0) {
      // Only the first '#' splits, so the fragment may contain further '#'.
      uri.fragment = sUri.substring(i + 1);
      sUri = sUri.substring(0, i);
    } else
      uri.fragment = null;

    /* Check for empty URI */
    if (sUri.length() == 0)
      return uri;

    /* Scan scheme */
    {
      ch = sUri.charAt(0);
      // A scheme starts with an ASCII letter and continues with ASCII letters, digits, '+', '-' or
      // '.'. Any other character before ':' means no scheme, so "a/b:c" has none.
      if (Character.isLetter(ch) && ch < 128) {
        for (i = 1; i < sUri.length(); i++) {
          ch = sUri.charAt(i);
          if (ch == ':') {
            uri.scheme = sUri.substring(0, i);
            uri.path = null;
            uri.query = null;
            isAbsolute = true;
            sUri = sUri.substring(i + 1);
            break;
          }
          if (ch >= 128 || (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '-' && ch != '.'))
            break;
        }

        /* Nothing follows the scheme */
        if (sUri.length() == 0)
          return uri;
      }
    }

    // Relative remainders and those starting with '/' are split at the first '?'; other absolute
    // ones keep it, so "urn:x?y" has path "x?y" and no query.
    if (!isAbsolute || sUri.charAt(0) == '/') {
      /* Scan query */
      i = sUri.indexOf('?');
      if (i >= 0) {
        uri.query = sUri.substring(i + 1);
        sUri = sUri.substring(0, i);
      } else
        uri.query = null;

      // An empty path before '?' keeps the inherited path, so "?q" replaces only the query of the
      // original URI.
      if (sUri.length() > 0)
        uri.path = sUri;
    }
    else
      uri.path = sUri;

    return uri;
  }

  public static DictUri parse(String sUri) {
    return parse(null, sUri);
  }

  public String getScheme() {
    return scheme;
  }

  public String getPath() {
    return path;
  }

  public String getQuery() {
    return query;
  }

  public String getFragment() {
    return fragment;
  }

  @Override
  public String toString() {
    // Empty strings are treated like null, so a part set to "" leaves no trace, not even its
    // separator.
    StringBuffer sb = new StringBuffer();

    /* Put scheme */
    if (scheme != null && scheme.length() > 0) {
      sb.append(scheme);
      sb.append(":");
    }

    /* Put a path */
    if (path != null && path.length() > 0)
      sb.append(path);

    /* Put query */
    if (query != null && query.length() > 0) {
      sb.append('?');
      sb.append(query);
    }

    /* Put fragment */
    if (fragment != null && fragment.length() > 0) {
      sb.append('#');
      sb.append(fragment);
    }

    return sb.toString();
  }
}
