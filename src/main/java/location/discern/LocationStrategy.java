/*
 * Base class for detection strategies. Subclasses supply onStart, onStop and locate. start and
 * stop wrap the hooks so each hook runs only when the running flag changes, and exceptions are
 * logged rather than thrown. fillResult stamps a ResultInfo with typeCode as its code and
 * sourceCode as its discernType, and LocationDiscern.locate treats any non-zero code as a hit.
 */
package location.discern;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import handler.LooperHandle;

import app.log.Logger;

import common.LocationProvider;

public abstract class LocationStrategy implements LocationProvider {

    // 标记策略类型
    public int typeCode;
    // 来源
    public int sourceCode;

    public LooperHandle env;
    public boolean running;

    /**
     * Stops the strategy and logs it; as a Runnable it can be posted to run stop after a delay.
     */
    public Runnable durationStopTask = new Runnable() {
        @Override
        public void run() {
            stop();
            Logger.info("VALocationDiscern", "duration stop");
        }
    };

    public LocationStrategy(LooperHandle env, int typeCode, int sourceCode){
        this.env = env;
        this.typeCode = typeCode;
        this.sourceCode = sourceCode;
    }

    @Override
    public void onPrepare() {

    }

    public void fillResult(ResultInfo result, int confidence, String msg) {
        result.code = typeCode;
        result.discernType = sourceCode;
        result.confidence = confidence;
        result.msg = msg;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void release() {

    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract ResultInfo locate(Location location);

    @Override
    public void start() {
        try{
            // If onStart throws, running stays false, so a later start calls onStart again.
            if(!running){
                onStart();
            }
            running = true;
        } catch (Exception e){
            Logger.exception(e);
        }
    }

    @Override
    public void stop() {
        try{
            // If onStop throws, running stays true, so a later stop retries onStop.
            if(running){
                onStop();
            }
            running = false;
        } catch (Exception e){
            Logger.exception(e);
        }
    }

}
