/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): one
 * in-memory tree for the process. Reads see what transactions stored, and whole numbers read back
 * as Long, as the real client gives them.
 */
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference("")

    companion object {
        private val instance = FirebaseDatabase()
        internal val tree = HashMap<String, Any?>()

        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {
    fun child(pathString: String) = DatabaseReference("$path/$pathString")

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        listener.onDataChange(DataSnapshot(synchronized(FirebaseDatabase.tree) { FirebaseDatabase.tree[path] }))
    }

    fun runTransaction(handler: Transaction.Handler) {
        val stored = synchronized(FirebaseDatabase.tree) {
            val data = MutableData(FirebaseDatabase.tree[path])
            handler.doTransaction(data)
            FirebaseDatabase.tree[path] = data.value
            data.value
        }
        handler.onComplete(null, true, DataSnapshot(stored))
    }
}

class DataSnapshot internal constructor(val value: Any?)

class MutableData internal constructor(value: Any?) {
    var value: Any? = value
        set(newValue) { field = if (newValue is Int) newValue.toLong() else newValue }
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

object Transaction {
    class Result internal constructor(val data: MutableData)

    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    fun success(resultData: MutableData) = Result(resultData)
}
