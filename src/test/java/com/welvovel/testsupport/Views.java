/*
 * Collects, in pre-order, the views of a tree that are instances of a given class. `all` gathers
 * every match starting from the root itself, and `first` returns the earliest match or null.
 */
package com.welvovel.testsupport;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Finds the views of a screen by class, as a user would see them. */
public final class Views {

	private Views() {
	}

	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	public static <T extends View> T first(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Each view is tested before its children, so a matching root comes first. A null view matches
	 * nothing and has no children, so `all(null, type)` gives an empty list.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}
}
