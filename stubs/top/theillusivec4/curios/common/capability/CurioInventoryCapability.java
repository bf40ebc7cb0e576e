package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/**
 * Stand-in for Curios' CurioInventoryCapability, a target of the mod's mixins: one wearer's slot
 * types, whose find methods scan the regular stacks on every call (cosmetic stacks are never
 * searched; inactive slots only when asked for).
 */
public class CurioInventoryCapability implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CurioInventoryCapability(LivingEntity wearer) {
        this.wearer = wearer;
    }

    @Override
    public LivingEntity getWearer() {
        return wearer;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        ICurioStacksHandler stacksHandler = curios.get(identifier);
        if (stacksHandler != null) {
            stacksHandler.getStacks().setStackInSlot(index, stack);
        }
    }

    /**
     * Adds slots to a slot type, creating the type when the wearer has none of it yet.
     */
    @Override
    public void growSlotType(String identifier, int amount) {
        curios.computeIfAbsent(identifier, ignored -> new CurioStacksHandler(this)).grow(amount);
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Item item) {
        return scan(stack -> stack.getItem() == item, false).stream().findFirst();
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        return scan(filter, false).stream().findFirst();
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter, boolean includeInactive, String cacheKey) {
        return scan(filter, includeInactive).stream().findFirst();
    }

    @Override
    public List<SlotResult> findCurios(Item item) {
        return scan(stack -> stack.getItem() == item, false);
    }

    @Override
    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        return scan(filter, false);
    }

    @Override
    public List<SlotResult> findCurios(Predicate<ItemStack> filter, boolean includeInactive, String cacheKey) {
        return scan(filter, includeInactive);
    }

    private List<SlotResult> scan(Predicate<ItemStack> filter, boolean includeInactive) {
        List<SlotResult> found = new ArrayList<>();
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.isEmpty() || !(includeInactive || stacksHandler.getActiveStates().get(i)) || !filter.test(stack)) {
                    continue;
                }
                SlotContext context = new SlotContext(entry.getKey(), wearer, i, false, stacksHandler.getRenders().get(i));
                found.add(new SlotResult(context, stack));
            }
        }
        return found;
    }
}
