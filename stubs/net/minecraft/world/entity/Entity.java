package net.minecraft.world.entity;

/**
 * Stand-in for Minecraft's Entity: only the type that Relics' lookup takes.
 */
public abstract class Entity {
}
