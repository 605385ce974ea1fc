// Stand-in for Catnip's Couple: two values of one type, first and second, iterable in that order.
package net.createmod.catnip.data;

import java.util.Arrays;
import java.util.Iterator;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T get(boolean first) {
        return first ? getFirst() : getSecond();
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(getFirst(), getSecond()).iterator();
    }
}
