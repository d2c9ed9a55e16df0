/*
 * Holds an MD5 digest's running state, either fresh or copied from another context.
 */
package unnamed;

/** MD5 state: four chaining words, the byte count and a 64-byte block buffer. */
public final class Md5Context {
    
    public int[] state;
    public long count;
    public byte[] buffer;

    public Md5Context() {
      this.count = 0L;
      this.buffer = new byte[64];
      this.state = new int[4];
      // Standard MD5 initial chaining values.
      this.state[0] = 1732584193;
      this.state[1] = -271733879;
      this.state[2] = -1732584194;
      this.state[3] = 271733878;
   }

    /**
     * Copies into freshly allocated arrays, so later updates to either context leave the other
     * untouched.
     */
    public Md5Context(Md5Context other) {
      this();

      int i;
      for(i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = other.buffer[i];
      }

      for(i = 0; i < this.state.length; ++i) {
         this.state[i] = other.state[i];
      }

      this.count = other.count;
   }
}
