/*
 * A no-argument hook by which one finished step lets the next one start.
 */
package app.common;

/**
 * Told when a step that others wait on is done: PermissionRequestCallback tells the startup flow
 * once the notifications permission is answered.
 */
public interface CompletionCallback {
    void onComplete();
}
