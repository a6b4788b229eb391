/*
 * Predicate over T; StreamUtils.filter keeps each element for which invoke returns true.
 */
package com.pridenia.plugin.provider.utils;

@FunctionalInterface
public interface Delegate<T> {
    boolean invoke(T t);
}
