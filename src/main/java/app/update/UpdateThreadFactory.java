/*
 * Creates daemon threads named agent-bootstrap-update, so these threads alone do not keep the
 * process alive.
 */
package app.update;

import java.util.concurrent.ThreadFactory;

public final class UpdateThreadFactory implements ThreadFactory {

    public UpdateThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "agent-bootstrap-update");
        t.setDaemon(true);
        return t;
    }
}
