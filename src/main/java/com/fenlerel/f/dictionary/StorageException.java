/*
 * Checked storage error with a numeric code, such as 3 for I/O failures and 6 for a bad index
 * header.
 */
package com.fenlerel.f.dictionary;

@SuppressWarnings("serial")
public class StorageException extends Exception {
    private int code;

    public StorageException(int code) {
        this.code = code;
    }

    public StorageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
