package standin;

/** Tiny JSON helpers for the stand-in server: quoting strings and checking that a text is valid JSON. */
final class Json {

    private Json() {
    }

    /** A JSON string literal for s (null gives null). */
    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** True when text is exactly one JSON value (surrounding white space allowed). */
    static boolean isValid(String text) {
        if (text == null) return false;
        Json.Reader r = new Json.Reader(text);
        try {
            r.value();
            r.skipSpace();
            return r.pos == text.length();
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** Recursive-descent checker; throws IllegalArgumentException on bad input. */
    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        void expect(char c) {
            skipSpace();
            if (s.charAt(pos) != c) throw new IllegalArgumentException("expected " + c + " at " + pos);
            pos++;
        }

        void value() {
            skipSpace();
            char c = s.charAt(pos);
            if (c == '{') {
                pos++;
                skipSpace();
                if (s.charAt(pos) == '}') { pos++; return; }
                do { skipSpace(); string(); expect(':'); value(); skipSpace(); } while (s.charAt(pos++) == ',');
                if (s.charAt(pos - 1) != '}') throw new IllegalArgumentException("bad object");
            } else if (c == '[') {
                pos++;
                skipSpace();
                if (s.charAt(pos) == ']') { pos++; return; }
                do { value(); skipSpace(); } while (s.charAt(pos++) == ',');
                if (s.charAt(pos - 1) != ']') throw new IllegalArgumentException("bad array");
            } else if (c == '"') {
                string();
            } else if (s.startsWith("true", pos) || s.startsWith("null", pos)) {
                pos += 4;
            } else if (s.startsWith("false", pos)) {
                pos += 5;
            } else {
                number();
            }
        }

        void string() {
            if (s.charAt(pos) != '"') throw new IllegalArgumentException("expected string at " + pos);
            pos++;
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"') return;
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c == '\\') {
                    char e = s.charAt(pos++);
                    if (e == 'u') {
                        Integer.parseInt(s.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalArgumentException("bad escape");
                    }
                }
            }
        }

        void number() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String n = s.substring(start, pos);
            if (n.isEmpty() || !n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }
    }
}
