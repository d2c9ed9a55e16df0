package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Runs the chunks of a store through a chain of stages, one stage per queued task.
 * When the last stage is done the chain starts over.
 */
public final class ChainedLoadTask implements Task {
	/** Store the chunks are taken from at the start of the chain. */
	private final ChunkStore source;
	/**
	 * Stages run in order. index is the stage this task runs, and index == stages.length marks the
	 * end step.
	 */
	private final ZoomLevel stages[];
	private final WorkerQueue executor;
	private final int index;
	
	private Tile items[];
	
	public ChainedLoadTask(ChunkStore source, ZoomLevel stages[], WorkerQueue executor) {
		this(source, stages, executor, 0, new Tile[0]);
	}
	
	private ChainedLoadTask(ChunkStore source, ZoomLevel stages[], WorkerQueue executor, int index, Tile items[]) {
		this.source = source;
		this.stages = stages;
		this.executor = executor;
		this.index = index;
		this.items = items;
	}
		
	public final void execute() {
		// Check if this is the end of the pipeline.
		if(index == stages.length) {
			// At the end of a pass every item's pass count goes up and its data is released, then
			// a fresh chain starts.
			for(int i = 0; i < items.length; i++) {
				Tile item = items[i];
				item.passCount++;
				item.setData(null);
			}
			restart();
			return;
		}
		
		ZoomLevel stage = stages[index];
		// If this is the start of the processing chain, load items from the store.
		if(index == 0) {
			Tile[] next = new Tile[0];
			// A Formatter first stage takes only the current chunk, or none if it is null. Any
			// other first stage takes every chunk in the store.
			if(stage instanceof Formatter) {
				Tile c;
				if((c = source.pollTile()) != null) next = new Tile[] {c};
			} else {
				next = source.takeQueuedTiles();
			}
			
			// Combine items from lists
			Tile newList[] = new Tile[items.length + next.length];
			System.arraycopy(items, 0, newList, 0, items.length);
			System.arraycopy(next, 0, newList, items.length, next.length);
			items = newList;
		}
		
		// An empty list ends the chain here: nothing is enqueued and no restart happens.
		if(items.length == 0) return; // No reason to continue
		
		// Handle the different pipeline processor types.
		if(stage instanceof TileCacheStage) {
			TileCacheStage cacheStage = (TileCacheStage)stage;
			
			// Read the cache configuration before the first use.
			if(cacheStage.needsConfig) {
				DataSource ds = executor.getCacheConfig();
				// The flag is cleared before reading, so a failed read is not retried. Values
				// parsed before an error are kept, and the cache is still built.
				cacheStage.needsConfig = false;
				try {
					String lines[] = MiscUtil.splitString(new String(ds.read()), "\n");
					for(int i = 0; i < lines.length; i++) {
						String pair[] = MiscUtils.split(lines[i].trim(), '=', false, 2);
						// Lines without '=' are skipped.
						if(pair.length != 2) continue;
						String key = pair[0].trim().toLowerCase();
						String value = pair[1].trim();
						if(value.length() == 0 || key.startsWith("#")) continue;
						if(key.equals("tiles_per_file")) {
							// tiles & -tiles keeps the lowest set bit: 8 & -8 = 8 passes, while 12
							// & -12 = 4 fails. The <= 0 test also rejects 0 and Integer.MIN_VALUE.
							int tiles = Integer.parseInt(value);
							// Must be a positive power of two
							if(tiles <= 0 || (tiles & -tiles) != tiles) throw new IOException("Invalid tiles_per_file");
							cacheStage.setTilesPerFile(tiles);
						} else if(key.equals("hash_size")) {
							int size = Integer.parseInt(value);
							// hash_size must be between 1 and 99.
							if(size < 1 || size >= 100) throw new IOException("Invalid hash_size");
							cacheStage.hashSize = size;
						}
					}
				} catch(IOException ioe) {
					Logger.error("Error reading cache.conf");
					Logger.printTrace(ioe);
				} catch(NumberFormatException nfe) {
					Logger.error("Error reading cache.conf");
					Logger.printTrace(nfe);
				}
				cacheStage.cache = new TileImageCache(cacheStage.cacheCapacity);
				
			}
			
			executor.enqueue(new CacheReadTask(this, items, cacheStage, executor.getCacheConfig()));
		} else if(stage instanceof Formatter) {
			executor.enqueueRead(new FormatTask(this, items, (Formatter)stage), 0);
		} else if(stage instanceof TextProvider) {
			TextProvider provider = (TextProvider)stage;
			
			// Remove any items whose data is already in the store.
			items = filterItems(items, executor.getStore());
			// When every item was satisfied from the store, the later stages are skipped and the
			// end step never runs, so pass counts are not incremented.
			if(items.length == 0) {
				restart();
				return;
			}
			
			executor.enqueueRead(new ChunkedStreamReader(this, items, provider), 0);
		}
		
	}
	
	/**
	 * Remove any items whose data is already in the store; those get the stored data attached.
	 */
	private static Tile[] filterItems(Tile items[], DataStore store) {
		// Without a store nothing is filtered.
		if(store == null) return items;
		
		Vector temp = new Vector();
		for(int i = 0; i < items.length; i++) {
			// Items the store doesn't know are kept.
			Tile current = items[i];
			if(!store.contains(current.getKey())) {
				temp.addElement(current);
				continue;
			}
			
			// Only items that contains reports as known reach this point. If read returns data, the
			// item is dropped from the list with that data attached; otherwise it stays in the
			// list.
			byte data[] = store.read(current.getKey());
			if(data != null) {
				current.setData(new byte[][] {data});
				continue;
			}
			
			temp.addElement(current);
		}
		Tile filtered[] = new Tile[temp.size()];
		temp.copyInto(filtered);
		return filtered;
	}
	
	
	public final void continueWith(Tile items[]) {
		// The next stage receives whatever items the current stage hands on.
		executor.enqueue(new ChainedLoadTask(source, stages, executor, index + 1, items));
	}
	
	public final void restart() {
		// Starts over at stage 0 with no carried items.
		executor.enqueue(new ChainedLoadTask(source, stages, executor));
	}
}
