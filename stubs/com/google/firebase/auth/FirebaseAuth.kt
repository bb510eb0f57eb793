// Stand-in for Firebase Authentication (com.google.firebase.auth): email/password sign-in against the
// in-memory accounts of AuthAccounts, one signed-in user per process.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class AuthResult

class GetTokenResult

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** A fresh token while the account exists and is enabled; otherwise fails and ends this session. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val account = AuthAccounts.byUid(uid)
        if (account != null && !account.disabled) return Tasks.forResult(GetTokenResult())
        FirebaseAuth.getInstance().signOut(uid)
        return Tasks.forException(
            if (account == null) FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for this account.")
            else FirebaseAuthException("ERROR_USER_DISABLED", "The user account has been disabled.")
        )
    }
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = AuthAccounts.byEmail(email)
        if (account == null || !AuthAccounts.passwordMatches(account.uid, password)) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The email or password is incorrect."))
        }
        if (account.disabled) {
            return Tasks.forException(FirebaseAuthException("ERROR_USER_DISABLED", "The user account has been disabled."))
        }
        val user = FirebaseUser(account.uid, account.email)
        currentUser = user
        changed()
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        changed()
    }

    /** Signs out only if [uid] is the signed-in user. */
    internal fun signOut(uid: String) {
        if (currentUser?.uid == uid) signOut()
    }

    /** The listener is called once now and after every sign-in and sign-out, on the main looper. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        tell(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun changed() = listeners.forEach(::tell)

    private fun tell(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
