/*
 * Holds a cost center id and description, with static helpers that turn a list into spinner labels
 * and map an id back to its list position.
 */
package vellemex.timetracking.Classes;

import java.util.ArrayList;

public class CostCenter {

    public String id;
    public String description;

    public CostCenter(String _id, String _description) {
        id = _id;
        description = _description;

    }

    public CostCenter() {

    }

    @Override
    public String toString() {
        return "CostCenter{" +
                "id='" + id + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * to populate the spinner
     *
     * @param costCenters
     * @return
     */
    public static String[] getCostCenterDescriptionsFromArray(ArrayList<CostCenter> costCenters) {
        String[] sa = new String[costCenters.size()];
        for (int i = 0; i < costCenters.size(); i++) {
            // Labels keep list order, so label index i is list index i, and the position returned
            // by getPositionForCostCenterId selects the matching label.
            sa[i] = costCenters.get(i).description;
        }
        return sa;
    }


    /**
     * searching the index for the cost center
     *
     * @param costCenters
     * @param id
     * @return
     */
    public static int getPositionForCostCenterId(ArrayList<CostCenter> costCenters, String id) {
        for (int i = 0; i < costCenters.size(); i++) {
            // An element whose id is null throws NullPointerException here; a null id argument
            // simply never matches.
            if (costCenters.get(i).id.equals(id)) {
                return i;
            }
        }
        // An id that is not found returns 0, the same result as a match at the first position, so
        // callers cannot tell the two apart.
        return 0;
    }

    /**
     * set the default cost center
     *
     * @return
     */
    public static CostCenter getDefaultCostCenter() {
        // The id "-1" marks the entry that stands for no cost center.
        return new CostCenter("-1", "ohne Kostenstelle");
    }

}
