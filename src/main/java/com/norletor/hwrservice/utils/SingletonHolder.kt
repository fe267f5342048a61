/*
 * Creates one instance lazily from the argument given on the first call, using double-checked
 * locking, and returns that instance to all later callers.
 */
package com.norletor.hwrservice.utils

@Suppress("RedundantVisibilityModifier")
public open class SingletonHolder<T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    public fun getInstance(arg: A): T =
        instance ?: synchronized(this) {
            instance ?: creator!!(arg).apply {
                instance = this
                // Releases the creator lambda and anything it captures; later arguments are
                // ignored.
                creator = null
            }
        }

    /**
     * Returns null until the first getInstance(arg) call has run.
     */
    public fun getInstance(): T? =
        instance
}
