// Stand-in for the platform: the data a formula runs on (none is read here).
package kd.bos.entity.formula;

public class BOSExpressionContext {
    public BOSExpressionContext(Object data) {
    }
}
