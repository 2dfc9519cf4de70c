/* Stand-in for the host platform (not the platform itself): a row by row transform of a data set. */
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
