package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventoryCapability;

/**
 * Stand-in for Curios' CuriosApi: every living entity gets one Curios inventory, created on first
 * request, as Curios attaches one to each wearer.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /**
     * Never empty here, unlike Curios for some entities.
     */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        synchronized (INVENTORIES) {
            return Optional.of(INVENTORIES.computeIfAbsent(entity, CurioInventoryCapability::new));
        }
    }
}
