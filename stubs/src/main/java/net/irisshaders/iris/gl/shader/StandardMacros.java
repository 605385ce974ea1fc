// Stand-in for Iris's StandardMacros: the defines every pack is built with.
package net.irisshaders.iris.gl.shader;

import com.google.common.collect.ImmutableList;

import net.irisshaders.iris.helpers.StringPair;

public final class StandardMacros {
    private StandardMacros() {
    }

    public static ImmutableList<StringPair> createStandardEnvironmentDefines() {
        return ImmutableList.of(new StringPair("MC_VERSION", "12101"), new StringPair("IS_IRIS", ""));
    }
}
