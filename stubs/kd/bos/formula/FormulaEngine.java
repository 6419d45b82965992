// Stand-in for the platform: spreadsheet-style formulas run on Apache Commons JEXL.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.function.BOSUDFunction;

public class FormulaEngine {
    /** Formulas reach no Java member but the call of the given functions. */
    private static final JexlEngine JEXL = new JexlBuilder().arithmetic(new ExcelArithmetic(false))
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.entity.function.*"))
            .strict(true).silent(false).cache(256).create();
    /** Text literal | name (dotted), maybe called | number | comparison. */
    private static final Pattern TOKEN = Pattern.compile(
            "(\"(?:[^\"]|\"\")*\"|'[^']*')|([\\p{L}_][\\p{L}\\p{N}_.]*)(\\s*\\()?|\\d[\\p{L}\\p{N}_.]*|<>|[<>!=]=|=");

    public static String[] extractVariables(String expr) {
        List<String> vars = new ArrayList<>();
        translate(expr, vars, new ArrayList<>(), new HashMap<>());
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(String expr, Map<String, Object> values, BOSUDFunction[] funcs) {
        Map<String, BOSUDFunction> byName = new HashMap<>();
        for (BOSUDFunction f : funcs == null ? new BOSUDFunction[0] : funcs) {
            byName.put(f.getName(), f);
        }
        List<String> vars = new ArrayList<>();
        List<String> called = new ArrayList<>();
        String jexl = translate(expr, vars, called, byName);
        MapContext ctx = new MapContext();
        for (int i = 0; i < vars.size(); i++) {
            ctx.set("v" + i, values == null ? null : values.get(vars.get(i)));
        }
        for (int i = 0; i < called.size(); i++) {
            ctx.set("f" + i, byName.get(called.get(i)));
        }
        return JEXL.createExpression(jexl).evaluate(ctx);
    }

    /** To JEXL: variable i becomes vi, a call of given function i fi.call(..), = and <> become == and !=. */
    private static String translate(String expr, List<String> vars, List<String> called, Map<String, BOSUDFunction> funcs) {
        String s = expr == null ? "" : expr.trim().replaceFirst("^=", "");
        StringBuilder out = new StringBuilder();
        Matcher m = TOKEN.matcher(s);
        int last = 0;
        while (m.find()) {
            out.append(s, last, m.start());
            last = m.end();
            String t = m.group();
            String name = m.group(2);
            if (m.group(1) != null) {
                String text = t.substring(1, t.length() - 1);
                text = t.charAt(0) == '"' ? text.replace("\"\"", "\"") : text;
                out.append('"').append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else if (name != null && m.group(3) != null) {
                out.append(funcs.containsKey(name) ? "f" + index(called, name) + ".call(" : name + "(");
            } else if (name != null) {
                String lower = name.toLowerCase();
                out.append(lower.matches("true|false|null") ? lower : "v" + index(vars, name));
            } else {
                out.append("<>".equals(t) ? "!=" : "=".equals(t) ? "==" : t);
            }
        }
        return out.append(s.substring(last)).toString();
    }

    private static int index(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    /** JEXL arithmetic whose & joins the texts of both sides, as in a spreadsheet. */
    private static class ExcelArithmetic extends JexlArithmetic {
        ExcelArithmetic(boolean strict) {
            super(strict);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext mathContext, int mathScale) {
            return new ExcelArithmetic(strict);
        }

        @Override
        public Object and(Object left, Object right) {
            return text(left) + text(right);
        }

        private static String text(Object o) {
            return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o.toString();
        }
    }
}
