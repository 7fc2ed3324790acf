/*
 * Immutable pair of two values with value equality: two pairs are equal when both components are
 * equal, and the hash combines both components.
 */
package com.sina.push.utils;

public class Pair2<F, S> {
    public final F first;
    public final S second;

    public Pair2(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o != this) {
            if (!(o instanceof Pair2)) {
                return false;
            } else {
                Pair2 p;
                try {
                    p = (Pair2)o;
                } catch (ClassCastException e) {
                    return false;
                }

                // Both components of this pair must be non-null here, or equals throws
                // NullPointerException.
                return this.first.equals(p.first) && this.second.equals(p.second);
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // For example, a first hash of 1 and a second hash of 2 give 31 * 528 + 2 = 16370.
        return 31 * (this.first.hashCode() + 527) + this.second.hashCode();
    }

    public static <A, B> Pair2<A, B> of(A a, B b) {
        return new Pair2<>(a, b);
    }
}
