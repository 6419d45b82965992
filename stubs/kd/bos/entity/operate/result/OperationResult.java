// Stand-in for the platform: what an operation did, per data pk.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addError(Object pk, String message) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pk;
            }

            public String getMessage() {
                return message;
            }
        });
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public String getMessage() {
        return errors.isEmpty() ? "" : errors.size() + "/" + (errors.size() + successPkIds.size()) + " failed. ";
    }
}
