// Stand-in for the server side of Firebase Authentication: the email/password accounts, in memory,
// managed by the backend stand-in and tests.
package com.google.firebase.auth

import kotlin.random.Random

object AuthAccounts {
    data class Account(val uid: String, val email: String, val disabled: Boolean = false)

    private val accounts = mutableMapOf<String, Account>()
    private val passwords = mutableMapOf<String, String>()

    /** Adds an account and returns its uid; the email is kept in lower case. */
    @Synchronized
    fun create(email: String, password: String, uid: String = newUid()): String {
        if (byEmail(email) != null) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        if (uid in accounts) throw FirebaseAuthException("ERROR_UID_ALREADY_EXISTS", "The user with the provided uid already exists.")
        accounts[uid] = Account(uid, email.lowercase())
        passwords[uid] = password
        return uid
    }

    @Synchronized
    fun byEmail(email: String): Account? = accounts.values.find { it.email.equals(email, ignoreCase = true) }

    @Synchronized
    fun byUid(uid: String): Account? = accounts[uid]

    @Synchronized
    fun passwordMatches(uid: String, password: String) = uid in accounts && passwords[uid] == password

    @Synchronized
    fun setPassword(uid: String, password: String) {
        account(uid)
        passwords[uid] = password
    }

    /** A disabled account can no longer sign in; its session ends at the next ID token request. */
    @Synchronized
    fun setDisabled(uid: String, disabled: Boolean) {
        accounts[uid] = account(uid).copy(disabled = disabled)
    }

    /** Forgets every account and signs out (for tests). */
    fun clear() {
        synchronized(this) {
            accounts.clear()
            passwords.clear()
        }
        FirebaseAuth.getInstance().signOut()
    }

    private fun account(uid: String) =
        accounts[uid] ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for this uid.")

    private fun newUid() = buildString {
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        repeat(28) { append(chars.random(Random)) }
    }
}
