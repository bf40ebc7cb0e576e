package com.calletor.mixin;

import com.calletor.client.ClientCuriosEquipmentCache;
import com.calletor.config.CpfConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Curios' render layer for entities whose snapshot holds nothing to render.
 */
@Mixin(targets = "top.theillusivec4.curios.client.render.CuriosLayer", remap = false)
public abstract class CuriosLayerMixin
{
    /**
     * Cancels only on a definite Boolean.FALSE from the snapshot; a null means no answer, and the
     * layer renders as usual.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cpf$skipUnrenderable(final PoseStack poseStack,
                                      final MultiBufferSource buffer,
                                      final int light,
                                      final LivingEntity entity,
                                      final float limbSwing,
                                      final float limbSwingAmount,
                                      final float partialTicks,
                                      final float ageInTicks,
                                      final float netHeadYaw,
                                      final float headPitch,
                                      final CallbackInfo callback)
    {
        // Checked on every frame, so toggling the option takes effect without a restart.
        if (!CpfConfig.optimizeRender())
        {
            return;
        }
        // Compared with equals, so a null answer is never unboxed and cannot throw.
        if (Boolean.FALSE.equals(ClientCuriosEquipmentCache.shouldRender(entity)))
        {
            // Cancelling at HEAD drops everything the layer would draw for this entity this frame,
            // cosmetic slots included. The snapshot must therefore answer false only when none of
            // them would draw.
            callback.cancel();
        }
    }
}
