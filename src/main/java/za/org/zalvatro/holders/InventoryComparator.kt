/*
 * Sorts by the natural order of name through compareValues, which places a null name first.
 */
package za.org.zalvatro.holders

import za.org.zalvatro.data.models.InventoryItem

/**
 * Orders inventory items by name.
 */
class InventoryComparator : Comparator<InventoryItem> {
    override fun compare(a: InventoryItem, b: InventoryItem): Int = compareValues(a.name, b.name)
}
