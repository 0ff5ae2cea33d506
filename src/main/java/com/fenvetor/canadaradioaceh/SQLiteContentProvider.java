/*
 * An abstract ContentProvider base holding a per-thread Boolean in applyingBatch.
 */
package com.fenvetor.canadaradioaceh;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();

}
