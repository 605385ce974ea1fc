// Stand-in for Minecraft's WorldCoordinates: three typed coordinates, each absolute or relative to
// the source's position ("~", "~2", "~-0.5").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates {
    private final double[] values = new double[3];
    private final boolean[] relative = new boolean[3];

    /** Whole-block coordinates; relative offsets may have fractions. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        return parse(reader, true, false);
    }

    /** Coordinates with fractions; with centerCorrect, a whole absolute x or z is moved to the block's centre. */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        return parse(reader, false, centerCorrect);
    }

    private static WorldCoordinates parse(StringReader reader, boolean whole, boolean centerCorrect) throws CommandSyntaxException {
        WorldCoordinates coordinates = new WorldCoordinates();
        int start = reader.getCursor();
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                coordinates.relative[axis] = true;
                coordinates.values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else if (whole) {
                coordinates.values[axis] = reader.readInt();
            } else {
                int at = reader.getCursor();
                double value = reader.readDouble();
                boolean fraction = reader.getString().substring(at, reader.getCursor()).contains(".");
                coordinates.values[axis] = centerCorrect && axis != 1 && !fraction ? value + 0.5 : value;
            }
        }
        return coordinates;
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(
            relative[0] ? base.x + values[0] : values[0],
            relative[1] ? base.y + values[1] : values[1],
            relative[2] ? base.z + values[2] : values[2]);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
