package com.sollezo.core.rx

import io.reactivex.Scheduler

/**
 * Provide schedulers of work.
 */
interface SchedulerProvider {
    /**
     * Scheduler for I/O work.
     *
     * @return [Scheduler]
     */
    fun io(): Scheduler

    /**
     * Scheduler for updating UI on the main thread.
     *
     * @return [Scheduler]
     */
    fun ui(): Scheduler

    /**
     * Scheduler for computation.
     *
     * @return [Scheduler]
     */
    fun computation(): Scheduler
}
