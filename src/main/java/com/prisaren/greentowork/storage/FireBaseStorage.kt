/*
 * Implements the weather-API key usage store on the Firebase Realtime Database, where each key's
 * counters, limits and last-use time live under keys/<key>/<field>. Reads turn a one-shot value
 * listener into a suspend call with suspendCoroutine, resuming with the supplied default (or 0)
 * when the read is cancelled or the node is not a Long. Writes go through runTransaction so that
 * concurrent clients do not lose updates. Their completion callback is empty, so the suspend
 * functions return before the write is applied.
 */
package com.prisaren.greentowork.storage

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FireBaseStorage : WeatherApiKeysRealTimeStorage {

    private var rootReference: DatabaseReference
    /**
     * These are the child names under each key's node, and paths are built as keys/<key>/<name>.
     */
    private val keysKey = "keys"
    private val minuteUsageKey = "minuteUsage"
    private val dailyUsageKey = "dailyUsage"
    private val dailyLimitKey = "dailyLimit"
    private val minuteLimitKey = "minuteLimit"
    private val lastTimeUsedKey = "lastTimeUsed"

    init {
        val database = FirebaseDatabase.getInstance()
        // The root of the default database instance, where every path starts.
        this.rootReference = database.reference
    }

    suspend override fun getLastUsedTime(key: String): Long = suspendCoroutine{ continuation ->
        rootReference.child(keysKey).child(key).child(lastTimeUsedKey).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // A cancelled read (for example, permission denied) resumes with 0 instead of
                // throwing, so callers never see the error.
                continuation.resume(0)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // The database returns integral numbers as Long, and an absent node yields null,
                // so anything else falls through to 0.
                if (snapshot.value is Long) {
                    continuation.resume(snapshot.value as Long)
                }
                else {
                    continuation.resume(0)
                }
            }

        })
    }

    suspend override fun setLastToNow(key: String) {
        rootReference.child(keysKey).child(key).child(lastTimeUsedKey).runTransaction(object : Transaction.Handler {
            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {

            }

            override fun doTransaction(currentData: MutableData): Transaction.Result {
                // Stores the device clock in milliseconds since the epoch, replacing whatever
                // value was there.
                currentData.value = Date().time
                return Transaction.success(currentData)
            }

        })
    }

    suspend override fun getDailyUsage(key: String, defaultValue: Long): Long {
        return getFirebaseLongValue(key, dailyUsageKey, defaultValue)
    }

    suspend override fun getMinuteUsage(key: String, defaultValue: Long): Long {
        return getFirebaseLongValue(key, minuteUsageKey, defaultValue)
    }

    suspend override fun getDailyLimit(key: String, defaultValue: Long): Long {
        return getFirebaseLongValue(key, dailyLimitKey, defaultValue)
    }

    suspend override fun getMinuteLimit(key: String, defaultValue: Long): Long {
        return getFirebaseLongValue(key, minuteLimitKey, defaultValue)
    }

    /**
     * This is the shared read for the four counters and limits; for example, a missing minuteLimit
     * node resumes with the caller's defaultValue.
     */
    suspend private fun getFirebaseLongValue(key: String, subKey: String, defaultValue: Long): Long = suspendCoroutine{ continuation ->
        rootReference.child(keysKey).child(key).child(subKey).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                continuation.resume(defaultValue)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value is Long) {
                    continuation.resume(snapshot.value as Long)
                }
                else {
                    continuation.resume(defaultValue)
                }
            }

        })
    }

    suspend override fun incrementDailyUsage(key: String) {
        incrementField(key, dailyUsageKey)
    }

    suspend override fun incrementMinuteUsage(key: String) {
        incrementField(key, minuteUsageKey)
    }

    private fun incrementField(key: String, subKey: String) {
        rootReference.child(keysKey).child(key).child(subKey).runTransaction(object : Transaction.Handler {
            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {

            }

            override fun doTransaction(currentData: MutableData): Transaction.Result {
                // An absent node starts the count at 1; otherwise the stored Long goes up by one,
                // and Firebase reruns this block if another client changed the value first.
                if (currentData.value != null) {
                    currentData.value = (currentData.value as Long) + 1
                    return Transaction.success(currentData)
                }
                else {
                    currentData.value = 1
                    return Transaction.success(currentData)
                }
            }

        })
    }
}
