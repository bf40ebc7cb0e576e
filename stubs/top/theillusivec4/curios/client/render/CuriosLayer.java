package top.theillusivec4.curios.client.render;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' render layer, a target of the mod's mixins. Nothing is drawn here: each call
 * records, for its entity, the stacks it would draw (a slot's cosmetic stack, else its regular stack
 * when the slot's render flag is set), so an entity missing from drawn() was not rendered at all.
 */
public class CuriosLayer {
    private final Map<LivingEntity, List<ItemStack>> drawn = new IdentityHashMap<>();

    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, LivingEntity entity,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        List<ItemStack> frame = new ArrayList<>();
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> {
            for (ICurioStacksHandler stacksHandler : handler.getCurios().values()) {
                IDynamicStackHandler stacks = stacksHandler.getStacks();
                IDynamicStackHandler cosmetics = stacksHandler.getCosmeticStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (!cosmetics.getStackInSlot(i).isEmpty()) {
                        frame.add(cosmetics.getStackInSlot(i));
                    } else if (stacksHandler.getRenders().get(i) && !stacks.getStackInSlot(i).isEmpty()) {
                        frame.add(stacks.getStackInSlot(i));
                    }
                }
            }
        });
        drawn.put(entity, frame);
    }

    public Map<LivingEntity, List<ItemStack>> drawn() {
        return drawn;
    }
}
