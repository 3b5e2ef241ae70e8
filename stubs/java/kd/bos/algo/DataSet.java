// Stand-in for the platform's query result set: an in-memory, read-once sequence of rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final Iterator<DynamicObject> rows;

	public DataSet(List<DynamicObject> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return new Row(rows.next());
	}

	public Iterator<Row> iterator() {
		return this;
	}

	public void close() {
		// nothing held: the rows are in memory
	}
}
