/*
 * Stand-in for the business platform (not the platform): a bill's metadata, the bill itself and
 * each of its entries, keyed by their numbers.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType {

    private final Map<String, EntityType> allEntities = new HashMap<>();

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
