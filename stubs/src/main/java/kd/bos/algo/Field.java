/* Stand-in for the host platform (not the platform itself): a field of a data set's row meta. */
package kd.bos.algo;

import kd.bos.algo.datatype.DateType;

public class Field {
    private final String name;
    private final DateType dataType;

    public Field(String name, DateType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DateType getDataType() {
        return dataType;
    }
}
