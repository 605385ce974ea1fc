/*
 * Gives both get and set access to the column field of Create's ElevatorContraption; the two
 * accessors target the same ElevatorColumn.ColumnCoords field.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ElevatorContraption.class, remap = false)
public interface IPElevatorContraptionAccessor {
    @Accessor("column")
    ElevatorColumn.ColumnCoords ip_getColumn();
    
    @Accessor("column")
    void ip_setColumn(ElevatorColumn.ColumnCoords column);
}
