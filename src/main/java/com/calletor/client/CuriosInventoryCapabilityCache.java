/*
 * Keeps the local player's Curios inventory LazyOptional so repeated lookups can return it
 * directly. A caller tries getCached first; on null it performs its normal lookup and passes the
 * result through storeResult, which records a present value and returns its argument unchanged. A
 * weak-keyed map and a one-entry fast slot are both updated under the map's lock. Values are held
 * through WeakReference, so a value nothing else references can vanish and must be stored again.
 */
package com.calletor.client;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;

public final class CuriosInventoryCapabilityCache {
    private static final Map<LivingEntity, WeakReference<LazyOptional<?>>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    // Single-entry shortcut for the most recently looked-up entity.
    private static volatile WeakReference<LivingEntity> fastEntity;
    /**
     * Read and written only while holding the CACHE lock, so the pair always changes together.
     */
    private static volatile WeakReference<LazyOptional<?>> fastValue;

    private CuriosInventoryCapabilityCache() {}

    public static LazyOptional<?> getCached(LivingEntity entity) {
        if (!eligible(entity)) {
            return null;
        }
        synchronized (CACHE) {
            WeakReference<LivingEntity> fastRef = fastEntity;
            WeakReference<LazyOptional<?>> valueRef = fastValue;
            LazyOptional<?> value = valueRef == null ? null : valueRef.get();
            // Identity comparison; isPresent rejects a capability that has since been invalidated.
            if (fastRef != null && fastRef.get() == entity && value != null && value.isPresent()) {
                return value;
            }
            WeakReference<LazyOptional<?>> cachedRef = CACHE.get(entity);
            value = cachedRef == null ? null : cachedRef.get();
            if (value != null && value.isPresent()) {
                fastEntity = new WeakReference<>(entity);
                fastValue = new WeakReference<>(value);
                return value;
            }
            // The entry is gone, dead or invalid, so it is removed; the fast slot is cleared only
            // if it pointed at this entity.
            CACHE.remove(entity);
            if (fastRef != null && fastRef.get() == entity) {
                fastEntity = null;
                fastValue = null;
            }
            return null;
        }
    }

    public static LazyOptional<?> storeResult(LazyOptional<?> value, LivingEntity entity) {
        // Null, absent or ineligible results are returned as given and not recorded.
        if (value == null || !eligible(entity) || !value.isPresent()) {
            return value;
        }
        synchronized (CACHE) {
            CACHE.put(entity, new WeakReference<>(value));
            fastEntity = new WeakReference<>(entity);
            fastValue = new WeakReference<>(value);
        }
        return value;
    }

    // Only the local player is cached.
    private static boolean eligible(LivingEntity entity) {
        // Any other entity type is neither looked up nor stored.
        return entity instanceof LocalPlayer;
    }
}
