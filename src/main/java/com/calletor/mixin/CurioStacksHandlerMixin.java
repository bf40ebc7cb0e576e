/*
 * After each listed stacks-handler method returns, clears the shared snapshot for the wearer of
 * the owning Curios handler. This covers slot growth and shrinkage, active-state updates, NBT
 * loads and sync tags that change a single slot type without going through the capability's own
 * mutators.
 */
package com.calletor.mixin;

import com.calletor.client.ClientCuriosEquipmentCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Invalidates the shared snapshot of the handler's wearer whenever the stacks handler's backing
 * data changes.
 */
@Mixin(targets = "top.theillusivec4.curios.common.inventory.CurioStacksHandler", remap = false)
public abstract class CurioStacksHandlerMixin
{
    /**
     * Shadows the target's handler reference; it is only read to find the wearer whose entry to
     * drop.
     */
    @Shadow @Final private ICuriosItemHandler itemHandler;

    @Inject(method = {
            "updateActiveState(I)V",
            "grow(I)V",
            "shrink(I)V",
            "deserializeNBT(Lnet/minecraft/nbt/CompoundTag;)V",
            "applySyncTag(Lnet/minecraft/nbt/CompoundTag;)V"
    }, at = @At("RETURN"), remap = false, require = 0)
    private void cpf$invalidate(final CallbackInfo callback)
    {
        // Guards against a stacks handler whose owning handler is unset, in which case there is no
        // wearer to invalidate.
        if (this.itemHandler != null)
        {
            ClientCuriosEquipmentCache.invalidate(this.itemHandler.getWearer());
        }
    }
}
