/*
 * Signals an unrecorded correction, with a message asking the user to recheck before resubmitting.
 */
package ca.brinevan.staff

class CorrectionRejected : IllegalStateException(
    "This correction was not recorded. Check the store and details before submitting again."
)
