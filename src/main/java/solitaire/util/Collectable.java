/*
 * Lets an object report its settings as "key=value" strings into a `Collector`, which gathers them
 * in insertion order for iteration.
 */
package solitaire.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface Collectable {
	public void collect(Collector collector);

	public class Collector implements Iterable<String> {
		private final List<String> list = new ArrayList<>();

		public void add(final String KEY, final Object OBJ) {
			// Null or empty keys, null objects and objects whose text form is empty are skipped.
			if (Util.isEmpty(KEY) || OBJ == null) {
				return;
			}
			final String VAL = String.valueOf(OBJ);
			if (VAL.length() > 0) {
				list.add(KEY.concat("=").concat(VAL));
			}
		}

		@Override
		public Iterator<String> iterator() {
			return list.iterator();
		}
	}
}
