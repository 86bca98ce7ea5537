/*
 * Immutable two-value holder; Lombok @Data generates the constructor, getters, equals, hashCode
 * and toString.
 */
package com.company.product.dto;

import lombok.Data;

@Data
public class ImmutablePair<A, B> implements Pair<A, B> {
    private final A one;
    private final B two;
}
