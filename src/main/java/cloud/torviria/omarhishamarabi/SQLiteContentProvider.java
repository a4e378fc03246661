package cloud.torviria.omarhishamarabi;

import android.content.ContentProvider;

/**
 * Base class for SQLite-backed content providers.
 *
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Holds a separate value per thread, so each thread tracks its own transaction state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
