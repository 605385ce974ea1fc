/*
 * A portal being drawn with the portal wand: the face it is entered by and the face it leads to.
 */
package velretix.imm_ptl.peripheral.wand;

import org.jetbrains.annotations.Nullable;

public class ProtoPortal {
    @Nullable
    public ProtoPortalSide firstSide;
    @Nullable
    public ProtoPortalSide secondSide;

    public ProtoPortal() {
    }
}
