package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's ItemStack: a single item in a slot, or EMPTY.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        // Empty only for a null item; Minecraft's also counts air and a zero count as empty.
        return item == null;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : item.toString();
    }
}
