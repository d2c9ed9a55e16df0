/*
 * Declares four tile operations: polling one, taking all queued, and two ways to add.
 */
package unnamed;

public interface ChunkStore
{
	public Tile pollTile();
	public Tile[] takeQueuedTiles();
	public void addTile(Tile tile);
	public void addTileNow(Tile tile);
}
