/*
 * Stand-in for the business platform (not the platform): the options of an operation; the project
 * passes none.
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
