/*
 * Exposes a ready flag, volatile so every thread reads its latest write.
 */
package app.model;

public final class ModelStatus {
    private volatile boolean ready;

    public final boolean isReady() {
        return this.ready;
    }
}
