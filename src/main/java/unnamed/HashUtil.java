/*
 * Computes an MD5 hex digest: hash encodes the string, update copies bytes into 64-byte blocks and
 * runs transform on each full one, and digest appends the padding and bit length, then reads the
 * four state words out low byte first. An Md5Context carries the state, the partial block and the
 * total byte count between these steps.
 */
package unnamed;

/** MD5 (RFC 1321) over the UTF-8 bytes of a string, as lowercase hex; CLDC has no MessageDigest. */
public final class HashUtil {
    /**
     * Rotation amounts, four per round; transform picks one by round (i >> 4) and by step within
     * the round (i & 3).
     */
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] T = new int[64];

    static {
        // T[i] = floor(abs(sin(i + 1)) * 2^32)
        for (int i = 0; i < 64; i++) {
            // Cast to long first, because a direct double-to-int cast clamps values above 2^31 -
            // 1; the long-to-int cast then keeps the low 32 bits.
            T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public static String hash(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default charset if UTF-8 is refused.
            data = s.getBytes();
        }
        Md5Context ctx = new Md5Context();
        update(ctx, data, data.length);
        byte[] digest = digest(new Md5Context(ctx));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            // High nibble first; masking with 15 drops the sign bits that >> copies from a
            // negative byte.
            sb.append("0123456789abcdef".charAt((digest[i] >> 4) & 15));
            sb.append("0123456789abcdef".charAt(digest[i] & 15));
        }
        return sb.toString();
    }

    private static void update(Md5Context ctx, byte[] data, int len) {
        // index resumes where the previous call's partial block stopped.
        int index = (int) (ctx.count & 63);
        ctx.count += len;
        for (int i = 0; i < len; i++) {
            ctx.buffer[index++] = data[i];
            if (index == 64) {
                transform(ctx.state, ctx.buffer);
                index = 0;
            }
        }
    }

    private static byte[] digest(Md5Context ctx) {
        long bits = ctx.count << 3;
        int index = (int) (ctx.count & 63);
        // Pads so that the 8-byte length ends a block: index 3 gives 56 - 3 + 8 = 61 bytes,
        // filling 64, and index 60 gives 68, filling 128.
        byte[] pad = new byte[(index < 56 ? 56 : 120) - index + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit count is written low byte first.
            pad[pad.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(ctx, pad, pad.length);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (ctx.state[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }

    private static void transform(int[] state, byte[] block) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each 32-bit word is read little-endian from four bytes.
            x[i] = (block[i * 4] & 0xff) | (block[i * 4 + 1] & 0xff) << 8
                    | (block[i * 4 + 2] & 0xff) << 16 | (block[i * 4 + 3] & 0xff) << 24;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            // The registers shift one place each step: the old d becomes a, and b gains the
            // rotated sum.
            int tmp = d;
            d = c;
            c = b;
            int r = a + f + T[i] + x[g];
            int sh = S[(i >> 4) * 4 + (i & 3)];
            b = b + ((r << sh) | (r >>> (32 - sh)));
            a = tmp;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
