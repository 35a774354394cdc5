/*
 * Abstract content provider base holding a per-thread Boolean transaction flag.
 */
package com.zenrivel.songslknew;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
