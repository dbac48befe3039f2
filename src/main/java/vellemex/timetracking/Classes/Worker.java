/*
 * Holds a worker id and display name, and builds a spinner name array in list order, so a selected
 * spinner index maps back to the same Worker in the list.
 */
package vellemex.timetracking.Classes;

import java.util.ArrayList;

public class Worker {

    public String id;
    public String name;

    public Worker(String _id, String _name) {
        id = _id;
        name = _name;

    }

    public Worker() {

    }

    /**
     * to populate the spinner
     * @param workers
     * @return
     */
    public static String[] getWorkerNamesFromArray(ArrayList<Worker> workers) {
        String[] ws = new String[workers.size()];
        for (int i = 0; i < workers.size(); i++) {
            ws[i] = workers.get(i).name;
        }
        return ws;
    }

}
