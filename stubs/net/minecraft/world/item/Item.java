package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's Item: one instance per kind of item, compared by identity.
 */
public class Item {
    private final String name;

    /**
     * Takes a name here; Minecraft's Item takes Item.Properties.
     */
    public Item(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
