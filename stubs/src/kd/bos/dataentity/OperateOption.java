// Stand-in for the kd.bos platform class, which can't be had here: options for a business operation, none used here.
package kd.bos.dataentity;

/**
 * Options passed along with an operation.
 */
public class OperateOption {
    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
