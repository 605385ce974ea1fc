// Stand-in for Create's CarriageContraption: the blocks a train carriage carries, and, while it
// passes a portal, the range of its length (along x) left in this dimension.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

public class CarriageContraption extends Contraption {
    public int portalCutoffMin = Integer.MIN_VALUE;
    public int portalCutoffMax = Integer.MAX_VALUE;
    /** Bumped each time the client model of the blocks or of their children is to be rebuilt. */
    private int structureVersion;
    private int childrenVersion;

    public boolean notInPortal() {
        return portalCutoffMin == Integer.MIN_VALUE && portalCutoffMax == Integer.MAX_VALUE;
    }

    public void invalidateClientContraptionStructure() {
        structureVersion++;
    }

    public void invalidateClientContraptionChildren() {
        childrenVersion++;
    }

    public int structureVersion() {
        return structureVersion;
    }
}
