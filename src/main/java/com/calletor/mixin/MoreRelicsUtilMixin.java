package com.calletor.mixin;

import com.calletor.client.ClientCuriosEquipmentCache;
import com.calletor.config.CpfConfig;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces More Relics' equipped-relic scan with a lookup in the shared Curios snapshot.
 */
@Mixin(targets = "com.blorb.morerelics.MoreRelicsUtil", remap = false)
public abstract class MoreRelicsUtilMixin
{
    /**
     * Volatile so a type resolved on one thread is seen by others; a race only repeats the same
     * lookup.
     */
    private static volatile Class<?> cpf$relicItemType;

    /**
     * Non-players get an empty list; players get the snapshot's stacks whose item is a Relics relic
     * item. The relic item type is resolved once by name and then cached.
     */
    @Inject(method = "actuallyGetEquippedRelics(Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void cpf$equippedRelics(final LivingEntity entity,
                                           final CallbackInfoReturnable<List<ItemStack>> callback)
    {
        if (!CpfConfig.optimizeMoreRelics())
        {
            return;
        }
        // Non-players return an empty list right away, without touching the snapshot or the
        // original scan.
        if (!(entity instanceof Player))
        {
            callback.setReturnValue(List.of());
            return;
        }
        try
        {
            Class<?> relicItemType = cpf$relicItemType;
            // Resolved lazily by name so the mixin loads even without Relics; if the class is
            // missing, the throw lands in the catch and the original runs.
            if (relicItemType == null)
            {
                relicItemType = Class.forName("it.hurts.sskirillss.relics.items.relics.base.IRelicItem");
                cpf$relicItemType = relicItemType;
            }
            final List<ItemStack> filtered = ClientCuriosEquipmentCache.filteredAllByItemType(entity, relicItemType);
            // A null from the cache leaves the original implementation to run.
            if (filtered != null)
            {
                callback.setReturnValue(filtered);
            }
        }
        catch (final Throwable ignored)
        {
            // Let the original implementation handle it.
        }
    }
}
