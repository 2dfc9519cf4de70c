/* Stand-in for the host platform (not the platform itself): the entities' metadata, read off the ORM store. */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
