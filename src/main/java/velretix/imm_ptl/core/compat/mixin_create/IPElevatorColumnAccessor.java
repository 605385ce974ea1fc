/*
 * Reads three fields of Create's ElevatorColumn: its LevelAccessor, its ColumnCoords and its
 * contacts list of Integer values.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;

import java.util.List;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ElevatorColumn.class, remap = false)
public interface IPElevatorColumnAccessor {
    @Accessor("level")
    LevelAccessor ip_getLevel();
    
    @Accessor("coords")
    ElevatorColumn.ColumnCoords ip_getCoords();
    
    @Accessor("contacts")
    List<Integer> ip_getContacts();
}
