/*
 * Produces Connection instances; the storage package's factory returns a new URL-based one.
 */
package com.fenlerel.f.dictionary;

public interface ConnectionFactory {
    Connection openConnection();
}
