/*
 * Exposes a font's ascent and descent as integer values.
 */
package com.fenlerel.layout;

public interface FontMetrics {

	int getAscent();

	int getDescent();

}
