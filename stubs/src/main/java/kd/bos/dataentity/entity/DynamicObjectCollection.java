/*
 * Stand-in for the business platform (not the platform): a list of data rows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
