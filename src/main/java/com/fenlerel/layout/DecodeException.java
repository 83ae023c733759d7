/*
 * Unchecked exception that carries an integer code set by whoever throws it.
 */
package com.fenlerel.layout;

public class DecodeException extends RuntimeException {
	public int code;

	public DecodeException(int code) {
		this.code = code;
	}
}
