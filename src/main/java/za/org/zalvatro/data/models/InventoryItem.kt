/*
 * One inventory entry, a category and a name, both optional.
 */
package za.org.zalvatro.data.models

class InventoryItem(var category: String? = null, var name: String? = null)
