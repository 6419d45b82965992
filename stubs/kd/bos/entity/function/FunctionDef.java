// Stand-in for the platform: a registered formula function; makes an instance for an expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.BOSExpressionContext;

public interface FunctionDef {
    BOSUDFunction getInstance(BOSExpressionContext context);
}
