/*
 * Throttles runtime status text before handing it to a publisher. Each Session feeds log lines
 * through its own RuntimeNotificationState. A changed text is held in a single PendingUpdate
 * posted 250 ms ahead, and newer texts overwrite it until it runs. beginRuntime and reset replace
 * or drop the current session, and lines from a replaced session are ignored. The shared fields
 * are guarded by the outer instance monitor, and the publisher is always called outside it.
 */
package com.bralarel.android.core;

import java.util.Objects;
import java.util.function.Consumer;

public final class RuntimeNotificationUpdates {
    public interface Scheduler {
        boolean postDelayed(Runnable runnable, long delayMilliseconds);

        void removeCallbacks(Runnable runnable);
    }

    private static final long UPDATE_INTERVAL_MILLIS = 250L;

    private final Scheduler scheduler;
    private final Consumer<String> publisher;

    private Session currentSession;
    private PendingUpdate pendingUpdate;
    private String displayedText;

    public RuntimeNotificationUpdates(Scheduler scheduler, Consumer<String> publisher) {
        this.scheduler = Objects.requireNonNull(scheduler);
        this.publisher = Objects.requireNonNull(publisher);
    }

    public synchronized Session beginRuntime() {
        cancelPendingUpdate();
        currentSession = new Session();
        return currentSession;
    }

    public synchronized void reset(String text) {
        cancelPendingUpdate();
        currentSession = null;
        // The text is recorded as shown without publishing it, so a later identical text is
        // suppressed as a duplicate.
        displayedText = text;
    }

    public void showImmediately(String text) {
        Objects.requireNonNull(text);
        synchronized (this) {
            cancelPendingUpdate();
            // Any pending throttled text is dropped even when this text is already displayed, so
            // an older queued status cannot overwrite it.
            if (text.equals(displayedText)) return;
            displayedText = text;
        }
        publisher.accept(text);
    }

    private void cancelPendingUpdate() {
        PendingUpdate update = pendingUpdate;
        if (update != null) {
            // Callers hold the monitor, so clearing the field and removing the callback cannot
            // race with run, which checks the same field under the lock.
            scheduler.removeCallbacks(update);
            pendingUpdate = null;
        }
    }

    public final class Session {
        private final RuntimeNotificationState state = new RuntimeNotificationState();

        private Session() {}

        public void onLog(String line) {
            synchronized (RuntimeNotificationUpdates.this) {
                // Lines from a session replaced by beginRuntime or cleared by reset are dropped,
                // along with the parser state they carry.
                if (currentSession != this) return;
                String text = state.apply(line);
                if (text == null) return;
                // An update is already scheduled; replace its text so only the latest status is shown.
                if (pendingUpdate != null) {
                    // The new text may equal what is displayed; run repeats the duplicate check
                    // when it fires.
                    pendingUpdate.text = text;
                    return;
                }
                if (text.equals(displayedText)) return;
                PendingUpdate update = new PendingUpdate(this, text);
                pendingUpdate = update;
                // If the scheduler refuses the post, the field is cleared so a later line can try
                // to schedule again.
                if (!scheduler.postDelayed(update, UPDATE_INTERVAL_MILLIS)) pendingUpdate = null;
            }
        }
    }

    private final class PendingUpdate implements Runnable {
        private final Session session;
        private String text;

        private PendingUpdate(Session session, String text) {
            this.session = session;
            this.text = text;
        }

        @Override
        public void run() {
            String text;
            synchronized (RuntimeNotificationUpdates.this) {
                // A callback that was cancelled or replaced, or that belongs to an old session,
                // does nothing even if it still fires.
                if (pendingUpdate != this || currentSession != session) return;
                pendingUpdate = null;
                text = this.text;
                if (text.equals(displayedText)) return;
                displayedText = text;
            }
            publisher.accept(text);
        }
    }
}
