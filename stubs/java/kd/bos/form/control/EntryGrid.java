// Stand-in for the platform's entry grid: the selected rows of an entry and its row, cell and hyperlink listeners.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.View;

public class EntryGrid extends Control {
	public EntryGrid(String key, View view) {
		super(key, view);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		view.listen("row:" + key, listener);
	}

	public void addCellClickListener(CellClickListener listener) {
		view.listen("cell:" + key, listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		view.listen("link:" + key, listener);
	}

	/** The rows the user selected (0-based) that the entry still has. */
	public int[] getSelectRows() {
		int count = view.model.getEntryRowCount(key);
		return Arrays.stream(view.selectRows.getOrDefault(key, new int[0])).filter(r -> r < count).toArray();
	}

	public EntryData getEntryData() {
		return new EntryData(view.model.getEntryRowCount(key));
	}

	/** The rows the grid shows: all of the entry. */
	public static class EntryData {
		private final int endIndex;

		EntryData(int endIndex) {
			this.endIndex = endIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
	}
}
