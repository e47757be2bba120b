// Stand-in for the chat server, which cannot be had here: the frame codec of the wire protocol,
// written for the stand-in alone.
package standin.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Frames and attributes: int32 len, byte kind, int32 id, str command, list attrs. */
final class Wire {
    static final int REQUEST = 1, REPLY = 2, EVENT = 3;

    private Wire() {}

    /** One attribute: name, tag, method, flags, type and a String, Long, List or byte[] value. */
    static final class Attr {
        final String name;
        final int tag, method, flags, type;
        final Object value;

        Attr(String name, int method, int type, Object value) {
            this(name, 0, method, 0, type, value);
        }

        Attr(String name, int tag, int method, int flags, int type, Object value) {
            this.name = name;
            this.tag = tag;
            this.method = method;
            this.flags = flags;
            this.type = type;
            this.value = value;
        }

        String text() {
            return value instanceof String ? (String) value : null;
        }

        @SuppressWarnings("unchecked")
        List<Attr> list() {
            return value instanceof List ? (List<Attr>) value : new ArrayList<>();
        }
    }

    /** A decoded frame. */
    static final class Frame {
        final int kind, id;
        final String command;
        final List<Attr> attrs;

        Frame(int kind, int id, String command, List<Attr> attrs) {
            this.kind = kind;
            this.id = id;
            this.command = command;
            this.attrs = attrs;
        }
    }

    static Attr str(String name, String value) {
        return new Attr(name, 0, 10, value);
    }

    static Attr num(String name, long value) {
        return new Attr(name, 0, 8, value);
    }

    static Attr list(String name, List<Attr> items) {
        return new Attr(name, 0, 9, items);
    }

    static Attr list(String name, int method, List<Attr> items) {
        return new Attr(name, method, 9, items);
    }

    /** The first attribute of that name, compared ignoring case, or null. */
    static Attr find(List<Attr> attrs, String name) {
        for (Attr a : attrs) {
            if (a.name != null && a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    static List<Attr> findAll(List<Attr> attrs, String name) {
        List<Attr> found = new ArrayList<>();
        for (Attr a : attrs) {
            if (a.name != null && a.name.equalsIgnoreCase(name)) {
                found.add(a);
            }
        }
        return found;
    }

    /** The String value of the first attribute of that name, or null. */
    static String text(List<Attr> attrs, String name) {
        Attr a = find(attrs, name);
        return a == null ? null : a.text();
    }

    /** The nested list of the first attribute of that name, empty when missing. */
    static List<Attr> sub(List<Attr> attrs, String name) {
        Attr a = find(attrs, name);
        return a == null ? new ArrayList<>() : a.list();
    }

    static Frame read(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        int kind = d.readByte();
        int id = d.readInt();
        String command = readStr(d);
        List<Attr> attrs = readList(d);
        return new Frame(kind, id, command, attrs == null ? new ArrayList<>() : attrs);
    }

    static byte[] encode(int kind, int id, String command, List<Attr> attrs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(kind);
        d.writeInt(id);
        writeStr(d, command);
        writeList(d, attrs);
        d.flush();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeInt(bytes.size());
        bytes.writeTo(f);
        f.flush();
        return frame.toByteArray();
    }

    private static String readStr(DataInputStream d) throws IOException {
        int n = d.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        d.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeStr(DataOutputStream d, String s) throws IOException {
        if (s == null) {
            d.writeInt(-1);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            d.writeInt(b.length);
            d.write(b);
        }
    }

    private static List<Attr> readList(DataInputStream d) throws IOException {
        int count = d.readInt();
        if (count < 0) {
            return null;
        }
        List<Attr> attrs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = readStr(d);
            int tag = d.readInt(), method = d.readInt(), flags = d.readInt(), type = d.readInt();
            Object value;
            switch (type) {
                case 10: case 13:
                    value = readStr(d);
                    break;
                case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 11: case 14:
                    boolean present = d.readByte() != 0;
                    long l = d.readLong();
                    value = present ? Long.valueOf(l) : null;
                    break;
                case 9: case 12: case 15:
                    value = readList(d);
                    break;
                case 2:
                    byte[] b = new byte[d.readInt()];
                    d.readFully(b);
                    value = b;
                    break;
                default:
                    value = null;
            }
            attrs.add(new Attr(name, tag, method, flags, type, value));
        }
        return attrs;
    }

    private static void writeList(DataOutputStream d, List<Attr> attrs) throws IOException {
        if (attrs == null) {
            d.writeInt(-1);
            return;
        }
        d.writeInt(attrs.size());
        for (Attr a : attrs) {
            writeStr(d, a.name);
            d.writeInt(a.tag);
            d.writeInt(a.method);
            d.writeInt(a.flags);
            d.writeInt(a.type);
            switch (a.type) {
                case 10: case 13:
                    writeStr(d, (String) a.value);
                    break;
                case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 11: case 14:
                    d.writeByte(a.value == null ? 0 : 1);
                    d.writeLong(a.value == null ? 0 : ((Number) a.value).longValue());
                    break;
                case 9: case 12: case 15:
                    writeList(d, a.list());
                    break;
                case 2:
                    byte[] b = (byte[]) a.value;
                    d.writeInt(b == null ? 0 : b.length);
                    if (b != null) {
                        d.write(b);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
