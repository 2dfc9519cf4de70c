/* Stand-in for the host platform (not the platform itself): the data model of a form, its field values. */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);
}
