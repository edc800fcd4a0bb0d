package cell;

import com.amap.location.support.bean.cell.AmapCell;

import java.util.List;

/**
 * Receives cell updates, data connection changes and signal strengths.
 */
public interface CellStatusCallback {
    void onCellsUpdated(List<AmapCell> cells);

    void onDataConnectionChanged();

    void onSignalStrengthChanged(int gsmSignal, int cdmaDbm, int lteDbm);
}
