package com.mojang.blaze3d.vertex;

/**
 * Stand-in for Minecraft's PoseStack: only the type that the render layer takes.
 */
public class PoseStack {
}
