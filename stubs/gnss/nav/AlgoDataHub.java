// Stand-in for the native navigation-data hub that feeds the RTK solver: it counts the epochs
// it was updated for, and that count is its navigation data.
package gnss.nav;

public class AlgoDataHub {
    private Integer epochs;

    public void init() {
        epochs = 0;
    }

    public void update() {
        if (epochs != null) {
            epochs++;
        }
    }

    public Object getNavData() {
        return epochs;
    }

    public void release() {
        epochs = null;
    }
}
