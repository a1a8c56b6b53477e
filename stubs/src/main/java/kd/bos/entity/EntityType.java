/*
 * Stand-in for the business platform (not the platform): an entity or entry and its fields.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {

    private final Map<String, IDataEntityProperty> fields = new HashMap<>();

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}
