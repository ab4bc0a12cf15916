package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Small multipart/form-data parser for the stand-in server: works on raw bytes so file parts stay binary. */
final class Multipart {

    /** One part: its form name, its filename (null for a plain field) and its bytes. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The boundary parameter of a multipart Content-Type, or null when there is none. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    /** Splits the body on "--boundary" lines; each part is headers, a blank line, then content up to the line end before the next delimiter. */
    static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = findDelimiter(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break; // closing delimiter
            int lineEnd = indexOf(body, (byte) '\n', after);
            if (lineEnd < 0) break;
            int start = lineEnd + 1;
            int next = findDelimiter(body, delim, start);
            if (next < 0) break;
            int end = next; // strip the line break that belongs to the delimiter
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            Part part = parsePart(body, start, end);
            if (part != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static Part parsePart(byte[] body, int start, int end) {
        String name = null;
        String filename = null;
        int i = start;
        while (i < end) {
            int nl = indexOf(body, (byte) '\n', i);
            if (nl < 0 || nl > end) nl = end;
            String line = new String(body, i, nl - i, StandardCharsets.UTF_8);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            i = Math.min(nl + 1, end);
            if (line.isEmpty()) break; // blank line: content follows
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = param(line, "name");
                filename = param(line, "filename");
            }
            if (nl == end) { i = end; break; }
        }
        if (name == null) return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(0, end - i));
        data.write(body, i, Math.max(0, end - i));
        return new Part(name, filename, data.toByteArray());
    }

    /** Value of name="..." (or name=...) in a Content-Disposition line. */
    private static String param(String line, String key) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq < 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    /** Next delimiter occurrence at the body's start or right after a line feed. */
    private static int findDelimiter(byte[] body, byte[] delim, int from) {
        for (int i = from; i <= body.length - delim.length; i++) {
            if ((i == 0 || body[i - 1] == '\n') && matches(body, delim, i)) return i;
        }
        return -1;
    }

    private static boolean matches(byte[] body, byte[] pattern, int at) {
        for (int j = 0; j < pattern.length; j++) {
            if (body[at + j] != pattern[j]) return false;
        }
        return true;
    }

    private static int indexOf(byte[] body, byte b, int from) {
        for (int i = from; i < body.length; i++) {
            if (body[i] == b) return i;
        }
        return -1;
    }
}
