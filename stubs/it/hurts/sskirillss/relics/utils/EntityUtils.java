package it.hurts.sskirillss.relics.utils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Relics' EntityUtils, a target of the mod's mixins: its lookup scans the wearer's
 * regular Curios slots, active or not, on every call.
 */
public final class EntityUtils {
    private EntityUtils() {
    }

    public static ItemStack findEquippedCurio(Entity entity, Item item) {
        if (!(entity instanceof LivingEntity living)) {
            return ItemStack.EMPTY;
        }
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(living).orElseThrow();
        for (ICurioStacksHandler stacksHandler : handler.getCurios().values()) {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (!stacks.getStackInSlot(i).isEmpty() && stacks.getStackInSlot(i).getItem() == item) {
                    return stacks.getStackInSlot(i);
                }
            }
        }
        return ItemStack.EMPTY;
    }
}
