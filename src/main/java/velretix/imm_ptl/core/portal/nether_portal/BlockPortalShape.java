/*
 * The blocks of a framed portal: its opening (area), the normal axis of its plane, one block of
 * the area to anchor it by, and the frame ring around the opening without its corners.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Holds a portal opening as a copied set of block cells together with the axis normal to its
 * plane. The constructor derives the anchor and the frame cells from that set. toTag writes each
 * cell as an x, y, z int array plus the axis name. fromTag rebuilds the shape through the
 * constructor, so the anchor and frame are recomputed on load, never stored.
 */
public class BlockPortalShape {
    public final Set<BlockPos> area;
    public final Direction.Axis axis;
    public final BlockPos anchor;
    public final Set<BlockPos> frameAreaWithoutCorner;

    public BlockPortalShape(Set<BlockPos> area, Direction.Axis axis) {
        this.area = Set.copyOf(area);
        this.axis = axis;
        // The anchor is the cell with the lowest y, then x, then z; for cells (1,64,0), (0,64,0)
        // and (0,65,0) it is (0,64,0). An empty area throws IllegalArgumentException.
        this.anchor = area.stream()
            .min(Comparator.comparingInt((BlockPos pos) -> pos.getY()).thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ))
            .orElseThrow(() -> new IllegalArgumentException("empty portal area"));
        Set<BlockPos> frame = new LinkedHashSet<>();
        for (BlockPos cell : area) {
            for (Direction direction : Direction.values()) {
                BlockPos next = cell.relative(direction);
                // Skipping neighbours along the normal keeps the frame in the portal's plane, and
                // taking only face neighbours leaves out the corners. For a single cell with axis
                // Z, the frame is the four cells above, below, east and west.
                if (direction.getAxis() != axis && !area.contains(next)) {
                    frame.add(next);
                }
            }
        }
        this.frameAreaWithoutCorner = Set.copyOf(frame);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag cells = new ListTag();
        for (BlockPos cell : area) {
            cells.add(new IntArrayTag(new int[]{cell.getX(), cell.getY(), cell.getZ()}));
        }
        tag.put("area", cells);
        tag.putString("axis", axis.getSerializedName());
        return tag;
    }

    public static BlockPortalShape fromTag(CompoundTag tag) {
        Set<BlockPos> area = new LinkedHashSet<>();
        for (Tag cell : tag.getList("area", Tag.TAG_INT_ARRAY)) {
            int[] xyz = ((IntArrayTag) cell).getAsIntArray();
            area.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
        }
        return new BlockPortalShape(area, Direction.Axis.byName(tag.getString("axis")));
    }
}
