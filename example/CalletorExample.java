/*
 * Runs the mod end to end with no game: once the loader is up, Host gives one player ring and
 * necklace curios, asks Curios, Relics and More Relics about them, and prints each answer. It then
 * changes a ring slot in two ways, straight through its stacks handler and through
 * setEquippedCurio, so the printed answers show whether the snapshot or a fresh scan replied. Next
 * it switches each config toggle off and back on around one repeated query. Last it runs the
 * Curios render layer for three more players with optimizeRender on and then off. The steps share
 * the items, the first player's inventory and the static CpfConfig values, so their order decides
 * every printed answer.
 */
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.blorb.morerelics.MoreRelicsUtil;
import com.calletor.CalleTor;
import com.calletor.config.CpfConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.utils.EntityUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.ModConfigSpec;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.client.render.CuriosLayer;

/**
 * The start: does the host's part. It starts the stand-in mod loader, gives a player curios, asks
 * Curios, Relics, More Relics and the render layer, flips each toggle and asks again.
 */
public final class CalletorExample {
    public static void main(String[] args) throws Exception {
        // The loader goes first: the classes below name mixin targets and must load after it.
        ModLoader.start();
        // Host is a separate nested class, so its static items and the Curios and relic classes it
        // names are initialized only on this first call, after the loader is running.
        Host.run();
    }

    /**
     * Implementing IRelicItem is what makes an item count for More Relics' lookup, which keeps
     * only stacks whose item is an IRelicItem.
     */
    static final class RelicItem extends Item implements IRelicItem {
        RelicItem(String name) {
            super(name);
        }
    }

    static final class Host {
        /**
         * Items are compared by identity, so every lookup below must be given these same
         * instances; AMULET and RELIC_RING are the two relics.
         */
        static final Item GOLD_RING = new Item("gold_ring");
        static final Item SILVER_RING = new Item("silver_ring");
        static final Item SCARF = new Item("scarf");
        static final Item AMULET = new RelicItem("relic_amulet");
        static final Item RELIC_RING = new RelicItem("relic_ring");

        static void run() {
            // Right after start, the CLIENT config is loaded and every toggle prints true; toggle
            // relies on that when it reads its "on" answer first.
            System.out.println("start: " + CalleTor.MOD_ID + " " + CalleTor.VERSION + " constructed; CLIENT config loaded: "
                    + CpfConfig.SPEC.isLoaded() + "; toggles: replaceCuriosQueryCache=" + CpfConfig.replaceCuriosQueryCache()
                    + " optimizeRelics=" + CpfConfig.optimizeRelics() + " optimizeMoreRelics=" + CpfConfig.optimizeMoreRelics()
                    + " optimizeRender=" + CpfConfig.optimizeRender());

            Player player = new Player();
            // getCuriosInventory returns an Optional, and orElseThrow stops the run if the player
            // has no inventory.
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            inventory.growSlotType("ring", 2);
            inventory.growSlotType("necklace", 1);
            // Marks ring 1 inactive, so the silver ring put there is seen only by queries asked
            // for all slots.
            inventory.getCurios().get("ring").updateActiveState(1);
            inventory.setEquippedCurio("ring", 0, new ItemStack(GOLD_RING));
            inventory.setEquippedCurio("ring", 1, new ItemStack(SILVER_RING));
            inventory.setEquippedCurio("necklace", 0, new ItemStack(AMULET));
            // The scarf goes only into the cosmetic stacks, and none of the queries below returns
            // it.
            inventory.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, new ItemStack(SCARF));
            System.out.println("player: ring 0 = gold_ring, ring 1 = silver_ring (slot inactive), necklace 0 = relic_amulet, cosmetic necklace 0 = scarf");

            Predicate<ItemStack> any = stack -> true;
            System.out.println("\nCurios, answered from the snapshot:");
            // Prints [] because ring 1 is inactive; the variant below, asked for all slots with
            // true, gives [silver_ring @ ring 1].
            System.out.println("  findFirstCurio(silver_ring)                 " + show(inventory.findFirstCurio(SILVER_RING).stream().toList()));
            System.out.println("  findFirstCurio(any)                         " + show(inventory.findFirstCurio(any).stream().toList()));
            System.out.println("  findFirstCurio(is silver_ring, all, key)    "
                    + show(inventory.findFirstCurio(stack -> stack.getItem() == SILVER_RING, true, "example").stream().toList()));
            System.out.println("  findCurios(gold_ring)                       " + show(inventory.findCurios(GOLD_RING)));
            // Gives [gold_ring @ ring 0, relic_amulet @ necklace 0], without the inactive silver
            // ring or the cosmetic scarf; with true and a key, silver_ring @ ring 1 joins between
            // them.
            System.out.println("  findCurios(any)                             " + show(inventory.findCurios(any)));
            System.out.println("  findCurios(any, all, key)                   " + show(inventory.findCurios(any, true, "example")));
            // Relics' lookup finds silver_ring even in the inactive slot, and More Relics' gives
            // [relic_amulet], the only relic equipped.
            System.out.println("Relics findEquippedCurio(player, silver_ring) " + EntityUtils.findEquippedCurio(player, SILVER_RING));
            System.out.println("More Relics actuallyGetEquippedRelics(player) " + MoreRelicsUtil.actuallyGetEquippedRelics(player));

            // Writing through the stacks handler skips invalidation, so the next findCurios still
            // lists gold_ring at ring 0.
            inventory.getCurios().get("ring").getStacks().setStackInSlot(0, new ItemStack(RELIC_RING));
            System.out.println("\nring 0 set to relic_ring directly through its stacks handler (nothing invalidates):");
            System.out.println("  findCurios(any)                             " + show(inventory.findCurios(any)));
            // setEquippedCurio invalidates, so the rebuilt answer is [relic_ring @ ring 0,
            // relic_amulet @ necklace 0].
            inventory.setEquippedCurio("ring", 0, new ItemStack(RELIC_RING));
            System.out.println("the same through setEquippedCurio (the snapshot is invalidated):");
            System.out.println("  findCurios(any)                             " + show(inventory.findCurios(any)));

            // From here the snapshot holds relic_ring at ring 0 while the slot holds gold_ring.
            // Curios then prints [] on and [gold_ring @ ring 0] off, Relics prints relic_ring on
            // and empty off, and More Relics prints [relic_ring, relic_amulet] on and
            // [relic_amulet] off.
            inventory.getCurios().get("ring").getStacks().setStackInSlot(0, new ItemStack(GOLD_RING));
            System.out.println("\nring 0 set back to gold_ring directly; each toggle on (snapshot: old answer), then off (original: new answer):");
            toggle(CpfConfig.REPLACE_CURIOS_QUERY_CACHE, "Curios findFirstCurio(gold_ring)             ",
                    () -> show(inventory.findFirstCurio(GOLD_RING).stream().toList()));
            toggle(CpfConfig.OPTIMIZE_RELICS, "Relics findEquippedCurio(player, relic_ring) ",
                    () -> String.valueOf(EntityUtils.findEquippedCurio(player, RELIC_RING)));
            toggle(CpfConfig.OPTIMIZE_MORE_RELICS, "More Relics actuallyGetEquippedRelics(player)",
                    () -> String.valueOf(MoreRelicsUtil.actuallyGetEquippedRelics(player)));

            System.out.println("\nrender layer, with optimizeRender on and off:");
            Player visible = new Player();
            ICuriosItemHandler visibleInventory = CuriosApi.getCuriosInventory(visible).orElseThrow();
            visibleInventory.growSlotType("ring", 1);
            visibleInventory.setEquippedCurio("ring", 0, new ItemStack(GOLD_RING));
            Player hidden = new Player();
            ICuriosItemHandler hiddenInventory = CuriosApi.getCuriosInventory(hidden).orElseThrow();
            hiddenInventory.growSlotType("ring", 1);
            // With the render flag of its only ring cleared, the hidden player has nothing to
            // render.
            hiddenInventory.getCurios().get("ring").getRenders().set(0, false);
            hiddenInventory.setEquippedCurio("ring", 0, new ItemStack(SILVER_RING));
            Player cosmetic = new Player();
            ICuriosItemHandler cosmeticInventory = CuriosApi.getCuriosInventory(cosmetic).orElseThrow();
            cosmeticInventory.growSlotType("necklace", 1);
            cosmeticInventory.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, new ItemStack(SCARF));
            // A new layer on each pass keeps the drawn map from the "on" pass out of the "off"
            // pass.
            for (boolean on : new boolean[] {true, false}) {
                CpfConfig.OPTIMIZE_RENDER.set(on);
                CuriosLayer layer = new CuriosLayer();
                for (LivingEntity entity : List.of(visible, hidden, cosmetic)) {
                    // With the toggle on, hidden should print "skipped" and the other two "drew".
                    // With it off, hidden prints "drew []", because the layer ran but drew
                    // nothing.
                    layer.render(new PoseStack(), null, 0, entity, 0, 0, 0, 0, 0, 0);
                }
                System.out.println("  " + (on ? "on " : "off") + "  visible ring: " + drawn(layer, visible)
                        + "; hidden ring only: " + drawn(layer, hidden) + "; cosmetic scarf only: " + drawn(layer, cosmetic));
            }
        }

        /**
         * Expects the toggle to be on when called. It reads the answer first, turns the value off,
         * asks again while building the line, and turns it back on, so later steps still see every
         * toggle on.
         */
        static void toggle(ModConfigSpec.BooleanValue value, String label, Supplier<String> ask) {
            String on = ask.get();
            value.set(false);
            System.out.println("  " + label + "  on: " + on + "  off: " + ask.get());
            value.set(true);
        }

        static String drawn(CuriosLayer layer, LivingEntity entity) {
            // A null entry means the layer's render never reached this entity, which is how a
            // cancelled call shows.
            List<ItemStack> frame = layer.drawn().get(entity);
            return frame == null ? "skipped" : "drew " + frame;
        }

        /**
         * Formats each result as stack @ slot identifier and index, such as gold_ring @ ring 0; no
         * results print as [].
         */
        static String show(List<SlotResult> results) {
            return results.stream()
                    .map(result -> result.stack() + " @ " + result.slotContext().identifier() + " " + result.slotContext().index())
                    .toList()
                    .toString();
        }
    }
}
