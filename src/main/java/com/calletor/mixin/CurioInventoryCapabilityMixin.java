/*
 * Intercepts the Curios inventory capability's find-first and find-all queries at their head and,
 * when replaceCuriosQueryCache is on, answers them from ClientCuriosEquipmentCache. A null from
 * the cache leaves the original Curios method to run, so the cache can decline any query. After
 * each listed mutating method returns, the wearer's cache entry is invalidated so later queries
 * see current contents. Every injection uses require = 0, so a target method that is absent is
 * skipped instead of failing mixin application.
 */
package com.calletor.mixin;

import com.calletor.client.ClientCuriosEquipmentCache;
import com.calletor.config.CpfConfig;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Answers CurioInventoryCapability's item and predicate queries from the shared equipment snapshot,
 * and invalidates that snapshot whenever the handler's contents change.
 */
@Mixin(targets = "top.theillusivec4.curios.common.capability.CurioInventoryCapability", remap = false)
public abstract class CurioInventoryCapabilityMixin
{
    /**
     * The cast goes through Object because this mixin class does not implement the interface at
     * compile time; at runtime this is the target instance, which must implement
     * ICuriosItemHandler for the cast to succeed.
     */
    private ICuriosItemHandler cpf$self()
    {
        return (ICuriosItemHandler) (Object) this;
    }

    @Inject(method = "findFirstCurio(Lnet/minecraft/world/item/Item;)Ljava/util/Optional;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findFirstItem(final Item item, final CallbackInfoReturnable<Optional<SlotResult>> callback)
    {
        // The toggle is checked per call, so turning it off restores Curios' own lookup on the
        // next query.
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        // An empty Optional is a real answer meaning no match and is returned as is; only null
        // defers to Curios.
        final Optional<SlotResult> cached = ClientCuriosEquipmentCache.findFirstSlotFromHandler(cpf$self(), item);
        if (cached != null)
        {
            // Setting a return value cancels the original method, so Curios' per-query tick cache
            // is not consulted.
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "findFirstCurio(Ljava/util/function/Predicate;)Ljava/util/Optional;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findFirstPredicate(final Predicate<ItemStack> filter, final CallbackInfoReturnable<Optional<SlotResult>> callback)
    {
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        // The single-argument predicate overload passes false as the curio-filter flag.
        final Optional<SlotResult> cached = ClientCuriosEquipmentCache.findFirstSlotPredicateFromHandler(cpf$self(), filter, false);
        if (cached != null)
        {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "findFirstCurio(Ljava/util/function/Predicate;ZLjava/lang/String;)Ljava/util/Optional;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findFirstPredicateKeyed(final Predicate<ItemStack> filter,
                                             final boolean curioFilter,
                                             final String identifier,
                                             final CallbackInfoReturnable<Optional<SlotResult>> callback)
    {
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        final Optional<SlotResult> cached = ClientCuriosEquipmentCache.findFirstSlotPredicateFromHandler(cpf$self(), filter, curioFilter);
        if (cached != null)
        {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "findCurios(Lnet/minecraft/world/item/Item;)Ljava/util/List;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findAllItem(final Item item, final CallbackInfoReturnable<List<SlotResult>> callback)
    {
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        // Same contract as the find-first lookups: a non-null list, even an empty one, replaces
        // the original result.
        final List<SlotResult> cached = ClientCuriosEquipmentCache.findSlotsFromHandler(cpf$self(), item);
        if (cached != null)
        {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "findCurios(Ljava/util/function/Predicate;)Ljava/util/List;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findAllPredicate(final Predicate<ItemStack> filter, final CallbackInfoReturnable<List<SlotResult>> callback)
    {
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        // As with the find-first overload, the plain predicate form passes false as the
        // curio-filter flag.
        final List<SlotResult> cached = ClientCuriosEquipmentCache.findSlotsPredicateFromHandler(cpf$self(), filter, false);
        if (cached != null)
        {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "findCurios(Ljava/util/function/Predicate;ZLjava/lang/String;)Ljava/util/List;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void cpf$findAllPredicateKeyed(final Predicate<ItemStack> filter,
                                           final boolean curioFilter,
                                           final String identifier,
                                           final CallbackInfoReturnable<List<SlotResult>> callback)
    {
        if (!CpfConfig.replaceCuriosQueryCache())
        {
            return;
        }
        final List<SlotResult> cached = ClientCuriosEquipmentCache.findSlotsPredicateFromHandler(cpf$self(), filter, curioFilter);
        if (cached != null)
        {
            callback.setReturnValue(cached);
        }
    }

    /**
     * Injected at RETURN so the snapshot is dropped only after the change has been applied;
     * clearing at HEAD would let a query made during the mutation rebuild from old contents.
     */
    @Inject(method = {
            "reset()V",
            "setEquippedCurio(Ljava/lang/String;ILnet/minecraft/world/item/ItemStack;)V",
            "setCurios(Ljava/util/Map;)V",
            "growSlotType(Ljava/lang/String;I)V",
            "shrinkSlotType(Ljava/lang/String;I)V",
            "loadInventory(Lnet/minecraft/nbt/ListTag;)V",
            "readTag(Lnet/minecraft/nbt/Tag;)V"
    }, at = @At("RETURN"), remap = false, require = 0)
    private void cpf$invalidate(final CallbackInfo callback)
    {
        // Not gated by the toggle, so a snapshot built before the toggle was turned off is never
        // served after it is turned back on.
        ClientCuriosEquipmentCache.invalidate(cpf$self().getWearer());
    }
}
