package hydraulic.diskcache

/**
 * Descending on the Double in second; the type parameter only names the first element.
 */
class PairSecondDescending<CacheEntryInfo> : Comparator<Pair<CacheEntryInfo, Double>> {
    override fun compare(
        o1: Pair<CacheEntryInfo, Double>,
        o2: Pair<CacheEntryInfo, Double>
    ): Int {
        return o2.second.compareTo(o1.second)
    }
}
