// Stand-in for the platform's tree entry grid (an entry declared "_tree" in the metadata).
package kd.bos.form.control;

import kd.bos.host.View;

public class TreeEntryGrid extends EntryGrid {
	public TreeEntryGrid(String key, View view) {
		super(key, view);
	}
}
