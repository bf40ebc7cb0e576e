package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Stand-in for Curios' inventory of one wearer: slot types by identifier, their mutators and the
 * find methods.
 */
public interface ICuriosItemHandler {
    LivingEntity getWearer();

    /**
     * The live map of slot types, in the order they were added.
     */
    Map<String, ICurioStacksHandler> getCurios();

    void setEquippedCurio(String identifier, int index, ItemStack stack);

    void growSlotType(String identifier, int amount);

    Optional<SlotResult> findFirstCurio(Item item);

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter, boolean includeInactive, String cacheKey);

    List<SlotResult> findCurios(Item item);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    List<SlotResult> findCurios(Predicate<ItemStack> filter, boolean includeInactive, String cacheKey);
}
