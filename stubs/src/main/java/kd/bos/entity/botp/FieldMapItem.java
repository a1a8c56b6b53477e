/*
 * Stand-in for the business platform (not the platform): one field mapping of a conversion rule.
 */
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String sourceFieldKey;

    private final String targetFieldKey;

    public FieldMapItem(String sourceFieldKey, String targetFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }
}
