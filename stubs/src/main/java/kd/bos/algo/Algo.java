/* Stand-in for the host platform (not the platform itself): the entry of the in-memory data set engine. */
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
