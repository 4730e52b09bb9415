package solitaire.util;

/**
 * An immutable key and value. toString() gives the key, so a ChoiceBox shows it.
 */
public class Pair<K, V> {
	public final K key;
	public final V value;

	public Pair(final K KEY, final V VALUE) {
		key = KEY;
		value = VALUE;
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
