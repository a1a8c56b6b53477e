/*
 * Stand-in for the business platform (not the platform): the field mappings of a conversion rule.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {

    private final List<FieldMapItem> fieldMaps = new ArrayList<>();

    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }
}
