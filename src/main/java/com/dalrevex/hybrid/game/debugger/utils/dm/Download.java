/*
 * Shared constants for the download package: timeouts, concurrency and size limits, and the int
 * codes used for task state, failure reasons, pre-start decisions and download modes.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * description: 常量类
 *
 */

public final class Download {

    /**
     * Thirty seconds in milliseconds (30 * 1000 = 30000), used as the connect, read and write
     * timeout of the shared client.
     */
    static final int OPERATION_TIMEOUT = 30 * 1000;

    static final int REQUEST_NUM_LIMIT = 3;

    /**
     * Two MiB, 2 * 1024 * 1024 = 2097152 bytes; a smaller body is never split into ranged
     * segments.
     */
    static final long MULTI_DOWNLOAD_MIN_SIZE = 2 * 1024 * 1024;

    static final int MULTI_DOWNLOAD_CORE = 2;

    static final int DEFAULT_TRY_NUM = 3;

    static final int PROGRESS_DURATION_LIMIT = 100;

    @Retention(RetentionPolicy.SOURCE)
    @interface DownloadMode {
    }

    public static final class State {
        public static final int IDLE = 0;
        public static final int PENDING = 1;
        public static final int ING = 2;
        public static final int SUCCESS = 3;
        public static final int FAILED = 4;
        public static final int CANCEL = 5;
    }

    static final int FINISH_LIST_MAX_SIZE = 100;

    /**
     * Return codes of DownloadManager.handleDownloadTask: start the download now, fail it as a
     * duplicate, or let it wait in the queue.
     */
    static final int PRE_STATE_DOWNLOAD_NOW = 0;

    static final int PRE_STATE_DUPLICATE = 1;

    static final int PRE_STATE_PENDING = 2;

    public static final class Error {
        public static final int LACK_PARAMS = 1;
        public static final int URL_NOT_FORMAT = 2;
        public static final int PATH_NOT_FORMAT = 3;
        public static final int REQUEST_FAILED = 4;
        public static final int RESPONSE_EMPTY = 5;
        public static final int READ_FAILED = 6;
        public static final int DUPLICATE = 7;
    }

    public static final class Mode {
        public static final int NORMAL = 1;
        public static final int RESUME = 1 << 1;
        /**
         * Evaluates to 3 (2 | 1); RequestBuilder.build matches modes by exact value, so 3 selects
         * the multi-segment path.
         */
        public static final int MULTI = 1 << 1 | 1;
        public static final int NORMAL_INSPECTOR = 1 << 2;

    }
}
