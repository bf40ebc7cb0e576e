/*
 * When optimizeRelics is on, answers Relics' findEquippedCurio at its head with
 * ClientCuriosEquipmentCache.findAllViewItem for the given entity and item. A null answer lets
 * Relics' own search run unchanged.
 */
package com.calletor.mixin;

import com.calletor.client.ClientCuriosEquipmentCache;
import com.calletor.config.CpfConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves Relics' equipped-curio lookup from the shared Curios snapshot.
 */
@Mixin(targets = "it.hurts.sskirillss.relics.utils.EntityUtils", remap = false)
public abstract class RelicsEntityUtilsMixin
{
    /**
     * Returns the snapshot's answer when it has one; otherwise the original method runs.
     */
    @Inject(method = "findEquippedCurio(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/Item;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void cpf$findEquippedCurio(final Entity entity,
                                              final Item item,
                                              final CallbackInfoReturnable<ItemStack> callback)
    {
        // Checked on every call, so turning the toggle off restores Relics' search for the next
        // lookup.
        if (!CpfConfig.optimizeRelics())
        {
            return;
        }
        // Any non-null stack is returned as is; only null defers to Relics.
        final ItemStack cached = ClientCuriosEquipmentCache.findAllViewItem(entity, item);
        if (cached != null)
        {
            // Setting the return value cancels the original method.
            callback.setReturnValue(cached);
        }
    }
}
