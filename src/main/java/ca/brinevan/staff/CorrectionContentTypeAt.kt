/*
 * Maps an index to the content type that contentType gives for the correction request items[i].
 */
package ca.brinevan.staff

class CorrectionContentTypeAt(
    private val contentType: (@ParameterName("item") CorrectionRequest) -> Any?,
    private val items: List<CorrectionRequest>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
