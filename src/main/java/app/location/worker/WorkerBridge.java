/*
 * Wraps a MessageDispatcher bound to the given worker Looper so callers can pause and resume it;
 * pauseAll and resumeAll delegate to that single worker.
 */
package app.location.worker;

import android.os.Looper;

import app.dispatch.MessageDispatcher;

public class WorkerBridge {

    public MessageDispatcher worker;

    public WorkerBridge(Looper workerLooper) {
        this.worker = new MessageDispatcher(workerLooper);
    }

    public void pauseAll() {
        pauseWorker();
    }

    public void resumeAll() {
        resumeWorker();
    }

    public final void pauseWorker() {
        this.worker.pause();
    }

    public final void resumeWorker() {
        this.worker.resume();
    }

}
