/*
 * Adapts one untyped delegate to several androidx interfaces: DataStore, EmojiCompat metadata
 * loading, ProfileInstaller diagnostics, SQLiteDriver and SupportSQLiteQuery. Each interface
 * method casts delegate to the type it needs and forwards to it, so the constructor that built the
 * object decides which methods can work; the others fail their cast. getFontLoadState,
 * onDiagnosticReceived and hasConnectionPool never touch the delegate.
 */
package androidx.lifecycle

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.platform.ImmutableBool
import androidx.datastore.core.DataStore
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.driver.SupportSQLiteConnection
import androidx.sqlite.driver.SupportSQLiteStatement
import androidx.work.impl.constraints.NetworkRequestConstraintController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import kotlinx.coroutines.flow.Flow
import kotlin.ResultKt
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReadWriteLock

class WeakReference : DataStore<Any?>, EmojiCompat.MetadataRepoLoader, ProfileInstaller.DiagnosticsCallback, SQLiteDriver, SupportSQLiteQuery {
    /**
     * Set by a constructor and read by every forwarding method; it is null after the no-argument
     * constructor or the Byte constructor given 10, and then any forwarding cast fails.
     */
    var delegate: Any?

    constructor(delegate: SupportSQLiteOpenHelper) {
        this.delegate = delegate
    }

    constructor(delegate: Any?, ignored: Boolean) {
        this.delegate = delegate
    }

    /**
     * Builds a mutable list of three battery-not-low controllers and one network controller from
     * the repo's fields, each cast to the tracker or Context type that controller takes; the
     * network controller ends up at index 3.
     */
    constructor(repo: MetadataRepo) {
        delegate = mutableListOf<ConstraintController<*>?>(
            BatteryNotLowController(repo.mEmojiCharArray as BatteryNotLowTracker, (1).toByte()),
            BatteryNotLowController(repo.mRootNode as BatteryNotLowTracker, (0).toByte()),
            BatteryNotLowController(repo.mTypeface as BatteryNotLowTracker, (2).toByte())
        ).apply {
            add(
                NetworkRequestConstraintController(
                    (repo.mMetadataList as Context)
                        .getSystemService(
                            Context.CONNECTIVITY_SERVICE
                        ) as ConnectivityManager
                )
            )
        }
    }

    /**
     * The byte picks the delegate: 10 gives null, 5 an AtomicInteger at 0, 13 an asynchronous
     * Handler on the main looper, and any other value an empty CopyOnWriteArrayList.
     */
    constructor(i: Byte) {
        delegate = when (i.toInt()) {
            10 -> null
            5 -> AtomicInteger(0)
            13 -> Handler.createAsync(Looper.getMainLooper())
            else -> CopyOnWriteArrayList<Any?>().also { HashMap<Any?, Any?>() }
        }
    }

    constructor() {
        this.delegate = null
    }

    override val data: Flow<Any?> get() = (delegate as DataStore<Any?>).data

    override suspend fun updateData(
        transform: suspend (t: Any?) -> Any?
    ): Any? = (delegate as DataStore<Any?>).updateData { transform(it) }

    /**
     * Returns a Compose state that reads true once EmojiCompat has loaded: a finished load gives a
     * fixed true, otherwise a mutable false that the callback flips. Only onInitialized is
     * overridden, so any other outcome leaves it false.
     */
    public fun getFontLoadState(): State<Boolean> {
        val ff = EmojiCompat.get()
        if (ff.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) return ImmutableBool(true)

        val state = mutableStateOf(false)

        val initCallback = object : EmojiCompat.InitCallback() {
            override fun onInitialized() {
                state.value = true
            }
        }

        val mEmojiCompatInitInitLock = ff.mInitLock as ReadWriteLock

        // The load state is read and the callback registered under the same write lock, so a load
        // finishing between the check and the add cannot leave the callback registered too late to
        // be called.
        mEmojiCompatInitInitLock.writeLock().lock()
        try {
            val mEmojiCompatInitLoadState = ff.mLoadState
            if (mEmojiCompatInitLoadState != 1 && mEmojiCompatInitLoadState != 2) {
                ff.mInitCallbacks.add(initCallback)
            } else {
                // Already finished: notify on the main thread right away
                ff.mMainHandler.post(EmojiCompat.ListenerDispatcher(listOf(initCallback), mEmojiCompatInitLoadState, null))
            }
        } finally {
            mEmojiCompatInitInitLock.writeLock().unlock()
        }
        return state
    }

    override fun load(r: ResultKt) {
        // The pool has no core threads and at most one worker, which may idle for 15 seconds
        // before it ends.
        val executor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(),
            ThreadFactory { runnable -> Thread(runnable, "EmojiCompatInitializer") }
        )
        executor.allowCoreThreadTimeOut(true)
        // The metadata is loaded on the single background thread
        executor.execute {
            try {
                (delegate as EmojiCompat.MetadataRepoLoader).load(r)
            } finally {
                // Shutting down in finally ends the pool after this single load even when load
                // throws, so each call to load makes and discards its own executor.
                executor.shutdown()
            }
        }
    }

    override fun onResultReceived(resultCode: Int, result: Any?) {
        // Maps the code to its constant name for the log message; an unlisted code such as 9 gives
        // an empty message.
        val diagnosticsOpCodeToName: String = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with result cast to the Throwable, e.g. 7 logs
        // RESULT_IO_EXCEPTION with its exception; all other codes log at debug level, and every
        // code is then passed on to the receiver.
        when (resultCode) {
            6,
            7,
            8 -> Log.e("ProfileInstaller", diagnosticsOpCodeToName, result as Throwable?)
            else -> Log.d("ProfileInstaller", diagnosticsOpCodeToName)
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    @Suppress("WRONG_NEWLINES")
    override fun open(fileName: String): SQLiteConnection = run {
        // A helper with no database name accepts only ":memory:"; a named helper accepts the same
        // path or any path with the same final file name.
        val h = delegate as SupportSQLiteOpenHelper
        val expectedDbName = h.databaseName
        if (expectedDbName == null) {
            if (fileName != ":memory:") {
                throw IllegalArgumentException("This driver is configured to open an in-memory database but a file-based named '$fileName' was requested.")
            }
        } else if (expectedDbName != fileName) {
            // Names may differ only in their directory part
            val ei = expectedDbName.lastIndexOf('/', expectedDbName.length-1)
            // Keeps the part after the last slash, e.g. "/data/db/app.db" gives "app.db", so a
            // request for "app.db" passes; a name with no slash is used whole.
            val eFileName = if (ei==-1) expectedDbName else expectedDbName.substring(ei+1, expectedDbName.length)
            val ai = fileName.lastIndexOf('/', fileName.length-1)
            val aFileName = if (ai==-1) fileName else fileName.substring(ai+1, fileName.length)
            if(eFileName != aFileName) {
                throw IllegalArgumentException("This driver is configured to open a database named '${h.databaseName}' but '$fileName' was requested.")
            }
        }
        // Every accepted request opens the helper's writable database; fileName only gates the
        // check above.
        SupportSQLiteConnection(h.writableDatabase)
    }

    // SupportSQLiteQuery:
    override fun bindTo(program: SupportSQLiteProgram) = (delegate as SupportSQLiteStatement.RowSQLiteStatement).run {
        // Binding positions start at 1, so slot 0 of the arrays is never read; the type at each
        // slot picks the bind call, and a type outside 1 to 5 leaves that position unbound.
        for (i in 1 until bindingTypes.size) {
            when (bindingTypes[i]) {
                1 -> program.bindLong(i, longBindings[i])
                2 -> program.bindDouble(i, doubleBindings[i])
                3 -> program.bindString(i, stringBindings[i]!!)
                4 -> program.bindBlob(i, blobBindings[i]!!)
                5 -> program.bindNull(i)
            }
        }
    }
    override val sql: String get() = (delegate as SupportSQLiteStatement.RowSQLiteStatement).sql
    override fun hasConnectionPool() = true
}
