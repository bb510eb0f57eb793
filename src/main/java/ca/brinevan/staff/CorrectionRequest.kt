/*
 * Pairs a CorrectionRequestDoc with its id as one value.
 */
package ca.brinevan.staff

data class CorrectionRequest(val id: String, val doc: CorrectionRequestDoc)
