/*
 * Caches a per-entity snapshot of occupied Curios slots on the client, so repeated lookups by
 * item, predicate or item class read prebuilt lists and maps instead of walking the Curios
 * inventory on every call. An entity maps to a State through a weak map plus a one-entry fast
 * memo, and the State holds the handler, the snapshot, its build time and a dirty mark. get and
 * getFromHandler return the snapshot without locking when it is clean and less than one second
 * old; otherwise they rebuild it through build under the State's lock. invalidate only marks the
 * State dirty, so the next lookup rebuilds. Lookups answer null when no snapshot can be had, and
 * an exception inside get or getFromHandler is logged once and also yields null.
 */
package com.calletor.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import com.calletor.CalleTor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class ClientCuriosEquipmentCache {
    /**
     * Maximum age of a clean snapshot. Older snapshots are rebuilt even without an invalidate, and
     * get also fetches the Curios handler again on that refresh.
     */
    private static final long SAFETY_REFRESH_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Weak keys let an entity's entry go once the entity is unreachable. Values are weak too, so a
     * State that nothing else holds may be collected; the next lookup then creates a fresh dirty
     * State and rebuilds.
     */
    private static final Map<LivingEntity, WeakReference<State>> CACHE = new WeakHashMap<>();
    /**
     * Set by the first failure, so warnOnce logs only one warning.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * One-entry memo of the last entity looked up, letting repeated lookups for the same entity
     * skip the CACHE lock. Both references are written and read as one pair, so an entity is never
     * paired with another entity's state.
     */
    private static volatile Map.Entry<WeakReference<LivingEntity>, WeakReference<State>> fast;

    private ClientCuriosEquipmentCache() {
    }

    /**
     * Returns the entity's snapshot in two steps: a lock-free check of the volatile State fields,
     * then a recheck under the State's lock so that only one thread rebuilds. Returns null for a
     * null entity, or when anything throws.
     */
    public static Snapshot get(LivingEntity entity) {
        if (entity == null) {
            return null;
        }

        try {
            State state = stateFor(entity);
            long now = System.nanoTime();
            Snapshot snapshot = state.snapshot;
            // Example: with a snapshot built at t=0, a call at 0.4 s returns the stored snapshot,
            // while a call at 1.2 s falls through to the locked path.
            if (snapshot != null && !state.dirty && now - state.builtAtNanos < SAFETY_REFRESH_NANOS) {
                return snapshot;
            }

            synchronized (state) {
                // Time and snapshot are read again because another thread may have rebuilt them
                // while this one waited for the lock.
                now = System.nanoTime();
                snapshot = state.snapshot;
                boolean safetyRefresh = snapshot != null && now - state.builtAtNanos >= SAFETY_REFRESH_NANOS;
                if (snapshot == null || state.dirty || safetyRefresh) {
                    ICuriosItemHandler handler = state.handler;
                    // The handler is fetched from Curios when none is stored, and again on each
                    // one-second refresh. A dirty mark alone reuses the stored handler.
                    if (handler == null || safetyRefresh) {
                        // An absent inventory leaves the handler null, and build turns a null
                        // handler into the shared EMPTY snapshot.
                        handler = CuriosApi.getCuriosInventory(entity).orElse(null);
                        state.handler = handler;
                    }
                    // The dirty mark and the old snapshot are cleared before the build, so an
                    // invalidate during it marks the state dirty again, and no lock-free reader is
                    // served the old snapshot meanwhile.
                    state.dirty = false;
                    state.snapshot = null;
                    state.snapshot = build(entity, handler);
                    // The time read before the build is stored, so the snapshot's age counts from
                    // the start of the build.
                    state.builtAtNanos = now;
                }
                return state.snapshot;
            }
        } catch (Throwable throwable) {
            warnOnce(throwable);
            return null;
        }
    }

    /**
     * Works like get, but uses the handler's wearer as the key and builds from the given handler.
     * A handler other than the stored one forces a rebuild and replaces the stored one. Returns
     * null for a null handler or wearer.
     */
    public static Snapshot getFromHandler(ICuriosItemHandler handler) {
        if (handler == null) {
            return null;
        }

        try {
            LivingEntity entity = handler.getWearer();
            if (entity == null) {
                return null;
            }
            State state = stateFor(entity);
            long now = System.nanoTime();
            Snapshot snapshot = state.snapshot;
            if (snapshot != null
                    && state.handler == handler
                    && !state.dirty
                    && now - state.builtAtNanos < SAFETY_REFRESH_NANOS) {
                return snapshot;
            }

            synchronized (state) {
                now = System.nanoTime();
                snapshot = state.snapshot;
                if (snapshot == null
                        || state.handler != handler
                        || state.dirty
                        || now - state.builtAtNanos >= SAFETY_REFRESH_NANOS) {
                    state.handler = handler;
                    state.dirty = false;
                    state.snapshot = null;
                    state.snapshot = build(entity, handler);
                    state.builtAtNanos = now;
                }
                return state.snapshot;
            }
        } catch (Throwable throwable) {
            warnOnce(throwable);
            return null;
        }
    }

    /**
     * Finds or creates the State for an entity. The fast memo answers only when its entity is the
     * same object and its State is still alive. Otherwise the weak map is consulted under its
     * lock, and the memo is pointed at the result.
     */
    private static State stateFor(LivingEntity entity) {
        Map.Entry<WeakReference<LivingEntity>, WeakReference<State>> cached = fast;
        State fastResult = cached == null ? null : cached.getValue().get();
        if (cached != null && cached.getKey().get() == entity && fastResult != null) {
            return fastResult;
        }

        synchronized (CACHE) {
            WeakReference<State> reference = CACHE.get(entity);
            State state = reference == null ? null : reference.get();
            // The entry is missing or its State has been collected. A new State starts dirty, so
            // the next get builds.
            if (state == null) {
                state = newState(entity);
                CACHE.put(entity, new WeakReference<>(state));
            }
            fast = Map.entry(new WeakReference<>(entity), new WeakReference<>(state));
            return state;
        }
    }

    /**
     * Marks the entity's State dirty so the next lookup rebuilds. Unlike get, it never creates a
     * State; when none exists, nothing needs marking because a new State starts dirty.
     */
    public static void invalidate(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        State state = null;
        Map.Entry<WeakReference<LivingEntity>, WeakReference<State>> cached = fast;
        if (cached != null && cached.getKey().get() == entity) {
            state = cached.getValue().get();
        }
        if (state == null) {
            synchronized (CACHE) {
                WeakReference<State> reference = CACHE.get(entity);
                state = reference == null ? null : reference.get();
            }
        }
        if (state != null) {
            state.dirty = true;
        }
    }

    /**
     * Returns the first active slot holding exactly this item, read from the snapshot's map
     * without a scan. Null, as opposed to an empty Optional, means a null item or no snapshot; an
     * empty Optional means no active slot holds the item.
     */
    public static Optional<SlotResult> findFirstSlot(LivingEntity entity, Item item) {
        if (item == null) {
            return null;
        }
        Snapshot snapshot = get(entity);
        if (snapshot == null) {
            return null;
        }
        return Optional.ofNullable(snapshot.firstActiveSlotByItem.get(item));
    }

    public static Optional<SlotResult> findFirstSlotFromHandler(ICuriosItemHandler handler, Item item) {
        if (item == null) {
            return null;
        }
        Snapshot snapshot = getFromHandler(handler);
        if (snapshot == null) {
            return null;
        }
        return Optional.ofNullable(snapshot.firstActiveSlotByItem.get(item));
    }

    /**
     * Returns every active slot holding the item, in build order, as an unmodifiable list. The
     * list is empty when no slot holds the item, and the result is null for a null item or a
     * missing snapshot.
     */
    public static List<SlotResult> findSlots(LivingEntity entity, Item item) {
        if (item == null) {
            return null;
        }
        Snapshot snapshot = get(entity);
        if (snapshot == null) {
            return null;
        }
        return snapshot.activeSlotsByItem.getOrDefault(item, List.of());
    }

    public static List<SlotResult> findSlotsFromHandler(ICuriosItemHandler handler, Item item) {
        if (item == null) {
            return null;
        }
        Snapshot snapshot = getFromHandler(handler);
        if (snapshot == null) {
            return null;
        }
        return snapshot.activeSlotsByItem.getOrDefault(item, List.of());
    }

    /**
     * Searches active slots only.
     */
    public static Optional<SlotResult> findFirstSlotPredicate(LivingEntity entity, Predicate<ItemStack> predicate) {
        return findFirstSlotPredicate(entity, predicate, false);
    }

    /**
     * all set to true searches every occupied slot instead of only the active ones. The first slot
     * in build order whose stack passes the predicate is returned.
     */
    public static Optional<SlotResult> findFirstSlotPredicate(LivingEntity entity, Predicate<ItemStack> predicate, boolean all) {
        if (predicate == null) {
            return null;
        }
        Snapshot snapshot = get(entity);
        if (snapshot == null) {
            return null;
        }
        return snapshot.findFirst(predicate, all);
    }

    public static Optional<SlotResult> findFirstSlotPredicateFromHandler(ICuriosItemHandler handler, Predicate<ItemStack> predicate, boolean all) {
        if (predicate == null) {
            return null;
        }
        Snapshot snapshot = getFromHandler(handler);
        if (snapshot == null) {
            return null;
        }
        return snapshot.findFirst(predicate, all);
    }

    public static List<SlotResult> findSlotsPredicate(LivingEntity entity, Predicate<ItemStack> predicate) {
        return findSlotsPredicate(entity, predicate, false);
    }

    /**
     * Returns a new list of matching slots, or an unmodifiable empty list when none match.
     */
    public static List<SlotResult> findSlotsPredicate(LivingEntity entity, Predicate<ItemStack> predicate, boolean all) {
        if (predicate == null) {
            return null;
        }
        Snapshot snapshot = get(entity);
        if (snapshot == null) {
            return null;
        }
        return snapshot.findAll(predicate, all);
    }

    public static List<SlotResult> findSlotsPredicateFromHandler(ICuriosItemHandler handler, Predicate<ItemStack> predicate, boolean all) {
        if (predicate == null) {
            return null;
        }
        Snapshot snapshot = getFromHandler(handler);
        if (snapshot == null) {
            return null;
        }
        return snapshot.findAll(predicate, all);
    }

    /**
     * Returns ItemStack.EMPTY for a non-player or a null item, and null when no snapshot exists.
     * Otherwise it returns the first occupied stack of the item, whether or not its slot is
     * active, or EMPTY when there is none.
     */
    public static ItemStack findAllViewItem(Entity entity, Item item) {
        if (!(entity instanceof Player player) || item == null) {
            return ItemStack.EMPTY;
        }
        Snapshot snapshot = get(player);
        if (snapshot == null) {
            return null;
        }
        ItemStack stack = snapshot.firstAllStackByItem.get(item);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Returns stacks from every occupied slot whose item is an instance of the class, memoized per
     * class on the snapshot.
     */
    public static List<ItemStack> filteredAllByItemType(LivingEntity entity, Class<?> type) {
        if (type == null) {
            return null;
        }
        Snapshot snapshot = get(entity);
        if (snapshot == null) {
            return null;
        }
        return snapshot.filteredByItemType(type);
    }

    /**
     * The return type is Boolean so that null can mean that no snapshot was available.
     */
    public static Boolean shouldRender(LivingEntity entity) {
        Snapshot snapshot = get(entity);
        return snapshot == null ? null : snapshot.renderable;
    }

    /**
     * Walks every slot of every slot type once. It fills two pairs of parallel lists, in which a
     * stack and its SlotResult share an index, plus the per-item maps. A null handler or an absent
     * or empty curios map yields the shared EMPTY snapshot.
     */
    private static Snapshot build(LivingEntity entity, ICuriosItemHandler handler) {
        if (handler == null) {
            return Snapshot.EMPTY;
        }
        List<ItemStack> allStacks = new ArrayList<>(8);
        List<SlotResult> allSlots = new ArrayList<>(8);
        List<ItemStack> activeStacks = new ArrayList<>(8);
        List<SlotResult> activeSlots = new ArrayList<>(8);
        IdentityHashMap<Item, ItemStack> firstAllStackByItem = new IdentityHashMap<>();
        IdentityHashMap<Item, SlotResult> firstActiveSlotByItem = new IdentityHashMap<>();
        IdentityHashMap<Item, List<SlotResult>> activeSlotsByItem = new IdentityHashMap<>();
        boolean renderable = false;

        Map<String, ICurioStacksHandler> curios = handler.getCurios();
        if (curios == null || curios.isEmpty()) {
            return Snapshot.EMPTY;
        }

        // Build order, and so which slot counts as first for an item, follows the iteration order
        // of the handler's curios map.
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            ICurioStacksHandler stacksHandler = entry.getValue();
            if (stacksHandler == null) {
                continue;
            }
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            if (stacks == null) {
                continue;
            }
            IDynamicStackHandler cosmeticStacks = stacksHandler.getCosmeticStacks();
            var renders = stacksHandler.getRenders();
            var actives = stacksHandler.getActiveStates();
            int slots = stacks.getSlots();
            for (int i = 0; i < slots; i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                boolean occupied = stack != null && !stack.isEmpty();
                boolean render = renders != null && i < renders.size() && Boolean.TRUE.equals(renders.get(i));
                // renderable becomes true when any slot holds a non-empty cosmetic stack, or any
                // occupied slot has its render flag set. Cosmetic stacks are checked even when the
                // main slot is empty, and once renderable is true these checks are skipped.
                if (!renderable && cosmeticStacks != null && i < cosmeticStacks.getSlots()) {
                    ItemStack cosmetic = cosmeticStacks.getStackInSlot(i);
                    if (cosmetic != null && !cosmetic.isEmpty()) {
                        renderable = true;
                    }
                }
                if (!renderable && render && occupied) {
                    renderable = true;
                }
                if (!occupied) {
                    continue;
                }

                // The context carries the slot type key, the slot index and the render flag; its
                // cosmetic flag is always false here.
                SlotContext context = new SlotContext(entry.getKey(), entity, i, false, render);
                SlotResult result = new SlotResult(context, stack);
                allStacks.add(stack);
                allSlots.add(result);
                Item item = stack.getItem();
                // putIfAbsent keeps the first stack seen, so a later stack of the same item does
                // not replace it.
                firstAllStackByItem.putIfAbsent(item, stack);

                // A slot counts as active unless its entry in the active-states list exists and is
                // not true. A missing list, or an index past the list's end, counts as active.
                boolean active = actives == null || i >= actives.size() || Boolean.TRUE.equals(actives.get(i));
                if (active) {
                    activeStacks.add(stack);
                    activeSlots.add(result);
                    firstActiveSlotByItem.putIfAbsent(item, result);
                    activeSlotsByItem.computeIfAbsent(item, ignored -> new ArrayList<>(1)).add(result);
                }
            }
        }

        // Each per-item list is copied into an unmodifiable list, so callers of findSlots cannot
        // change the snapshot.
        IdentityHashMap<Item, List<SlotResult>> frozenActive = new IdentityHashMap<>();
        for (Map.Entry<Item, List<SlotResult>> entry : activeSlotsByItem.entrySet()) {
            frozenActive.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return new Snapshot(
                List.copyOf(allStacks),
                List.copyOf(allSlots),
                List.copyOf(activeStacks),
                List.copyOf(activeSlots),
                firstAllStackByItem,
                firstActiveSlotByItem,
                frozenActive,
                renderable
        );
    }

    private static void warnOnce(Throwable throwable) {
        // The compare-and-set lets only the first failure, across all threads, write the log
        // entry.
        if (WARNED.compareAndSet(false, true)) {
            System.getLogger("Curios Performance Fix").log(
                    System.Logger.Level.WARNING,
                    "[CPF " + CalleTor.VERSION + "] Snapshot fast path failed once; affected calls will fall back to Curios.",
                    throwable
            );
        }
    }

    private static State newState(LivingEntity entity) {
        return new State();
    }

    /**
     * Mutable per-entity holder. Its fields are volatile for the lock-free reads in get and
     * getFromHandler, while rebuilds write them under the State's own lock.
     */
    private static final class State {
        volatile ICuriosItemHandler handler;
        volatile Snapshot snapshot;
        volatile long builtAtNanos;
        /**
         * Starts true, so the first lookup builds a snapshot.
         */
        volatile boolean dirty = true;
    }

    /**
     * Holds one entity's occupied curio slots as built at one moment. In allStacks with allSlots,
     * and in activeStacks with activeSlots, the stack at index i belongs to the slot at index i.
     */
    public static final class Snapshot {
        /**
         * Shared result for a missing handler or an empty inventory; its per-class memo is shared
         * with it.
         */
        private static final Snapshot EMPTY = new Snapshot(
                List.of(), List.of(), List.of(), List.of(),
                new IdentityHashMap<>(), new IdentityHashMap<>(), new IdentityHashMap<>(), false);
        private final List<ItemStack> allStacks;
        private final List<SlotResult> allSlots;
        private final List<ItemStack> activeStacks;
        private final List<SlotResult> activeSlots;
        private final IdentityHashMap<Item, ItemStack> firstAllStackByItem;
        private final IdentityHashMap<Item, SlotResult> firstActiveSlotByItem;
        private final IdentityHashMap<Item, List<SlotResult>> activeSlotsByItem;
        private final boolean renderable;
        /**
         * Per-class results of filteredByItemType, guarded by locking on this map itself.
         */
        private final IdentityHashMap<Class<?>, List<ItemStack>> filteredByType = new IdentityHashMap<>();
        private volatile Map.Entry<Class<?>, List<ItemStack>> fastFiltered;

        private Snapshot(
                List<ItemStack> allStacks,
                List<SlotResult> allSlots,
                List<ItemStack> activeStacks,
                List<SlotResult> activeSlots,
                IdentityHashMap<Item, ItemStack> firstAllStackByItem,
                IdentityHashMap<Item, SlotResult> firstActiveSlotByItem,
                IdentityHashMap<Item, List<SlotResult>> activeSlotsByItem,
                boolean renderable) {
            this.allStacks = allStacks;
            this.allSlots = allSlots;
            this.activeStacks = activeStacks;
            this.activeSlots = activeSlots;
            this.firstAllStackByItem = firstAllStackByItem;
            this.firstActiveSlotByItem = firstActiveSlotByItem;
            this.activeSlotsByItem = activeSlotsByItem;
            this.renderable = renderable;
        }

        /**
         * Scans the chosen stack list and returns the slot that sits at the same index as the
         * first match.
         */
        private Optional<SlotResult> findFirst(Predicate<ItemStack> predicate, boolean all) {
            List<ItemStack> stacks = all ? allStacks : activeStacks;
            List<SlotResult> slots = all ? allSlots : activeSlots;
            for (int i = 0, len = stacks.size(); i < len; i++) {
                if (predicate.test(stacks.get(i))) {
                    return Optional.of(slots.get(i));
                }
            }
            return Optional.empty();
        }

        private List<SlotResult> findAll(Predicate<ItemStack> predicate, boolean all) {
            List<ItemStack> stacks = all ? allStacks : activeStacks;
            List<SlotResult> slots = all ? allSlots : activeSlots;
            ArrayList<SlotResult> result = new ArrayList<>();
            for (int i = 0, len = stacks.size(); i < len; i++) {
                if (predicate.test(stacks.get(i))) {
                    result.add(slots.get(i));
                }
            }
            return result.isEmpty() ? List.of() : result;
        }

        /**
         * Matches with isInstance on the item, so a class also covers its subclasses. On a cache
         * miss it scans allStacks under the map's lock and stores an unmodifiable list.
         */
        public List<ItemStack> filteredByItemType(Class<?> type) {
            // Memo of the last type asked for, kept as one pair so a type is never paired with
            // another type's list.
            Map.Entry<Class<?>, List<ItemStack>> cached = fastFiltered;
            if (cached != null && cached.getKey() == type) {
                return cached.getValue();
            }
            synchronized (filteredByType) {
                List<ItemStack> result = filteredByType.get(type);
                if (result == null) {
                    ArrayList<ItemStack> scan = new ArrayList<>();
                    for (ItemStack stack : allStacks) {
                        Item item = stack.getItem();
                        if (item != null && type.isInstance(item)) {
                            scan.add(stack);
                        }
                    }
                    result = scan.isEmpty() ? List.of() : List.copyOf(scan);
                    filteredByType.put(type, result);
                }
                fastFiltered = Map.entry(type, result);
                return result;
            }
        }
    }
}
