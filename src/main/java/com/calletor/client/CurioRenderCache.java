/*
 * Decides whether an entity has any curio worth rendering and caches that yes/no per entity for
 * 500 ms. shouldRender serves a fresh entry or calls detectRenderableCurio, which walks the Curios
 * inventory through method handles that ReflectionAccess resolves once. invalidate drops an entry
 * so the next call inspects again. Entries are keyed weakly, so the cache alone does not keep an
 * entity reachable. When inspection throws, the answer is true, so rendering proceeds, and only
 * the first failure is logged.
 */
package com.calletor.client;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.LivingEntity;

public final class CurioRenderCache {
    /**
     * A change in equipment is seen only after the entry expires or invalidate is called.
     */
    private static final long CACHE_DURATION_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
    /**
     * WeakHashMap is not thread-safe on its own, so every access goes through the synchronized
     * wrapper.
     */
    private static final Map<LivingEntity, CacheEntry> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private CurioRenderCache() {}

    public static void invalidate(LivingEntity entity) {
        if (entity != null) {
            CACHE.remove(entity);
        }
    }

    public static boolean shouldRender(LivingEntity entity) {
        if (entity == null) {
            // No entity means nothing to inspect; answering true leaves rendering to proceed as
            // usual.
            return true;
        }
        long now = System.nanoTime();
        CacheEntry entry = CACHE.get(entity);
        // get and put are separate calls, so two threads missing at once may both inspect; the
        // later put simply replaces the earlier entry.
        if (entry != null && now < entry.expiresAtNanos()) {
            return entry.renderable();
        }
        boolean renderable = detectRenderableCurio(entity);
        // Expiry counts from when this inspection began, and a failed inspection's true answer is
        // cached for the same 500 ms.
        CACHE.put(entity, new CacheEntry(renderable, now + CACHE_DURATION_NANOS));
        return renderable;
    }

    // A curio is renderable if any cosmetic slot is filled, or a visible regular slot is filled.
    private static boolean detectRenderableCurio(LivingEntity entity) {
        try {
            ReflectionAccess access = ReflectionAccess.INSTANCE;
            // Static method, hence the null receiver; the result is a LazyOptional that resolve
            // turns into an Optional.
            Object inventoryFuture = access.getCuriosInventory.invoke(null, entity);
            if (inventoryFuture == null) {
                return false;
            }
            Object optional = access.resolveLazyOptional.invoke(inventoryFuture);
            // A missing or empty capability means no curios, so the answer is false.
            if (!(optional instanceof Optional<?> optionalValue) || optionalValue.isEmpty()) {
                return false;
            }
            Object curiosHandler = optionalValue.get();
            Object curiosMap = access.getCurios.invoke(curiosHandler);
            if (!(curiosMap instanceof Map<?, ?> map) || map.isEmpty()) {
                return false;
            }
            for (Object stacksHandler : map.values()) {
                if (stacksHandler == null) {
                    continue;
                }
                Object stacks = access.getStacks.invoke(stacksHandler);
                Object cosmeticStacks = access.getCosmeticStacks.invoke(stacksHandler);
                Object renders = access.getRenders.invoke(stacksHandler);
                // A missing render list is treated as empty, which marks every regular slot of
                // this handler as hidden.
                List<?> visibility = renders instanceof List<?> value ? value : List.of();
                // The slot count comes from the regular stacks, and the cosmetic stacks are read
                // at the same indexes.
                int slots = ((Number) access.getSlots.invoke(stacks)).intValue();
                for (int i = 0; i < slots; i++) {
                    // The cosmetic slot is checked first and needs no visibility flag: a filled
                    // cosmetic slot returns true even when that slot is hidden.
                    Object cosmetic = access.getStackInSlot.invoke(cosmeticStacks, i);
                    if (!isEmpty(access, cosmetic)) {
                        return true;
                    }
                    // An index past the list, or any value other than Boolean.TRUE, counts as
                    // hidden: with visibility [true, false], a filled regular slot 1 does not make
                    // the entity renderable.
                    boolean slotRenderable = i < visibility.size() && Boolean.TRUE.equals(visibility.get(i));
                    if (slotRenderable && !isEmpty(access, access.getStackInSlot.invoke(stacks, i))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable error) {
            if (WARNED.compareAndSet(false, true)) {
                ClientDiagnostics.warnOnce("Curios render-cache inspection failed; using normal Curios rendering", error);
            }
            return true;
        }
    }

    private static boolean isEmpty(ReflectionAccess access, Object stack) throws Exception {
        // Null counts as empty, and so does a TRUE result from the reflective isEmpty call.
        return stack == null || Boolean.TRUE.equals(access.isItemStackEmpty.invoke(stack));
    }

    private record CacheEntry(boolean renderable, long expiresAtNanos) {}

    /**
     * Built on first use of INSTANCE, so lookup failures surface on the first inspection; after a
     * failed initialisation the JVM reports the class as unusable on each later access, and the
     * catch in detectRenderableCurio turns that into true.
     */
    private static final class ReflectionAccess {
        private static final ReflectionAccess INSTANCE = create();

        private final Method getCuriosInventory;
        private final Method resolveLazyOptional;
        private final Method getCurios;
        private final Method getStacks;
        private final Method getCosmeticStacks;
        private final Method getRenders;
        private final Method getSlots;
        private final Method getStackInSlot;
        private final Method isItemStackEmpty;

        private ReflectionAccess(
            Method getCuriosInventory,
            Method resolveLazyOptional,
            Method getCurios,
            Method getStacks,
            Method getCosmeticStacks,
            Method getRenders,
            Method getSlots,
            Method getStackInSlot,
            Method isItemStackEmpty
        ) {
            this.getCuriosInventory = getCuriosInventory;
            this.resolveLazyOptional = resolveLazyOptional;
            this.getCurios = getCurios;
            this.getStacks = getStacks;
            this.getCosmeticStacks = getCosmeticStacks;
            this.getRenders = getRenders;
            this.getSlots = getSlots;
            this.getStackInSlot = getStackInSlot;
            this.isItemStackEmpty = isItemStackEmpty;
        }

        // Tries each name in turn (e.g. mapped and SRG names) and returns the first public no-arg method found.
        private static Method findMethod(Class<?> owner, String... names) throws NoSuchMethodException {
            // Holds the most recent lookup failure so that, when no name matches, the exception
            // for the last name tried is rethrown.
            NoSuchMethodException last = null;
            for (String name : names) {
                try {
                    return owner.getMethod(name);
                } catch (NoSuchMethodException error) {
                    last = error;
                }
            }
            throw last != null ? last : new NoSuchMethodException(owner.getName());
        }

        private static ReflectionAccess create() {
            try {
                // Every class is loaded by name, and getMethod finds only public methods,
                // inherited ones included.
                Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                Class<?> lazyOptional = Class.forName("net.minecraftforge.common.util.LazyOptional");
                Class<?> curiosHandler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
                Class<?> stacksHandler = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
                Class<?> dynamicHandler = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
                Class<?> itemStack = Class.forName("net.minecraft.world.item.ItemStack");
                return new ReflectionAccess(
                    curiosApi.getMethod("getCuriosInventory", LivingEntity.class),
                    lazyOptional.getMethod("resolve"),
                    curiosHandler.getMethod("getCurios"),
                    stacksHandler.getMethod("getStacks"),
                    stacksHandler.getMethod("getCosmeticStacks"),
                    stacksHandler.getMethod("getRenders"),
                    dynamicHandler.getMethod("getSlots"),
                    dynamicHandler.getMethod("getStackInSlot", int.class),
                    findMethod(itemStack, "isEmpty", "m_41619_")
                );
            } catch (ReflectiveOperationException error) {
                // Wrapping in an initialisation error makes the failure part of class
                // initialisation instead of a checked exception.
                throw new ExceptionInInitializerError(error);
            }
        }
    }
}
