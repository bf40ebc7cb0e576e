package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

/**
 * Stand-in for Curios' stacks of one slot type: regular and cosmetic stacks, and per slot a render
 * flag and an active state.
 */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    List<Boolean> getRenders();

    List<Boolean> getActiveStates();

    void grow(int amount);

    void shrink(int amount);

    void updateActiveState(int index);
}
