/*
 * Stand-in for kotlinx.coroutines.experimental.channels.SendChannel, handed on to the current
 * kotlinx.coroutines channel.
 */
package kotlinx.coroutines.experimental.channels

typealias SendChannel<E> = kotlinx.coroutines.channels.SendChannel<E>
