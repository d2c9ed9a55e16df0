package unnamed;

public interface ChunkStore
{
	public Tile getCurrent();
	public Tile[] getAll();
	public void addChunk(Tile data);
	public void removeChunk(Tile data);
}
