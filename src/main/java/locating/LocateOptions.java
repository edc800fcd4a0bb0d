package locating;

import app.constants2.ResultInfo;

/**
 * Handed in by the caller of a discern request; receives the result that comes after the
 * interval when a strategy asked for one (code 9).
 */
public interface LocateOptions {
    void onResult(ResultInfo result);
}
