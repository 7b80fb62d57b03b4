/*
 * Builds a new list each time; the input is never changed.
 */
package com.fenvaza.mallcomm.Helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ListFilter {

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        return filterAndMap(list, item -> item, predicate);
    }

    /** Maps each item first, then keeps the mapped items that the predicate accepts. */
    public static <T, R> List<R> filterAndMap(List<T> list, Function<T, R> map, Predicate<R> predicate) {
        List<R> result = new ArrayList<>();
        for (T item : list) {
            // Example: filterAndMap(["a", "bb"], String::length, n -> n > 1) gives [2]; filter
            // does the same with the identity map.
            R mapped = map.apply(item);
            if (predicate.test(mapped)) {
                result.add(mapped);
            }
        }
        return result;
    }
}
