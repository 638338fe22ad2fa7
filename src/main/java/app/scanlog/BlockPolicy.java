/*
 * Holds the one-time setup SQL and the actions for blocked dots; IF NOT EXISTS lets the index
 * statements run again without error.
 */
package app.scanlog;

/**
 * What happens to a blocked dot, and the statements that ready the local store on the first start.
 */
public class BlockPolicy {

    /**
     * Run once on the database that ScannerDbHelper has just made: indexes for the lookups that
     * a scan makes by dot id and by dot sequence.
     */
    public static final String[] createQueries = new String[] {
        "CREATE INDEX IF NOT EXISTS IDX_DOT_INFO_DOT_ID ON DOT_INFO (DOT_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_DOT_METADATA_DOT_SEQ ON DOT_METADATA (DOT_SEQ)",
        "CREATE INDEX IF NOT EXISTS IDX_DOT_OFFLINE_INFO_DOT_SEQ ON DOT_OFFLINE_INFO (DOT_SEQ)"
    };

    /** SKIP and NOACTION do nothing, WARN shows a warning, UNKNOWN handles the dot as usual. */
    public enum BlockAction {
        /**
         * ActionHistorySet holds these names in lowercase, so renaming a constant means changing
         * that set too.
         */
        SKIP, WARN, NOACTION, UNKNOWN
    }
}
