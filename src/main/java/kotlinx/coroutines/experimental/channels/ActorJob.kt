/*
 * Joins a Job's lifecycle with a SendChannel for elements of type E, and also exposes that channel
 * as a property.
 */
package kotlinx.coroutines.experimental.channels

import kotlinx.coroutines.experimental.Job

/**
 * A handle to an [actor] coroutine.
 */
public interface ActorJob<in E> : Job, SendChannel<E> {
    val channel: SendChannel<E>
}
