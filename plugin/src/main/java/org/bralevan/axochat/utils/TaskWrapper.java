/*
 * Scheduler-neutral handle for cancelling or checking a scheduled task.
 */
package org.bralevan.axochat.utils;

public interface TaskWrapper {

    void cancel();

    boolean isCancelled();
}
