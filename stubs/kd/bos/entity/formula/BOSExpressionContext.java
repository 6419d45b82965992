// Stand-in for the platform: the data a formula function may read while the formula runs.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    private final Object data;

    public BOSExpressionContext(Object data) {
        this.data = data;
    }
}
