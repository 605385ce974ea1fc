// Stand-in for Catnip's IntAttached: a value with an int beside it.
package net.createmod.catnip.data;

public class IntAttached<V> extends Pair<Integer, V> {
    protected IntAttached(Integer first, V second) {
        super(first, second);
    }

    public static <V> IntAttached<V> with(int number, V value) {
        return new IntAttached<>(number, value);
    }
}
