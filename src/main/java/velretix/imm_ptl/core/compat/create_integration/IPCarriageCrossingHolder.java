package velretix.imm_ptl.core.compat.create_integration;

import org.jetbrains.annotations.Nullable;

/**
 * The crossing state a Create carriage contraption carries on the client: the crossing it is in
 * and the cut key its model was last built for ({@code Long.MAX_VALUE} until a model is built).
 */
public interface IPCarriageCrossingHolder {
    @Nullable
    IPCreateCarriageCrossing.Crossing ip_getCrossing();

    void ip_setCrossing(@Nullable IPCreateCarriageCrossing.Crossing crossing);

    long ip_getRenderedKey();

    void ip_setRenderedKey(long key);
}
