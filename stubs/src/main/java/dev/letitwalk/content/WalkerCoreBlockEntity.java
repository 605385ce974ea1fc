// Stand-in for Let It Walk's WalkerCoreBlockEntity: the core block of a walker, with its legs,
// heading (a yaw in its ship's frame, Minecraft's convention: 0 faces +z, 90 faces -x) and stride.
// Each server tick on its ship, every leg probes the ground below its foot and is planted where its
// foot is in solid terrain. While the pilot's input (receiveInput) holds forward or back, the
// walker walks: the stand-in Sable has no physics, so like a kinematic walker it moves its ship's
// pose itself, a stride along its heading each tick, its feet with it. An input lasts INPUT_TICKS
// game ticks after it was sent, as a pilot's client sends it again while a key is held.
package dev.letitwalk.content;

import java.util.ArrayList;
import java.util.List;

import dev.letitwalk.walker.LegCollision;
import dev.letitwalk.walker.LegRuntime;
import dev.letitwalk.walker.TerrainProbe;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class WalkerCoreBlockEntity extends BlockEntity {
    public static final BlockEntityType<WalkerCoreBlockEntity> TYPE = new BlockEntityType<>("let_it_walk:walker_core");
    public static final int FORWARD = 1;
    public static final int BACK = 2;
    private static final long INPUT_TICKS = 20;

    public final List<LegRuntime> legs = new ArrayList<>();
    public float heading;
    /** Blocks walked a tick. */
    public double stride;
    /** The up axis of the ground the walker stands on, and the rotation from it to world up. */
    public final Vector3d surfaceUp = new Vector3d(0, 1, 0);
    public final Quaterniond toSurface = new Quaterniond();
    private int keys;
    private long inputTime;

    public WalkerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The pilot's keys (FORWARD, BACK), sent at the game time given. */
    public void receiveInput(int keys, long gameTime) {
        this.keys = keys;
        inputTime = gameTime;
    }

    /** The block's server tick: the core ticks on the ship that carries it. */
    void serverTick() {
        if (Sable.HELPER.getContaining(this) instanceof ServerSubLevel hull) {
            tickOnSubLevel(hull);
        }
    }

    public void tickOnSubLevel(ServerSubLevel hull) {
        int direction = getLevel().getGameTime() - inputTime > INPUT_TICKS ? 0
            : ((keys & FORWARD) != 0 ? 1 : 0) - ((keys & BACK) != 0 ? 1 : 0);
        if (direction != 0) {
            double yaw = Math.toRadians(heading);
            Vector3d step = hull.logicalPose().orientation().transform(new Vector3d(-Math.sin(yaw), 0, Math.cos(yaw))).mul(stride * direction);
            hull.logicalPose().position().add(step);
            for (LegRuntime leg : legs) {
                if (leg.foot != null) {
                    leg.foot = leg.foot.add(step.x, step.y, step.z);
                }
            }
        }
        for (LegRuntime leg : legs) {
            if (leg.foot != null) {
                leg.ground = TerrainProbe.cast(getLevel(), leg.foot.add(0, 1, 0), leg.foot.add(0, -3, 0), hull);
                leg.planted = LegCollision.solidAt(getLevel(), leg.foot);
            }
        }
    }

    /** The legs' saved state: each foot ("fx", "fy", "fz", in the surface frame) and whether it is planted. */
    public ListTag saveLegs() {
        ListTag saved = new ListTag();
        for (LegRuntime leg : legs) {
            CompoundTag tag = new CompoundTag();
            if (leg.foot != null) {
                Vector3d foot = toSurface.transform(new Vector3d(leg.foot.x, leg.foot.y, leg.foot.z));
                tag.putDouble("fx", foot.x);
                tag.putDouble("fy", foot.y);
                tag.putDouble("fz", foot.z);
            }
            tag.putBoolean("grounded", leg.planted);
            saved.add(tag);
        }
        return saved;
    }

    public void loadLegs(ListTag saved) {
        legs.clear();
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag tag = saved.getCompound(i);
            LegRuntime leg = new LegRuntime();
            if (tag.contains("fx")) {
                Vector3d foot = toSurface.transformInverse(new Vector3d(tag.getDouble("fx"), tag.getDouble("fy"), tag.getDouble("fz")));
                leg.foot = new Vec3(foot.x, foot.y, foot.z);
            }
            leg.planted = tag.getBoolean("grounded");
            legs.add(leg);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("legs", saveLegs());
        tag.putFloat("heading", heading);
        tag.putDouble("stride", stride);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadLegs(tag.getList("legs", Tag.TAG_COMPOUND));
        heading = tag.getFloat("heading");
        stride = tag.getDouble("stride");
    }
}
