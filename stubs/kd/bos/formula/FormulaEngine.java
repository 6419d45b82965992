// Stand-in for the platform: spreadsheet-style formulas run on Apache Commons JEXL.
package kd.bos.formula;

import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.function.BOSUDFunction;

/**
 * Variables are names such as {@code qty} or {@code material.number}; {@code &} joins texts,
 * {@code +} adds numbers or joins texts, {@code =} and {@code <>} compare; a function call
 * {@code NAME(..)} runs the given function of that name.
 */
public class FormulaEngine {
    /** Formulas reach no Java member but the call of the given functions. */
    private static final JexlEngine JEXL = new JexlBuilder().arithmetic(new ExcelArithmetic(false))
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.entity.function.*"))
            .strict(true).silent(false).cache(256).create();

    /** Variable names of the expression (not function names, not literals), in order of first use. */
    public static String[] extractVariables(String expr) {
        Set<String> vars = new LinkedHashSet<>();
        translate(expr, new LinkedHashMap<>(), vars, null);
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(String expr, Map<String, Object> vars, BOSUDFunction[] funcs) {
        Map<String, BOSUDFunction> byName = new LinkedHashMap<>();
        if (funcs != null) {
            for (BOSUDFunction f : funcs) {
                byName.put(f.getName(), f);
            }
        }
        Map<String, String> safeNames = new LinkedHashMap<>();
        String jexl = translate(expr, safeNames, new LinkedHashSet<>(), byName);
        MapContext ctx = new MapContext();
        for (Map.Entry<String, String> e : safeNames.entrySet()) {
            String name = e.getKey();
            if (byName.containsKey(name) && e.getValue().startsWith("f")) {
                ctx.set(e.getValue(), byName.get(name));
            } else {
                ctx.set(e.getValue(), vars == null ? null : vars.get(name));
            }
        }
        return JEXL.createExpression(jexl).evaluate(ctx);
    }

    /**
     * Rewrites the formula into JEXL: each variable becomes vN, each known function call
     * fN.call(..); string literals are kept (Excel's "" inside "..." becomes an escaped quote).
     */
    private static String translate(String expr, Map<String, String> safeNames, Set<String> vars,
                                    Map<String, BOSUDFunction> funcs) {
        String s = expr == null ? "" : expr.trim();
        if (s.startsWith("=")) {
            s = s.substring(1);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                out.append('"');
                int j = i + 1;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d == c && c == '"' && j + 1 < n && s.charAt(j + 1) == '"') {
                        out.append("\\\"");
                        j += 2;
                        continue;
                    }
                    if (d == c) {
                        break;
                    }
                    out.append(d == '"' || d == '\\' ? "\\" + d : String.valueOf(d));
                    j++;
                }
                out.append('"');
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                String name = s.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                if (k < n && s.charAt(k) == '(') {
                    if (funcs != null && funcs.containsKey(name)) {
                        String safe = safeNames.computeIfAbsent(name, x -> "f" + safeNames.size());
                        out.append(safe).append(".call(");
                    } else {
                        out.append(name).append('(');
                    }
                    i = k + 1;
                    continue;
                }
                String lower = name.toLowerCase();
                if ("true".equals(lower) || "false".equals(lower) || "null".equals(lower)) {
                    out.append(lower);
                } else {
                    vars.add(name);
                    out.append(safeNames.computeIfAbsent(name, x -> "v" + safeNames.size()));
                }
                i = j;
            } else if (c == '<' && i + 1 < n && s.charAt(i + 1) == '>') {
                out.append("!=");
                i += 2;
            } else if (c == '=' && (i + 1 >= n || s.charAt(i + 1) != '=') && (i == 0 || "<>!=".indexOf(s.charAt(i - 1)) < 0)) {
                out.append("==");
                i++;
            } else if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.append(s, i, j);
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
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
            if (o == null) {
                return "";
            }
            if (o instanceof java.math.BigDecimal) {
                return ((java.math.BigDecimal) o).stripTrailingZeros().toPlainString();
            }
            return o.toString();
        }
    }
}
