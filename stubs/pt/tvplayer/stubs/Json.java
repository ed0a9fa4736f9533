// Stands in for a JSON library inside the stand-in servers: reads the data files into maps, lists, strings,
// numbers (Long or Double) and booleans, and writes such values back as JSON text.
package pt.tvplayer.stubs;

import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        if (j.peek() != 0) throw new IllegalArgumentException("JSON: extra text at " + j.i);
        return v;
    }

    private char peek() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    private boolean eat(char c) { return peek() == c && ++i > 0; }

    private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i); }

    private Object value() {
        if (eat('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!eat('}')) {
                do { String k = (String) value(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
            }
            return m;
        }
        if (eat('[')) {
            List<Object> l = new ArrayList<>();
            if (!eat(']')) {
                do l.add(value()); while (eat(','));
                expect(']');
            }
            return l;
        }
        if (eat('"')) {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                // Any other escaped character is kept as is, so \" \\ and \/ decode as in JSON,
                // but an escape JSON does not define, such as \q, is taken as q rather than
                // refused.
                if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "nrtbf".indexOf(c);
                    if (k >= 0) c = "\n\r\t\b\f".charAt(k);
                    else if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = i;
        while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(start, i);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        if (t.matches("-?\\d+")) return Long.valueOf(t);
        return Double.valueOf(t); // throws on anything else
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        String sep = "";
        if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            b.append('"');
        } else if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                write(String.valueOf(e.getKey()), b.append(sep));
                write(e.getValue(), b.append(':'));
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            for (Object o : (Collection<?>) v) { write(o, b.append(sep)); sep = ","; }
            b.append(']');
        } else {
            // A Double NaN or infinity comes out as NaN or Infinity, which standard JSON has no
            // form for.
            b.append(v); // numbers, booleans, null
        }
    }
}
