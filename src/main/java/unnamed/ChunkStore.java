package unnamed;

public interface ChunkStore
{
	public DataChunk getCurrent();
	public DataChunk[] getAll();
	public void addChunk(DataChunk data);
	public void removeChunk(DataChunk data);
}
