package gnss.solver;

/**
 * The input of the fence-gated RTK algorithm: the fence's area and algorithm parameters.
 */
public class FenceInfo extends SolverInput {
    public String area;
    public String params;

    public void setArea(String area) {
        this.area = area;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
