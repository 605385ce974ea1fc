// Stand-in for DataFixerUpper's Codec (not served by any registry): a two-way mapping between a
// value and its text form, with the primitive codecs and xmap the project uses; it reads and
// writes data of a format (DynamicOps) as text unless a codec does otherwise.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(Function.identity(), Function.identity());
    Codec<Boolean> BOOL = of(text -> switch (text) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException("not a boolean: " + text);
    }, String::valueOf);
    Codec<Integer> INT = of(Integer::valueOf, String::valueOf);
    Codec<Double> DOUBLE = of(Double::valueOf, String::valueOf);

    /** The value a text form stands for; throws when the text is no such value. */
    A decode(String text);

    String encode(A value);

    /** The value the data stands for, read through the format's ops. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decode(ops.getStringValue(input)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    /** The value as data of the format. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.success(ops.createString(encode(value)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(text -> to.apply(self.decode(text)), value -> self.encode(from.apply(value)));
    }

    static <A> Codec<A> of(Function<String, ? extends A> decoder, Function<? super A, String> encoder) {
        return new Codec<>() {
            @Override
            public A decode(String text) {
                return decoder.apply(text);
            }

            @Override
            public String encode(A value) {
                return encoder.apply(value);
            }
        };
    }
}
