package com.blorb.morerelics;

import java.util.ArrayList;
import java.util.List;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for More Relics' MoreRelicsUtil, a target of the mod's mixins: its lookup scans the
 * wearer's regular Curios slots for relic items on every call.
 */
public final class MoreRelicsUtil {
    private MoreRelicsUtil() {
    }

    public static List<ItemStack> actuallyGetEquippedRelics(LivingEntity entity) {
        List<ItemStack> relics = new ArrayList<>();
        for (ICurioStacksHandler stacksHandler : CuriosApi.getCuriosInventory(entity).orElseThrow().getCurios().values()) {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (stacks.getStackInSlot(i).getItem() instanceof IRelicItem) {
                    relics.add(stacks.getStackInSlot(i));
                }
            }
        }
        return relics;
    }
}
