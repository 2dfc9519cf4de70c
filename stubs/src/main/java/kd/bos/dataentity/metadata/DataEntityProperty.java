/* Stand-in for the host platform (not the platform itself): a property (field) of an entity or form. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class DataEntityProperty {
    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
