// Stand-in for Create's ElevatorColumn: the contacts (floors) stacked in one vertical column of a
// level, by their y, kept per level by the column's coordinates; the y a car is called to, whether
// a car serves it, and a version that goes up when its floor names change.
package com.simibubi.create.content.contraptions.elevator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

public class ElevatorColumn {
    private static final WorldAttached<Map<ColumnCoords, ElevatorColumn>> LOADED = new WorldAttached<>(level -> new HashMap<>());

    protected final LevelAccessor level;
    protected final ColumnCoords coords;
    protected final List<Integer> contacts = new ArrayList<>();
    protected int targetedYLevel;
    protected boolean isActive;
    protected boolean dirty;
    public int namesListVersion;

    public ElevatorColumn(LevelAccessor level, ColumnCoords coords) {
        this.level = level;
        this.coords = coords;
    }

    @Nullable
    public static ElevatorColumn get(LevelAccessor level, ColumnCoords coords) {
        return LOADED.get(level).get(coords);
    }

    public static ElevatorColumn getOrCreate(LevelAccessor level, ColumnCoords coords) {
        return LOADED.get(level).computeIfAbsent(coords, c -> new ElevatorColumn(level, c));
    }

    public BlockPos contactAt(int y) {
        return new BlockPos(coords.x(), y, coords.z());
    }

    public Collection<BlockPos> getContacts() {
        return contacts.stream().map(this::contactAt).toList();
    }

    /** Adds every contact block found in the column, lowest first. */
    public void gatherAll() {
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
            if (level.getBlockState(contactAt(y)).getBlock() instanceof ElevatorContactBlock && !contacts.contains(y)) {
                contacts.add(y);
            }
        }
        contacts.sort(null);
        namesChanged();
    }

    /** The floors: each contact's y with its short and long name. */
    public List<IntAttached<Couple<String>>> compileNamesList() {
        List<IntAttached<Couple<String>>> names = new ArrayList<>();
        for (int y : contacts) {
            if (level.getBlockEntity(contactAt(y)) instanceof ElevatorContactBlockEntity contact) {
                names.add(IntAttached.with(y, Couple.create(contact.shortName, contact.longName)));
            }
        }
        return names;
    }

    /** A car reached the named floor. */
    public void floorReached(LevelAccessor level, String name) {
    }

    public void markDirty() {
        dirty = true;
    }

    public void namesChanged() {
        namesListVersion++;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    /** Numbers the column's unnamed floors. */
    public void initNames(Level level) {
        int floor = 0;
        for (int y : contacts) {
            if (level.getBlockEntity(contactAt(y)) instanceof ElevatorContactBlockEntity contact && contact.shortName.isBlank()) {
                contact.updateName(String.valueOf(floor), contact.longName);
            }
            floor++;
        }
    }

    public void target(int yLevel) {
        targetedYLevel = yLevel;
        markDirty();
    }

    public int getTargetedYLevel() {
        return targetedYLevel;
    }

    public record ColumnCoords(int x, int z, Direction side) {
    }
}
