/*
 * Stand-in for the business platform (not the platform): a conversion rule from a source bill to a
 * target bill.
 */
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String id;

    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public ConvertRuleElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
