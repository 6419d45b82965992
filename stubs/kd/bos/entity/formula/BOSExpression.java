// Stand-in for the platform: a parsed formula expression; tells the names of the functions it calls.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {
    private static final Pattern STRING = Pattern.compile("\"(?:[^\"]|\"\")*\"|'[^']*'");
    private static final Pattern CALL = Pattern.compile("(?<![\\p{L}\\p{N}_.])([\\p{L}_][\\p{L}\\p{N}_.]*)\\s*\\(");

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public Set<String> getFuncs() {
        Set<String> funcs = new LinkedHashSet<>();
        if (expr == null) {
            return funcs;
        }
        Matcher m = CALL.matcher(STRING.matcher(expr).replaceAll("\"\""));
        while (m.find()) {
            funcs.add(m.group(1));
        }
        return funcs;
    }
}
