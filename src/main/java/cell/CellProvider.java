package cell;

import com.amap.location.support.bean.cell.AmapCell;

import java.util.List;

import handler.LooperHandle;

/**
 * The system cell and telephony provider: pushed cell updates, the cell list on demand and the
 * network type queries.
 */
public interface CellProvider {
    boolean addCellStatusListener(CellStatusCallback callback, LooperHandle config);

    List<AmapCell> getCellList();

    String getNetworkOperator();

    int getActiveNetworkType();

    int getNetworkType();

    int getNetworkGeneration();

    boolean isCdmaNetwork();

    boolean removeCellStatusListener(CellStatusCallback callback);

    boolean requestCellUpdate();
}
