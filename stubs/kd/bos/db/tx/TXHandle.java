// Stand-in for the platform: scope of a transaction setting; closing it ends the scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
