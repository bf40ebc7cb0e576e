package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Curios' SlotResult: a found stack and the slot it came from.
 */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
