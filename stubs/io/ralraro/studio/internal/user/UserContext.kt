/*
 * Stand-in for the sign-in service, which is not rebuilt: nobody is signed in, so the current user
 * is the local placeholder.
 */
package io.ralraro.studio.internal.user

object UserContext {
    fun currentUserId(): String = "local-user"
}
