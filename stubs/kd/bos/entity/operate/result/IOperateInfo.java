// Stand-in for the platform: one error of an operation, for one data pk.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
