package app.fence;

import app.log.Logger;
import handler.MessageHandler;

/**
 * Records the fence track of each fix. A fence is confirmed from its second record in a row on, so
 * a single stray fix in a fence starts nothing.
 */
public class FenceRecorder {
    private final MessageHandler handler;
    private String lastFenceId;
    private int hits;

    public FenceRecorder(MessageHandler handler) {
        this.handler = handler;
    }

    public void record(String fenceId, final String track) {
        hits = fenceId.equals(lastFenceId) ? hits + 1 : 1;
        lastFenceId = fenceId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("fencerecord", track);
            }
        });
    }

    public boolean isConfirmed() {
        return hits >= 2;
    }
}
