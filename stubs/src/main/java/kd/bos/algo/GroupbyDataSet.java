// Stand-in for the host platform's type: a grouping being built; finish() gives its rows.
package kd.bos.algo;

public class GroupbyDataSet {
    private final DataSet result;

    GroupbyDataSet(DataSet result) {
        this.result = result;
    }

    public DataSet finish() {
        return result;
    }
}
