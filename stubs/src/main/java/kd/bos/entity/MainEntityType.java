/* Stand-in for the host platform (not the platform itself): an entity type; it has a property when its stored objects carry it. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.orm.ORM;

public class MainEntityType {
    private final String name;

    MainEntityType(String name) {
        this.name = name;
    }

    public DataEntityProperty getProperty(String property) {
        boolean carried = ORM.list(name, null).stream().anyMatch(o -> o.get(property) != null);
        return carried ? new DataEntityProperty(property) : null;
    }
}
