/*
 * Has no members; instances differ only by identity.
 */
package za.org.zalvatro.data.models

class BasketItem
