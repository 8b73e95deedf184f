package c4

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** A channel of the given capacity; kotlinx.coroutines does the work. */
open class c_2(channel: Channel<Any?>) : Channel<Any?> by channel {
    constructor(capacity: Int) : this(Channel(capacity))
}

/** A channel that drops by the given policy instead of suspending when full. */
class n_2(capacity: Int, policy: BufferOverflow) : c_2(Channel(capacity, policy))
