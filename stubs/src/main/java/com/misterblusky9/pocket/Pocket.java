// Stand-in for Create: Pocket Sized's mod entry: its empty box and case items, and the right-click
// with the box that packs a ship (PocketedSubLevelEvents).
package com.misterblusky9.pocket;

import com.misterblusky9.pocket.item.PocketCaseItem;
import com.misterblusky9.pocket.pocket.PocketedSubLevelEvents;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@Mod("pocket")
public final class Pocket {
    public static final Item EMPTY_BOX = register("empty_box", new Item(new Item.Properties()));
    public static final Item CASE = register("pocket_case", new PocketCaseItem(new Item.Properties()));

    public Pocket() {
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, PocketedSubLevelEvents::onRightClickBlock);
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("pocket", path), item.named("pocket:" + path));
    }
}
