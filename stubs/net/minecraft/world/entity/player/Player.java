package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for Minecraft's Player: a living entity that the host can create on its own.
 */
public class Player extends LivingEntity {
}
