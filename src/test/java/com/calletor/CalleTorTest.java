/*
 * Checks the mod's answers by building fresh players through equip, priming the snapshot with a
 * first query, then changing slots with setDirectly and comparing lists formatted by slots. An
 * answer equal to the state before the direct change counts as a snapshot answer; an answer that
 * tracks the change counts as the original method's. The config toggles are static and shared
 * across tests, so a test that turns one off restores it in a finally block, and the render test
 * needs optimizeRender on when it starts. Beyond that, the tests pin down the one-second rebuild,
 * the rules for active and cosmetic slots, null items, two-thread races, non-player wearers and
 * the logging of a failed snapshot build.
 */
package com.calletor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.blorb.morerelics.MoreRelicsUtil;
import com.calletor.client.ClientCuriosEquipmentCache;
import com.calletor.config.CpfConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.utils.EntityUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.client.render.CuriosLayer;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/**
 * The mod's lookups, run through the stand-in loader so that its own mixins answer, then the rules they
 * rest on. A slot changed directly through its stacks handler invalidates nothing, so an answer that
 * misses such a change came from the snapshot and one that sees it came from the original method.
 */
class CalleTorTest {
    /**
     * Items match by identity, so the tests share these instances; AMULET and RELIC_RING are the
     * relics.
     */
    private static final Item GOLD = new Item("gold_ring");
    private static final Item SILVER = new Item("silver_ring");
    private static final Item SCARF = new Item("scarf");
    private static final Item AMULET = new Relic("relic_amulet");
    private static final Item RELIC_RING = new Relic("relic_ring");
    /**
     * Accepts every stack, so what a query returns depends only on its own slot rules.
     */
    private static final Predicate<ItemStack> ANY = stack -> true;

    private static final class Relic extends Item implements IRelicItem {
        Relic(String name) {
            super(name);
        }
    }

    /**
     * ring 0: gold; ring 1: silver, slot inactive; necklace 0: a relic amulet, with a cosmetic scarf.
     */
    private static ICuriosItemHandler equip(LivingEntity wearer) {
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(wearer).orElseThrow();
        inventory.growSlotType("ring", 2);
        inventory.growSlotType("necklace", 1);
        // Marks ring 1 inactive, so queries not asked for all slots skip the silver ring.
        inventory.getCurios().get("ring").updateActiveState(1);
        inventory.setEquippedCurio("ring", 0, new ItemStack(GOLD));
        inventory.setEquippedCurio("ring", 1, new ItemStack(SILVER));
        inventory.setEquippedCurio("necklace", 0, new ItemStack(AMULET));
        inventory.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, new ItemStack(SCARF));
        return inventory;
    }

    /**
     * Replaces a ring stack without calling setEquippedCurio, grow, shrink or updateActiveState,
     * which are the calls mutatorsInvalidateTheSnapshot shows invalidating the snapshot.
     */
    private static void setDirectly(ICuriosItemHandler inventory, int ringIndex, Item item) {
        inventory.getCurios().get("ring").getStacks().setStackInSlot(ringIndex, new ItemStack(item));
    }

    /**
     * Formats each result as item@identifier directly followed by the index, such as
     * gold_ring@ring0.
     */
    private static List<String> slots(List<SlotResult> results) {
        return results.stream().map(r -> r.stack() + "@" + r.slotContext().identifier() + r.slotContext().index()).toList();
    }

    /**
     * An empty Optional becomes an empty list, so a miss compares equal to List.of().
     */
    private static List<String> slots(Optional<SlotResult> result) {
        return slots(result.stream().toList());
    }

    @Test
    void startRegistersTheClientConfigWithEveryToggleOn() {
        // After the loader starts, the CLIENT config is expected to be loaded with all four
        // toggles at their default of true.
        assertTrue(CpfConfig.SPEC.isLoaded());
        assertTrue(CpfConfig.replaceCuriosQueryCache() && CpfConfig.optimizeRelics()
                && CpfConfig.optimizeMoreRelics() && CpfConfig.optimizeRender());
    }

    @Test
    void curiosQueriesAreAnsweredFromTheSnapshot() {
        ICuriosItemHandler inventory = equip(new Player());
        // Builds the snapshot before the direct change, so every answer below still shows
        // gold_ring at ring 0 although the slot now holds silver_ring.
        inventory.findCurios(ANY);
        setDirectly(inventory, 0, SILVER);

        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findFirstCurio(GOLD)));
        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findFirstCurio(ANY)));
        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findFirstCurio(ANY, true, "key")));
        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findCurios(GOLD)));
        // The cosmetic scarf never appears; the inactive ring 1 appears only in the all-slots call
        // that follows.
        assertEquals(List.of("gold_ring@ring0", "relic_amulet@necklace0"), slots(inventory.findCurios(ANY)));
        assertEquals(List.of("gold_ring@ring0", "silver_ring@ring1", "relic_amulet@necklace0"),
                slots(inventory.findCurios(ANY, true, "key")));
    }

    @Test
    void mutatorsInvalidateTheSnapshot() {
        ICuriosItemHandler inventory = equip(new Player());
        inventory.findCurios(ANY);

        setDirectly(inventory, 0, SILVER);
        // Still gold after the direct write, since nothing has invalidated the snapshot yet.
        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findFirstCurio(ANY)));
        // Removing the amulet through setEquippedCurio invalidates, so the rebuild shows the
        // directly set silver ring and no amulet.
        inventory.setEquippedCurio("necklace", 0, ItemStack.EMPTY);
        assertEquals(List.of("silver_ring@ring0"), slots(inventory.findCurios(ANY)));

        setDirectly(inventory, 0, GOLD);
        // grow also invalidates, so the gold ring restored just before shows up.
        inventory.getCurios().get("ring").grow(1);
        assertEquals(List.of("gold_ring@ring0"), slots(inventory.findCurios(ANY)));

        setDirectly(inventory, 0, SILVER);
        // shrink likewise: the silver ring written just before shows up.
        inventory.getCurios().get("ring").shrink(1);
        assertEquals(List.of("silver_ring@ring0"), slots(inventory.findCurios(ANY)));

        // updateActiveState makes ring 1 active again and invalidates, so its silver ring joins
        // the answer.
        inventory.getCurios().get("ring").updateActiveState(1);
        assertEquals(List.of("silver_ring@ring0", "silver_ring@ring1"), slots(inventory.findCurios(ANY)));
    }

    @Test
    void aSnapshotOlderThanOneSecondIsRebuilt() throws InterruptedException {
        ICuriosItemHandler inventory = equip(new Player());
        inventory.findCurios(ANY);
        setDirectly(inventory, 0, SILVER);
        // 1100 ms passes the one-second age with a margin, so the rebuilt answer sees silver_ring.
        Thread.sleep(1100);
        assertEquals(List.of("silver_ring@ring0"), slots(inventory.findFirstCurio(ANY)));
    }

    @Test
    void relicsLookupIsAnsweredFromTheSnapshotInAnySlot() {
        Player player = new Player();
        ICuriosItemHandler inventory = equip(player);
        // silver_ring sits in the inactive ring 1, so this lookup does not filter by slot
        // activity.
        assertSame(SILVER, EntityUtils.findEquippedCurio(player, SILVER).getItem());
        setDirectly(inventory, 1, GOLD);
        // It is still silver after ring 1 was set to gold directly, so this answer came from a
        // snapshot.
        assertSame(SILVER, EntityUtils.findEquippedCurio(player, SILVER).getItem());
    }

    @Test
    void moreRelicsLookupIsAnsweredFromTheSnapshot() {
        Player player = new Player();
        ICuriosItemHandler inventory = equip(player);
        assertEquals("[relic_amulet]", MoreRelicsUtil.actuallyGetEquippedRelics(player).toString());
        setDirectly(inventory, 1, RELIC_RING);
        // The relic ring written into ring 1 is missed, so this answer also came from a snapshot.
        assertEquals("[relic_amulet]", MoreRelicsUtil.actuallyGetEquippedRelics(player).toString());
    }

    @Test
    void renderLayerSkipsOnlyEntitiesWithNothingToRender() {
        Player visible = new Player();
        equip(visible);
        Player hidden = new Player();
        ICuriosItemHandler hiddenInventory = CuriosApi.getCuriosInventory(hidden).orElseThrow();
        hiddenInventory.growSlotType("ring", 1);
        hiddenInventory.getCurios().get("ring").getRenders().set(0, false);
        hiddenInventory.setEquippedCurio("ring", 0, new ItemStack(GOLD));
        Player cosmetic = new Player();
        ICuriosItemHandler cosmeticInventory = CuriosApi.getCuriosInventory(cosmetic).orElseThrow();
        cosmeticInventory.growSlotType("necklace", 1);
        cosmeticInventory.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, new ItemStack(SCARF));

        CuriosLayer layer = new CuriosLayer();
        for (LivingEntity entity : List.of(visible, hidden, cosmetic)) {
            layer.render(new PoseStack(), null, 0, entity, 0, 0, 0, 0, 0, 0);
        }
        // hidden is skipped but cosmetic is drawn, so a cosmetic stack alone still counts as
        // something to render.
        assertEquals(Set.of(visible, cosmetic), layer.drawn().keySet());

        CpfConfig.OPTIMIZE_RENDER.set(false);
        try {
            // The option is turned off inside try and restored in finally, because the toggles are
            // static and the other tests expect them on.
            layer.render(new PoseStack(), null, 0, hidden, 0, 0, 0, 0, 0, 0);
        } finally {
            CpfConfig.OPTIMIZE_RENDER.set(true);
        }
        // With the option off, the layer ran for hidden and drew nothing: an empty list, unlike
        // the missing key left when a call is skipped.
        assertEquals(List.of(), layer.drawn().get(hidden));
    }

    @Test
    void withAToggleOffTheOriginalAnswersWithoutARestart() {
        Player player = new Player();
        ICuriosItemHandler inventory = equip(player);
        // Primes the snapshot before ring 1 is set directly to relic_ring.
        inventory.findCurios(ANY);
        setDirectly(inventory, 1, RELIC_RING);
        try {
            // Each toggle turned off makes its lookup scan again, seeing relic_ring at ring 1:
            // [relic_ring@ring1], the relic_ring stack, and then [relic_ring, relic_amulet].
            CpfConfig.REPLACE_CURIOS_QUERY_CACHE.set(false);
            assertEquals(List.of("relic_ring@ring1"), slots(inventory.findFirstCurio(stack -> stack.getItem() == RELIC_RING, true, "key")));
            CpfConfig.OPTIMIZE_RELICS.set(false);
            assertSame(RELIC_RING, EntityUtils.findEquippedCurio(player, RELIC_RING).getItem());
            CpfConfig.OPTIMIZE_MORE_RELICS.set(false);
            assertEquals("[relic_ring, relic_amulet]", MoreRelicsUtil.actuallyGetEquippedRelics(player).toString());
        } finally {
            CpfConfig.REPLACE_CURIOS_QUERY_CACHE.set(true);
            CpfConfig.OPTIMIZE_RELICS.set(true);
            CpfConfig.OPTIMIZE_MORE_RELICS.set(true);
        }
        // Back on, all three answer from the snapshot taken before the change: [], an empty stack
        // and [relic_amulet].
        assertEquals(List.of(), slots(inventory.findFirstCurio(stack -> stack.getItem() == RELIC_RING, true, "key")));
        assertTrue(EntityUtils.findEquippedCurio(player, RELIC_RING).isEmpty());
        assertEquals("[relic_amulet]", MoreRelicsUtil.actuallyGetEquippedRelics(player).toString());
    }

    @Test
    void queriesSeeActiveSlotsUnlessAskedForAllAndNeverCosmeticOnes() {
        ICuriosItemHandler inventory = equip(new Player());
        // The silver ring sits only in the inactive ring 1, so these four lookups find nothing;
        // the last of them passes false for all slots.
        assertEquals(List.of(), slots(inventory.findFirstCurio(SILVER)));
        assertEquals(List.of(), slots(inventory.findCurios(SILVER)));
        assertEquals(List.of(), slots(inventory.findFirstCurio(stack -> stack.getItem() == SILVER)));
        assertEquals(List.of(), slots(inventory.findCurios(stack -> stack.getItem() == SILVER, false, "key")));
        // Passing true for all slots reaches ring 1.
        assertEquals(List.of("silver_ring@ring1"), slots(inventory.findFirstCurio(stack -> stack.getItem() == SILVER, true, "key")));
        // Cosmetic slots stay out even when asked for all slots.
        assertEquals(List.of(), slots(inventory.findCurios(stack -> stack.getItem() == SCARF, true, "key")));
        // A null item gives an empty answer rather than an exception.
        assertEquals(Optional.empty(), inventory.findFirstCurio((Item) null));
        assertEquals(List.of(), inventory.findCurios((Item) null));
    }

    /**
     * Runs both lookups many times on two threads at once and counts the wrong answers.
     */
    private static int wrongAnswersWhenRacing(BooleanSupplier first, BooleanSupplier second) throws InterruptedException {
        // Both threads add to the count, so the counter is atomic, and join makes the other
        // thread's additions visible before the count is read.
        AtomicInteger wrong = new AtomicInteger();
        Thread other = new Thread(() -> {
            // A million calls on each thread give the two lookups many chances to interleave.
            for (int i = 0; i < 1_000_000; i++) {
                if (!second.getAsBoolean()) {
                    wrong.incrementAndGet();
                }
            }
        });
        other.start();
        for (int i = 0; i < 1_000_000; i++) {
            if (!first.getAsBoolean()) {
                wrong.incrementAndGet();
            }
        }
        other.join();
        return wrong.get();
    }

    @Test
    void lookupsOnTwoThreadsGetTheirOwnEntitysAndTypesAnswer() throws InterruptedException {
        Player equipped = new Player();
        equip(equipped);
        Player bare = new Player();
        // The bare player has no slots, so any gold ring it reports must have come from the other
        // entity.
        assertEquals(0, wrongAnswersWhenRacing(
                () -> EntityUtils.findEquippedCurio(equipped, GOLD).getItem() == GOLD,
                () -> EntityUtils.findEquippedCurio(bare, GOLD).isEmpty()), "entities");
        // One entity, two types at once: 1 relic (the amulet) against 3 items (gold, the inactive
        // silver and the amulet, without the cosmetic scarf), so a mixed-up type shows as a wrong
        // size.
        assertEquals(0, wrongAnswersWhenRacing(
                () -> ClientCuriosEquipmentCache.filteredAllByItemType(equipped, IRelicItem.class).size() == 1,
                () -> ClientCuriosEquipmentCache.filteredAllByItemType(equipped, Item.class).size() == 3), "types");
    }

    @Test
    void nonPlayersGetNoRelics() {
        // A LivingEntity that is not a player. The EntityUtils scan would find its gold ring, so
        // the empty answers expected here come from the mod's rule for non-players.
        LivingEntity zombie = new LivingEntity() {
        };
        equip(zombie);
        assertTrue(EntityUtils.findEquippedCurio(zombie, GOLD).isEmpty());
        assertEquals(List.of(), MoreRelicsUtil.actuallyGetEquippedRelics(zombie));
    }

    @Test
    void aFailureInsideTheSnapshotIsLoggedOnceAndTheOriginalAnswers() {
        // The name must match the mod's logger, or the recorder sees none of its records.
        Logger logger = Logger.getLogger("Curios Performance Fix");
        List<LogRecord> records = new ArrayList<>();
        Handler recorder = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(recorder);
        // Keeps the expected error off the console; this and the handler are both undone in
        // finally.
        logger.setUseParentHandlers(false);
        try {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(new Player()).orElseThrow();
            // Installs a ring handler whose cosmetic stacks throw before the slot grows, so
            // building the snapshot fails on it.
            inventory.getCurios().put("ring", new CurioStacksHandler(inventory) {
                @Override
                public IDynamicStackHandler getCosmeticStacks() {
                    throw new IllegalStateException("unreadable cosmetic stacks");
                }
            });
            inventory.growSlotType("ring", 1);
            inventory.setEquippedCurio("ring", 0, new ItemStack(GOLD));

            // Both queries still return the correct slots, from the original methods.
            assertEquals(List.of("gold_ring@ring0"), slots(inventory.findFirstCurio(GOLD)));
            assertEquals(List.of("gold_ring@ring0"), slots(inventory.findCurios(ANY)));
            // Two queries hit the failure but only one record is kept, so the failure is logged
            // once.
            assertEquals(1, records.size());
        } finally {
            logger.removeHandler(recorder);
            logger.setUseParentHandlers(true);
        }
    }
}
