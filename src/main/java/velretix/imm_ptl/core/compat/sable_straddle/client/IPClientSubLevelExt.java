/*
 * What the straddle code adds to Sable's client ships (MixinSableClientSubLevel_StraddlePose):
 * forcing a fresh render pose on the next frame.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

public interface IPClientSubLevelExt {
    void ip_invalidateRenderPose();
}
