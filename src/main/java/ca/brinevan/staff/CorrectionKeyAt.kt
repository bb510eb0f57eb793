/*
 * Maps an index to the key that the key function gives for items[i].
 */
package ca.brinevan.staff

class CorrectionKeyAt(
    private val key: (@ParameterName("item") CorrectionRequest) -> Any,
    private val items: List<CorrectionRequest>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
