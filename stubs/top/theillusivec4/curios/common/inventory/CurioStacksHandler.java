package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' CurioStacksHandler, a target of the mod's mixins: the slots of one slot type,
 * and the inventory they belong to. New slots are rendered and active.
 */
public class CurioStacksHandler implements ICurioStacksHandler {
    private final ICuriosItemHandler itemHandler;
    private final DynamicStackHandler stacks = new DynamicStackHandler();
    private final DynamicStackHandler cosmeticStacks = new DynamicStackHandler();
    private final List<Boolean> renders = new ArrayList<>();
    private final List<Boolean> activeStates = new ArrayList<>();

    public CurioStacksHandler(ICuriosItemHandler itemHandler) {
        this.itemHandler = itemHandler;
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public List<Boolean> getRenders() {
        return renders;
    }

    @Override
    public List<Boolean> getActiveStates() {
        return activeStates;
    }

    @Override
    public void grow(int amount) {
        stacks.grow(amount);
        cosmeticStacks.grow(amount);
        renders.addAll(Collections.nCopies(amount, true));
        activeStates.addAll(Collections.nCopies(amount, true));
    }

    @Override
    public void shrink(int amount) {
        stacks.shrink(amount);
        cosmeticStacks.shrink(amount);
        renders.subList(stacks.getSlots(), renders.size()).clear();
        activeStates.subList(stacks.getSlots(), activeStates.size()).clear();
    }

    /**
     * Switches the slot at index between active and inactive.
     */
    @Override
    public void updateActiveState(int index) {
        activeStates.set(index, !activeStates.get(index));
    }
}
