/*
 * Stand-in for the old kotlinx.coroutines.experimental API that the app was written against. That
 * library rests on kotlin.coroutines.experimental, which today's Kotlin no longer ships, so each
 * member the app calls hands on to the current kotlinx.coroutines.
 */
package kotlinx.coroutines.experimental

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias CoroutineScope = kotlinx.coroutines.CoroutineScope

typealias Job = kotlinx.coroutines.Job

/** The shared background pool. */
val CommonPool: CoroutineDispatcher = Dispatchers.Default

fun Job(parent: Job? = null): Job = kotlinx.coroutines.Job(parent)

/** Starts a coroutine that is nobody's child, on the background pool unless told otherwise. */
fun launch(context: CoroutineContext = CommonPool, block: suspend CoroutineScope.() -> Unit): Job =
        GlobalScope.launch(context, block = block)

/** Runs the block in the given context and returns its value to the caller's context. */
suspend fun <T> run(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = withContext(context, block)

fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.runBlocking(context, block)
