package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' DynamicStackHandler: a row of stacks that grows and shrinks at its end.
 */
public class DynamicStackHandler implements IDynamicStackHandler {
    private final List<ItemStack> stacks = new ArrayList<>();

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }

    void grow(int amount) {
        for (int i = 0; i < amount; i++) {
            stacks.add(ItemStack.EMPTY);
        }
    }

    void shrink(int amount) {
        stacks.subList(stacks.size() - amount, stacks.size()).clear();
    }
}
