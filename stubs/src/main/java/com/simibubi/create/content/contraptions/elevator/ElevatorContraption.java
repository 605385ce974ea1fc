// Stand-in for Create's ElevatorContraption: the car an elevator pulley moves. Its column is kept
// relative to its anchor; it knows the floors of that column (namesList), the y it was sent to on
// the client, the range of contact heights it can reach and whether it has arrived.
package com.simibubi.create.content.contraptions.elevator;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.contraptions.Contraption;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public class ElevatorContraption extends Contraption {
    protected ElevatorColumn.ColumnCoords column;
    protected int contactYOffset;
    public List<IntAttached<Couple<String>>> namesList = new ArrayList<>();
    public int clientYTarget;
    public int maxContactY;
    public int minContactY;
    public boolean arrived;

    public ElevatorContraption() {
    }

    /** A car whose column lies at the given place relative to its anchor. */
    public ElevatorContraption(ElevatorColumn.ColumnCoords column, int contactYOffset) {
        this.column = column;
        this.contactYOffset = contactYOffset;
    }

    @Override
    public CompoundTag writeNBT() {
        CompoundTag tag = super.writeNBT();
        if (column != null) {
            tag.putInt("ColumnX", column.x());
            tag.putInt("ColumnZ", column.z());
            tag.putInt("ColumnSide", column.side().ordinal());
        }
        tag.putInt("ContactYOffset", contactYOffset);
        tag.putInt("MinContactY", minContactY);
        tag.putInt("MaxContactY", maxContactY);
        return tag;
    }

    @Override
    public void readNBT(CompoundTag tag) {
        super.readNBT(tag);
        if (tag.contains("ColumnX")) {
            column = new ElevatorColumn.ColumnCoords(tag.getInt("ColumnX"), tag.getInt("ColumnZ"),
                Direction.values()[tag.getInt("ColumnSide")]);
        }
        contactYOffset = tag.getInt("ContactYOffset");
        minContactY = tag.getInt("MinContactY");
        maxContactY = tag.getInt("MaxContactY");
    }

    public ElevatorColumn.ColumnCoords getGlobalColumn() {
        return new ElevatorColumn.ColumnCoords(anchor.getX() + column.x(), anchor.getZ() + column.z(), column.side());
    }

    /** How far above the car's anchor its contact sits. */
    public int getContactYOffset() {
        return contactYOffset;
    }

    public boolean isTargetUnreachable(int contactY) {
        return contactY < minContactY || contactY > maxContactY;
    }

    public void setClientYTarget(int clientYTarget) {
        this.clientYTarget = clientYTarget;
    }
}
