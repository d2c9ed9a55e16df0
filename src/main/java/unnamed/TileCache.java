/*
 * Turns tile pixel coordinates into cache file paths whose layout comes from a key=value
 * configuration. loadConfig must run before format: it sets tiles_per_file and hash_size, then
 * builds the TileStore from the file grid. format wraps x to the zoom's tile range, adds an
 * optional hash directory, and when several tiles share a file appends the tile's place in it.
 */
package unnamed;

import java.io.IOException;

public final class TileCache extends TileSource implements MapContext, Formatter {
   private String basePath;
   private String cacheName;
   private Size dimensions;
   private int tilesPerFile;
   private int hashSize;
   private String extension;
   private int tilesWide;
   private int tilesHigh;
   public boolean loading = false;
   public TileStore store;

   public final void loadConfig(ConfigSource source) {
      this.loading = false;

      try {
         byte[] data = source.getData();
         String[] lines = GeoMath.split(new String(data), "\n");

         for(int index = 0; index < lines.length; ++index) {
            String key = lines[index].trim();
            String[] parts;
            // Lines that do not split into two parts at '=' are ignored, as are empty values, keys
            // starting with '#' and unknown keys; keys match in lower case.
            if ((parts = MiscUtils.splitInternal(key, '=', false, 2)).length == 2) {
               key = parts[0].trim().toLowerCase();
               String value;
               if ((value = parts[1].trim()).length() != 0 && !key.startsWith("#")) {
                  if (key.equals("tiles_per_file")) {
                     int count;
                     // must be a positive power of two
                     if ((count = Integer.parseInt(value)) <= 0 || (count & -count) != count) {
                        throw new IOException("Invalid tiles_per_file");
                     }

                     this.setTilesPerFile(count);
                  } else if (key.equals("hash_size")) {
                     int size;
                     if ((size = Integer.parseInt(value)) < 1 || size >= 100) {
                        throw new IOException("Invalid hash_size");
                     }

                     this.hashSize = size;
                  }
               }
            }
         }
      } catch (IOException e) {
         Logger.log("Error reading cache.conf");
         Logger.logException(e);
      } catch (NumberFormatException e) {
         Logger.log("Error reading cache.conf");
         Logger.logException(e);
      }

      // Built even after a logged error, so values from lines before the bad one are kept and
      // later lines are skipped.
      this.store = new TileStore(this.tilesPerFile, this.tilesWide, this.tilesHigh);
   }

   public final int getWidth() {
      return this.dimensions.width;
   }

   public final int getHeight() {
      return this.dimensions.height;
   }

   public final Size getCenter() {
      return this.dimensions;
   }

   public final String format(int x, int y, int zoom) {
      // With tileSize 256 at zoom 2, x 768 becomes tile 3 and is masked with 3, so tile 4 would
      // wrap to 0; y 512 becomes 2. With tiles_per_file 8 (4 wide, 2 high) the name ends in
      // 0_1.ext|3_0.
      x = x / tileSize & (1 << zoom) - 1;
      y /= tileSize;
      StringBuffer buffer;
      (buffer = new StringBuffer(this.basePath)).append('/');
      buffer.append(this.cacheName);
      buffer.append('_').append(zoom).append('/');
      if (this.hashSize > 1) {
         buffer.append((int)((long)x * tileSize + y) % this.hashSize).append('/');
      }

      buffer.append(this.tilesPerFile > 1 ? x / this.tilesWide : x);
      buffer.append('_');
      buffer.append(this.tilesPerFile > 1 ? y / this.tilesHigh : y);
      buffer.append('.').append(this.extension);
      if (this.tilesPerFile > 1) {
         // position of the tile inside the multi-tile file
         buffer.append('|');
         buffer.append(x % this.tilesWide);
         buffer.append('_');
         buffer.append(y % this.tilesHigh);
      }

      return buffer.toString();
   }

   private void setTilesPerFile(int count) {
      this.tilesPerFile = count;
      int bits = GeoMath.log2(count);
      // splits the tiles of one file into a grid that is as square as possible
      this.tilesWide = 1 << bits / 2 + bits % 2;
      this.tilesHigh = 1 << bits / 2;
   }
}
