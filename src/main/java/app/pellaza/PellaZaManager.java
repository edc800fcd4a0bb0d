package app.pellaza;

import java.util.ArrayList;

import app.tunnel.TunnelSettings;

import handler.MessageHandler;
import handler.MessageCallback;
import handler.LooperHandle;
import handler.ThreadHolder;
import handler.ThreadCallback;

import org.json.JSONObject;

import app.log.Logger;

import app.device.AppContext;

import system.SystemStateCallback;

import tunneldata.ParsedTunnelData;

/**
 * 隧道管理类
 */
public class PellaZaManager {

    /**
     * Guards handler creation and pendingMessages. sendMessage's locked branch and onLooperReady both
     * take it, so a message is never queued after the flush has already run.
     */
    public final Object lock = new byte[0];
    public MessageHandler handler;
    public LooperHandle session;
    public TunnelInfo tunnelInfo;
    public TunnelWorker tunnelWorker;

    public ArrayList<PendingMessage> pendingMessages = new ArrayList<>();
    public ThreadHolder workThread;
    public boolean stopped = false;

    /**
     * With null settings no work thread is started and handler stays null. Every later send is
     * queued in pendingMessages and never delivered.
     */
    public PellaZaManager(TunnelSettings settings) {
        if (settings == null) {
            return;
        }

        // handler, session and tunnelWorker stay null until onLooperReady runs. Messages sent before
        // then are held in pendingMessages.
        workThread = AppContext.workerFactory.createThread("PellaZaWorkThread",
                0, new ThreadCallback() {
                    @Override
                    public void onLooperReady(LooperHandle readySession) {
                        synchronized (lock) {
                            tunnelInfo = new TunnelInfo();
                            session = readySession;
                            MessageHandler readyHandler = AppContext.workerFactory
                                    .createHandler(session, new MessageDispatcher());
                            tunnelWorker = new TunnelWorker(0);
                            tunnelWorker.init(tunnelInfo, settings, session);

                            // Queued messages are replayed in the order they were sent, then
                            // dropped from the list. handler is set only then, so a send from
                            // another thread meanwhile waits for the lock and comes after them.
                            for (PendingMessage m : pendingMessages) {
                                readyHandler.sendFullMessage(m.what, m.arg1, m.arg2, m.obj);
                            }
                            pendingMessages.clear();
                            handler = readyHandler;
                            registerListener();
                        }
                    }
                });

        workThread.start();
    }

    public final void registerListener() {
        AppContext.systemServices
                .getCacheStore()
                .startListening(heartbeatListener, session);
    }

    /**
     * stopped is set first so later send* calls are dropped. Message 14 still goes out and, on the
     * work thread, unregisters the heartbeat and pauses the worker.
     */
    public void close(){
        stopped = true;
        sendMessage(14, 0, 0, null);
    }

    public void sendStatus(int status){
        if(stopped) return;
        sendMessage(10, 1, status,null);
    }

    /**
     * Unlocked fast path once the handler exists. The locked recheck covers the case where onLooperReady
     * sets handler between the first check and queueing.
     */
    public final void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.sendFullMessage(what, arg1, arg2, obj);
        } else {//如果消息不能及时发送，缓存等待
            synchronized (lock) {
                if (handler != null) {
                    handler.sendFullMessage(what, arg1, arg2, obj);
                } else {
                    PendingMessage message = new PendingMessage(what, arg1, arg2, obj);
                    pendingMessages.add(message);
                }
            }
        }
    }

    public void sendString(int type,String data){
        if(stopped) return;
        sendMessage(10, 4, type, data);
    }

    public void sendBytes(int type, byte[] data){
        if(stopped) return;
        sendMessage(10, 2, type, data);
    }

    public void sendLocation(ParsedTunnelData tData){
        if(stopped) return;
        if(tData == null) return;
        sendMessage(12, -1, -1, tData);
    }

    /**
     * Returns -1 until onLooperReady has created tunnelInfo.
     */
    public long getTunnelTime(int dataTag) {
        if (tunnelInfo != null) {
            return tunnelInfo.getTime(dataTag);
        }
        return -1;
    }

    /**
     * Clears stopped before sending 15, which re-registers the heartbeat and resumes the worker on
     * the work thread.
     */
    public void open(){
        stopped = false;
        sendMessage(15, 0, 0, null);
    }

    public void sendPayload(int type,byte[] data){
        if(stopped) return;
        sendMessage(10, 5, type, data);
    }

    /**
     * Only events whose id is 4 become a heartbeat (message 11). All other ids are ignored.
     */
    public SystemStateCallback heartbeatListener = new SystemStateCallback() {
        @Override
        public long getFlags() {
            return 4L;
        }

        @Override
        public void onEvent(long id, JSONObject data) {
            if (id != getFlags()) {
                return;
            }
            handler.sendEmpty(11);
        }
    };

    public static class PendingMessage {
        public int what;
        public int arg1;
        public int arg2;
        public Object obj;

        public PendingMessage(int what, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
        }
    }

    /**
     * Runs on the work thread. Codes: 10 data (arg1 1 status, 2 bytes, 4 string, 5 payload), 11
     * heartbeat, 12 location, 13 destroy, 14 close, 15 open. Unknown codes are ignored. This
     * stopped flag is separate from the manager's and is set only by 13.
     */
    public class MessageDispatcher implements MessageCallback {

        public boolean stopped = false;

        @Override
        public void onMessage(int what, int arg1, int arg2, Object obj) {
            if(stopped) return;

            if (what == 10) {
                tunnelWorker.handle(what, arg1, arg2, obj);
                return;
            }
            if (what == 11) {
                tunnelWorker.heartbeat();
                return;
            }
            if (what == 12) {
                ParsedTunnelData tData = (ParsedTunnelData) obj;
                tunnelWorker.handleLocation(tData);
                return;
            }

            //销毁：清空消息并退出工作线程
            if (what == 13) {
                // Once set, every later message, including 14 and 15, is ignored.
                stopped = true;

                handler.removeCallbacksAndMessages(null);
                tunnelWorker.stop();

                AppContext.systemServices.getCacheStore().stopListening(heartbeatListener);

                // Quitting the looper through a post lets this dispatch return first. Messages
                // already removed above are not run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.getLooper().quit();
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                return;
            }

            if (what == 14) {
                AppContext.systemServices.getCacheStore().stopListening(heartbeatListener);
                tunnelWorker.pause();
                return;
            }

            if (what == 15) {
                AppContext.systemServices.getCacheStore().startListening(heartbeatListener, session);
                tunnelWorker.resume();
                return;
            }
        }
    }
}
