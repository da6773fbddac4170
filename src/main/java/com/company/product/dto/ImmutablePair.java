/*
 * Pair whose two values are fixed at construction; nulls are accepted and returned as given.
 */
package com.company.product.dto;

public class ImmutablePair<A, B> implements Pair<A, B> {

    private final A one;

    private final B two;

    public ImmutablePair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public A getOne() {
        return one;
    }

    @Override
    public B getTwo() {
        return two;
    }
}
