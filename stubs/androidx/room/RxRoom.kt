// Stand-in for Room's RxJava 2 support (androidx.room:room-rxjava2, which the registries don't serve),
// written from this project's callers: the members that Room 2.2.5 generates into this project's DAOs
// (a @Query returning Single calls RxRoom.createSingle and throws EmptyResultSetException when the
// query finds no row). No DAO here returns Flowable or Observable, so those factories are left out.
package androidx.room

import io.reactivex.Single
import java.util.concurrent.Callable

class RxRoom {
    companion object {
        /**
         * Runs the query when subscribed; a callable that throws (e.g. EmptyResultSetException for
         * an empty result) reaches the subscriber's error path.
         */
        @JvmStatic
        fun <T> createSingle(callable: Callable<T>): Single<T> = Single.create { emitter ->
            try {
                emitter.onSuccess(callable.call())
            } catch (e: EmptyResultSetException) {
                emitter.tryOnError(e)
            }
        }
    }
}

/** Thrown by a generated Single query that found no row. */
class EmptyResultSetException(message: String) : RuntimeException(message)
