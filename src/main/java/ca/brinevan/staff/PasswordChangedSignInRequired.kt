/*
 * An IllegalStateException whose fixed message tells the user to sign in again.
 */
package ca.brinevan.staff

internal class PasswordChangedSignInRequired :
    IllegalStateException("Password changed. Sign in again with your new password.")
