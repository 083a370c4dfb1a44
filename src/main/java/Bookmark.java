import java.io.UnsupportedEncodingException;

/**
 * A named position in the book. Its record holds pos as a 4-byte int, then the name in UTF-8.
 */
public class Bookmark
{
    int    pos;  // position in the book; Integer.MAX_VALUE means the end
    String name;
    int    id;   // record id in the store

    Bookmark(int pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    Bookmark(int id, byte[] rec) {
        this.id = id;
        pos = Converter.unpackInt(rec, 0);
        try {
            name = new String(rec, 4, rec.length - 4, "UTF-8");
        } catch (UnsupportedEncodingException x) {
            name = new String(rec, 4, rec.length - 4);
        }
    }

    byte[] pack() {
        byte[] chars;
        try {
            chars = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException x) {
            chars = name.getBytes();
        }
        byte[] rec = new byte[4 + chars.length];
        Converter.packInt(rec, 0, pos);
        System.arraycopy(chars, 0, rec, 4, chars.length);
        return rec;
    }
}
