/*
 * Keeps, for each source, a vector of item references whose targets are shown on the map view, and
 * drives loading through the worker queue. update marks sources that have become ready and, when
 * any is ready, records the bounds and version and enqueues this scheduler. nextJob then hands out
 * one SourceJob per ready flag, which JobDispatcher drains until it gets null. refreshItems merges
 * a source's delivered items, trims them by distance and sends additions and removals to the view,
 * while setImageByKey pushes a loaded icon to matching targets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Tracks the items loaded from each source and keeps the map view in sync with them
public final class UpdateScheduler
{
	public BoundingBox settings;
	public int version;
	public Source[] sources;
	/**
	 * Parallel to sources: pendingItems[i] and readyFlags[i] belong to sources[i].
	 */
	public Vector[] pendingItems;
	public boolean[] readyFlags;
	public Lookup lookup;
	public MapView updater;
	public WorkerQueue queue;
	public boolean downgraded;

	public final void setImageByKey(String iconPath, Image image)
	{
		boolean updated = false;
		
		for (int i = 0; i < this.sources.length; ++i)
		{
			Vector items = this.pendingItems[i];

			for (int j = 0; j < items.size(); ++j)
			{
				TrapReference ref = (TrapReference)items.elementAt(j);
				
				boolean match = false;
				
				if (ref.label != null && iconPath != null)
				{
					// With no lookup nothing matches, not even labels without '#'.
					if (this.lookup != null)
					{
						// Labels starting with '#' are resolved through the lookup
						if (!ref.label.startsWith("#"))
						{
							match = iconPath.equals(ref.label);
						
						}
						else
						{
							Entry entry = this.lookup.find(ref.label.substring(1));
							match = iconPath.equals(entry.value);
						}
					}
				
				}
				
				if (match)
				{
					updated = true;
					ref.target.setImage(image);
				}
			}
		}
		
		// The view is refreshed once, however many targets changed.
		if (updated) this.updater.refreshMarkers(new MapItem[0]);

	}

	public final void update(BoundingBox bounds, int version)
	{
		for (int i = 0; i < this.sources.length; ++i)
		{
			if (!this.readyFlags[i] && this.sources[i].isReady()) this.readyFlags[i] = true;
		}

		// True when the incoming version exceeds the stored one; this is set even when no source
		// is ready.
		this.downgraded = this.version - version < 0;
		if (hasReady(this.readyFlags))
		{
			this.settings = bounds;
			this.version = version;
			this.queue.enqueueSource(this);
		}
	}

	private static boolean hasReady(boolean[] flags)
	{
		for (int i = 0; i < flags.length; ++i)
		{
			if (flags[i]) return true;				
		}

		return false;
	}

	public final Endpoint nextJob()
	{
		boolean[] flags;	
		// No work to do
		if (!hasReady((flags = this.readyFlags))) return null;

		// Each call clears only the lowest ready flag, so repeated calls yield one job per ready
		// source.
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i])
			{
				Source source = this.sources[i];
				flags[i] = false;
				return new SourceJob(this, source, source.getInput(), this.lookup, this.queue);
			}
		}

		return null;

	}

	public final void refreshItems(Source source, TrapReference[] items)
	{
		for (int i = 0; i < this.sources.length; ++i)
		{
			if (source == this.sources[i])
			{
				Vector rem = this.pendingItems[i];

				Vector additions = new Vector();
				Vector prune = new Vector();

				// All current targets become removal candidates and the list empties, so every
				// delivered item is treated as new.
				if (this.downgraded)
				{
					collectItems(prune, rem);
					rem.setSize(0);
				}

				for (int item = 0; item < items.length; ++item)
				{
					if (!rem.contains(items[item]))
					{
						MapItem target = items[item].target;
						// A target that is delivered again is taken off the removal list, so it
						// stays on the map.
						prune.removeElement(target);
						rem.addElement(items[item]);
						additions.addElement(target);
					}
				}

				// Drop the items farthest from the current position once over the limit
				int maxItems = source.getCount() << 1;
				// maxItems is twice the source's count: a count of 25 allows 50 entries, so with
				// 60 entries the 10 at the last sorted positions are removed.
				if (rem.size() > maxItems)
				{
					IntPoint3 pos = this.updater.position;

					int[] keys = new int[rem.size()];
					int[] indices = new int[keys.length];

					for (int j = 0; j < indices.length; ++j)
					{
						indices[j] = j;
						IntPoint3 ipt3 = ((TrapReference) rem.elementAt(j)).target.location;

						// Items without a location get key 0.
						keys[j] = ipt3 == null ? 0 : pos.distanceTo(ipt3);
					}

					MiscUtil.sortByKeys(keys, indices);

					Vector removals = new Vector();
					for (int j = keys.length - 1; j >= maxItems; j--)
					{
						TrapReference ref = (TrapReference) rem.elementAt(indices[j]);
						removals.addElement(ref);
						prune.addElement(ref.target);
					}

					// Removal waits until collection is done, because deleting inside the previous
					// loop would shift the positions that indices refers to.
					for (int j = 0; j < removals.size(); j++)
					{
						rem.removeElement(removals.elementAt(j));
					}

				}

				if (additions.size() > 0)
				{
					MapItem[] newItems = new MapItem[additions.size()];
					additions.copyInto(newItems);

					// The second argument is true only when no removals follow.
					this.updater.addMarkersAndRefresh(newItems, prune.size() == 0);
				}

				if (prune.size() > 0)
				{
					MapItem[] oldItems = new MapItem[prune.size()];
					prune.copyInto(oldItems);

					this.updater.removeMarkers(oldItems);
				}

			}
		}
	}

	private static void collectItems(Vector vec, Vector xrefs)
	{
		for (int i = 0; i < xrefs.size(); ++i)
		{
			vec.addElement(((TrapReference) xrefs.elementAt(i)).target);
		}

	}
}
