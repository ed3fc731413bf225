/*
 * Stores and restores a set of network ids; save reports success.
 */
package com.cynedex.carplay

internal interface StaIsolationJournal {
    fun load(): Set<Int>
    fun save(netIds: Set<Int>): Boolean
}
