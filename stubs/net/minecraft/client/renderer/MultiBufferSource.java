package net.minecraft.client.renderer;

/**
 * Stand-in for Minecraft's MultiBufferSource: only the type that the render layer takes.
 */
public interface MultiBufferSource {
}
