// Stand-in for DataFixerUpper's DynamicOps: how values of one data format (here NBT) are read and
// made, as far as the codecs here need.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    String getStringValue(T input);

    T createString(String value);

    /** The entries of a map value, or null when it is none. */
    Map<String, T> getMapValues(T input);

    T createMap(Map<String, T> values);

    /** The elements of a list value, or null when it is none. */
    List<T> getListValues(T input);

    T createList(List<T> values);

    int[] getIntArray(T input);

    T createIntArray(int[] values);
}
