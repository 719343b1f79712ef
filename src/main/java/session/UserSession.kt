/*
 * Mutable per-user state: id, token, cursor pair and item list, which reset clears to empty
 * values.
 */
package session

class UserSession(var userId: String) {

    var accessToken: String = ""

    var cursor: String = ""

    var items: MutableList<Any> = ArrayList()
        private set

    var nextCursor: String = ""

    fun reset() {
        userId = ""
        accessToken = ""
        cursor = ""
        items = ArrayList()
        nextCursor = ""
    }

}
