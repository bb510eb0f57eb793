package ca.brinevan.staff

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that forwards a deletion request with its password and request ID to the
 * repository.
 */
class StaffRepositorySubmitAccountDeletionBlock : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // Any exception is thrown into the coroutine that runs this block; the result is the backend's reference.
        return repository.requestAccountDeletion(password, requestId)
    }

    private val repository: StaffRepository

    private val password: String

    private val requestId: String

    constructor(
        repository: StaffRepository,
        password: String,
        requestId: String,
    ) {
        this.repository = repository
        this.password = password
        this.requestId = requestId
    }
}
