/*
 * Looks up font metrics by family name; TextLayout forwards its findFont calls here.
 */
package com.fenlerel.layout;

public interface FontProvider {

	public FontMetrics findFont(String familyName);

}
