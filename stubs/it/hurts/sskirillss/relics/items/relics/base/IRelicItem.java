package it.hurts.sskirillss.relics.items.relics.base;

/**
 * Stand-in for Relics' IRelicItem: the type that marks an item as a relic.
 */
public interface IRelicItem {
}
