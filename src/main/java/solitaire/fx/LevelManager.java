/*
 * Tracks an observable level and two registries, one for games and one for menus, that group names
 * by the level at which they start. Names are registered with a start level, and lists with the
 * same start level are appended to. The fetch methods return only the names that start at exactly
 * the current level, while the available methods gather every name whose start level is at or
 * below it. Listeners added through addListener run whenever the level changes.
 */
package solitaire.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * レベルアップすると使用可能なゲームメニューなどが増減する。<br>
 */
final class LevelManager {

	private final IntegerProperty level = new SimpleIntegerProperty(0);
	private final SortedMap<Integer, List<String>> gameMap = new TreeMap<>();
	private final SortedMap<Integer, List<String>> menuMap = new TreeMap<>();

	int getLevel() {
		return level.get();
	}
	void setLevel(int value) {
		level.set(value);
	}
	void levelUp() {
		level.set(level.get()+1);
	}

	void addListener(Runnable runnable) {
		// A change listener fires only when the value really differs, so setting the same level
		// again runs nothing.
		level.addListener((ob,old,cur) -> runnable.run());
	}

	void addGame(String name, int startLevel) {
		add(gameMap, name, startLevel);
	}
	void addMenu(String name, int startLevel) {
		add(menuMap, name, startLevel);
	}
	private static void add(SortedMap<Integer,List<String>> map, String name, int startLevel) {
		List<String> list = map.get(startLevel);
		if (list == null) {
			// The assignment inside put lets the fresh list receive the name on the next line.
			map.put(startLevel, list=new ArrayList<>());
		}
		list.add(name);
	}

	/** 現在のレベルで使用可能になるゲーム名を取得する */
	void fetchGames(List<String> destination) {
		// This is an exact key match: at level 2, names registered for levels 0 and 1 are not
		// added.
		destination.addAll(gameMap.getOrDefault(level.get(), Collections.emptyList()));
	}
	/** 現在のレベルで使用可能になるメニュー名を取得する */
	void fetchMenus(List<String> destination) {
		destination.addAll(menuMap.getOrDefault(level.get(), Collections.emptyList()));
	}
	List<String> availableGames() {
		return availables(gameMap, level.get());
	}
	List<String> availableMenus() {
		return availables(menuMap, level.get());
	}
	private static List<String> availables(SortedMap<Integer,List<String>> map, int currentLevel) {
		List<String> list = new ArrayList<>();
		for (int startLevel : map.keySet()) {
			// Keys iterate in ascending order, so the first key above the current level ends the
			// scan; with keys 0, 1 and 3 at level 1, only the lists for 0 and 1 are added.
			if (startLevel > currentLevel) break;
			list.addAll(map.get(startLevel));
		}
		return list;
	}

}
