package hydraulic.diskcache

/**
 * Descending on the Double in second; [T] is the type of the first element, which is not compared.
 */
class PairSecondDescending<T> : Comparator<Pair<T, Double>> {
    override fun compare(
        o1: Pair<T, Double>,
        o2: Pair<T, Double>
    ): Int {
        return o2.second.compareTo(o1.second)
    }
}
