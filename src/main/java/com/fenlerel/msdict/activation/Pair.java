/*
 * Immutable two-value holder whose equality and hash come from both elements.
 */
package com.fenlerel.msdict.activation;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair that = (Pair) o;

        // Two pairs are considered equal if they contain equal elements.
        return this.first.equals(that.first) && this.second.equals(that.second);
    }

    @Override
    public int hashCode() {
        // XOR of element hashes, so (a,b) and (b,a) hash alike; equals and hashCode need non-null
        // elements.
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }
}
