/*
 * Copies into a new ArrayList, in their original order, the elements that a Delegate accepts.
 */
package com.pridenia.plugin.provider.utils;

import java.util.ArrayList;
import java.util.List;

public class StreamUtils {
    public static <T> List<T> filter(List<T> list, Delegate<T> delegate) {
        // An empty input yields a new, empty list.
        List<T> result = new ArrayList<>();
        for (T t : list) {
            if (delegate.invoke(t)) {
                result.add(t);
            }
        }
        return result;
    }
}
