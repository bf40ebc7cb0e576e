/*
 * Collects a player's equipped relic stacks without the original method: it loads a relic item
 * interface by name once and asks the equipment cache for stacks of that type. Non-players get an
 * empty list, and a null result tells the caller to run the original method.
 */
package com.calletor.client;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class MoreRelicsEquippedRelicsOptimizer {
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);
    /**
     * Loaded on first use; volatile for the double-checked read in relicItemType.
     */
    private static volatile Class<?> relicItemType;

    private MoreRelicsEquippedRelicsOptimizer() {}

    // Returns null when the fast path fails so the caller can use the original method.
    public static List<ItemStack> collect(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            // Non-players get an immutable empty list without any class lookup.
            return List.of();
        }
        try {
            Class<?> type = relicItemType();
            return ClientCuriosEquipmentCache.filteredByItemType(entity, type);
        } catch (Throwable error) {
            if (WARNED.compareAndSet(false, true)) {
                ClientDiagnostics.warnOnce("More Relics fast path failed; falling back to the original method", error);
            }
            // The warning is logged once per run, but null is returned on every failure.
            return null;
        }
    }

    /**
     * Double-checked lazy load; if Class.forName throws, the field stays null and the next call
     * tries again.
     */
    private static Class<?> relicItemType() throws ClassNotFoundException {
        Class<?> type = relicItemType;
        if (type != null) {
            return type;
        }
        synchronized (MoreRelicsEquippedRelicsOptimizer.class) {
            type = relicItemType;
            if (type == null) {
                type = Class.forName("it.hurts.sskirillss.relics.items.relics.base.IRelicItem");
                relicItemType = type;
            }
        }
        return type;
    }
}
