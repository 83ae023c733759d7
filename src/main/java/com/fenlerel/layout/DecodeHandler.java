/*
 * Callbacks the tag stream decoder uses to resolve tag numbers and to report element opens,
 * closes, collected data and text.
 */
package com.fenlerel.layout;

public interface DecodeHandler {

	TagStreamDecoder.TagInfo lookupTag(int tag);

	void onTagClose(int kind);

	void onTagData(int kind, byte[] data, int offset, int textLength);

	void onTagOpen(int kind);

	void onText(byte[] buf, int pos, int toCopy);

}
