/**
 * Big-endian ints in byte arrays, in the order DataInputStream.readInt reads them.
 */
public class Converter
{
    static void packInt(byte[] buf, int offs, int value) {
        buf[offs]   = (byte)(value >> 24);
        buf[offs+1] = (byte)(value >> 16);
        buf[offs+2] = (byte)(value >> 8);
        buf[offs+3] = (byte)value;
    }

    static int unpackInt(byte[] buf, int offs) {
        return (buf[offs] << 24) | ((buf[offs+1] & 0xFF) << 16)
            | ((buf[offs+2] & 0xFF) << 8) | (buf[offs+3] & 0xFF);
    }
}
