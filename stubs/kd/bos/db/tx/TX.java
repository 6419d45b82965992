// Stand-in for the platform: transaction scopes; the stand-in database runs each statement on its own (auto-commit).
package kd.bos.db.tx;

public class TX {
    /** A scope that runs outside any transaction, which every statement here already does. */
    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
