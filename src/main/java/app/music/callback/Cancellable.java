/*
 * Declares a single query for whether an operation has been cancelled.
 */
package app.music.callback;

public interface Cancellable {
    boolean isCancelled();
}
