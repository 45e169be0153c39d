/*
 * Sorts cache entries by entryCost in descending order by comparing o2 against o1.
 */
package hydraulic.diskcache

class EvictionOrderByCostDescending : Comparator<DiskCache.CacheEntryInfo> {
    // eviction order - highest cost first
    override fun compare(
        o1: DiskCache.CacheEntryInfo,
        o2: DiskCache.CacheEntryInfo
    ) = o2.entryCost.compareTo(o1.entryCost)
}
