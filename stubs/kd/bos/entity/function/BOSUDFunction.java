// Stand-in for the platform: a user-defined function callable by name from a formula.
package kd.bos.entity.function;

public interface BOSUDFunction {
    String getName();

    Object call(Object... args);
}
