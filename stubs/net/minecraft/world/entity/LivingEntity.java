package net.minecraft.world.entity;

/**
 * Stand-in for Minecraft's LivingEntity, the wearer of a Curios inventory.
 */
public abstract class LivingEntity extends Entity {
}
