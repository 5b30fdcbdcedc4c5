/*
 * Abstract ContentProvider base that declares only a private per-thread transaction flag.
 */
package com.mivorio.dev603083.app845499;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag =
            new ThreadLocal<>();

}
