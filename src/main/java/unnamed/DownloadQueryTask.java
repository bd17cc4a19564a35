/*
 * Runs a Room query against the DAO's database and turns each result row into a DownloadEntity,
 * with the result shape chosen by the mode given at construction. Modes 0 and 1 both return a list
 * of every row: mode 0 builds it inside call(), and mode 1 builds it through queryList(). Any
 * other mode returns the first row only, or null when nothing matches. Modes 0 and the single-row
 * mode release the RoomSQLiteQuery in call() once the cursor is closed, while mode 1 holds it
 * until finalize().
 */
package unnamed;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.app.chromux.download.DownloadDao;
import com.app.chromux.download.DownloadEntity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The Callable result is a raw Object: an ArrayList of DownloadEntity in modes 0 and 1, and a
 * single DownloadEntity or null otherwise.
 */
public final class DownloadQueryTask implements Callable {
    /**
     * Chooses the branch in call() and the release behaviour in queryList() and finalize(); 0 and
     * 1 mean list results, and any other value means a single-row result.
     */
    public final int mode;
    public final DownloadDao dao;
    /**
     * The bound SQL, whose result must contain all thirteen columns read below; it is released
     * back to Room after use, at a point that depends on mode.
     */
    public final RoomSQLiteQuery roomQuery;

    public DownloadQueryTask(DownloadDao dao, RoomSQLiteQuery roomQuery, int mode) {
        this.mode = mode;
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    @Override
    public final Object call() {
        if (this.mode == 0) {
            // Runs the query with no cancellation signal; the finally block closes the cursor
            // whatever happens while mapping.
            Cursor query = DBUtil.query(this.dao.database, this.roomQuery, false, null);
            try {
                // Column positions are looked up once by name before iterating, so column order in
                // the SELECT does not matter; a missing column throws before any row is read.
                int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
                int urlIndex = CursorUtil.getColumnIndexOrThrow(query, "url");
                int fileNameIndex = CursorUtil.getColumnIndexOrThrow(query, "file_name");
                int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(query, "mime_type");
                int destinationPathIndex = CursorUtil.getColumnIndexOrThrow(query, "destination_path");
                int tempPathIndex = CursorUtil.getColumnIndexOrThrow(query, "temp_path");
                int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
                int downloadedBytesIndex = CursorUtil.getColumnIndexOrThrow(query, "downloaded_bytes");
                int totalBytesIndex = CursorUtil.getColumnIndexOrThrow(query, "total_bytes");
                int supportsResumeIndex = CursorUtil.getColumnIndexOrThrow(query, "supports_resume");
                int lastUpdatedIndex = CursorUtil.getColumnIndexOrThrow(query, "last_updated");
                int cookiesIndex = CursorUtil.getColumnIndexOrThrow(query, "cookies");
                int userAgentIndex = CursorUtil.getColumnIndexOrThrow(query, "user_agent");
                // Sized to the row count so the list never has to grow while filling; a query with
                // zero rows gives an empty list, not null.
                ArrayList arrayList = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    // Only destination_path, temp_path, cookies and user_agent are checked with
                    // isNull and mapped to null; supports_resume is stored as an integer, so 0
                    // becomes false and any nonzero value, such as 1, becomes true.
                    arrayList.add(new DownloadEntity(query.getString(idIndex), query.getString(urlIndex), query.getString(fileNameIndex), query.getString(mimeTypeIndex), query.isNull(destinationPathIndex) ? null : query.getString(destinationPathIndex), query.isNull(tempPathIndex) ? null : query.getString(tempPathIndex), query.getString(statusIndex), query.getLong(downloadedBytesIndex), query.getLong(totalBytesIndex), query.getInt(supportsResumeIndex) != 0, query.getLong(lastUpdatedIndex), query.isNull(cookiesIndex) ? null : query.getString(cookiesIndex), query.isNull(userAgentIndex) ? null : query.getString(userAgentIndex)));
                }
                return arrayList;
            } finally {
                // Both steps run even when a column lookup or row mapping throws, so a failed read
                // still closes the cursor and releases the query.
                query.close();
                this.roomQuery.release();
            }
        } else if (this.mode == 1) {
            // Delegates to queryList(), which closes the cursor but leaves roomQuery held.
            return queryList();
        } else {
            // Any mode other than 0 or 1 expects at most one matching row.
            Cursor query2 = DBUtil.query(this.dao.database, this.roomQuery, false, null);
            try {
                int idIndex = CursorUtil.getColumnIndexOrThrow(query2, "id");
                int urlIndex = CursorUtil.getColumnIndexOrThrow(query2, "url");
                int fileNameIndex = CursorUtil.getColumnIndexOrThrow(query2, "file_name");
                int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(query2, "mime_type");
                int destinationPathIndex = CursorUtil.getColumnIndexOrThrow(query2, "destination_path");
                int tempPathIndex = CursorUtil.getColumnIndexOrThrow(query2, "temp_path");
                int statusIndex = CursorUtil.getColumnIndexOrThrow(query2, "status");
                int downloadedBytesIndex = CursorUtil.getColumnIndexOrThrow(query2, "downloaded_bytes");
                int totalBytesIndex = CursorUtil.getColumnIndexOrThrow(query2, "total_bytes");
                int supportsResumeIndex = CursorUtil.getColumnIndexOrThrow(query2, "supports_resume");
                int lastUpdatedIndex = CursorUtil.getColumnIndexOrThrow(query2, "last_updated");
                int cookiesIndex = CursorUtil.getColumnIndexOrThrow(query2, "cookies");
                int userAgentIndex = CursorUtil.getColumnIndexOrThrow(query2, "user_agent");
                DownloadEntity entity = null;
                // moveToFirst() is false for an empty result, which leaves entity null; with
                // several rows only the first is mapped, so a 3-row result returns the row at
                // position 0.
                if (query2.moveToFirst()) {
                    entity = new DownloadEntity(query2.getString(idIndex), query2.getString(urlIndex), query2.getString(fileNameIndex), query2.getString(mimeTypeIndex), query2.isNull(destinationPathIndex) ? null : query2.getString(destinationPathIndex), query2.isNull(tempPathIndex) ? null : query2.getString(tempPathIndex), query2.getString(statusIndex), query2.getLong(downloadedBytesIndex), query2.getLong(totalBytesIndex), query2.getInt(supportsResumeIndex) != 0, query2.getLong(lastUpdatedIndex), query2.isNull(cookiesIndex) ? null : query2.getString(cookiesIndex), query2.isNull(userAgentIndex) ? null : query2.getString(userAgentIndex));
                }
                return entity;
            } finally {
                query2.close();
                this.roomQuery.release();
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        // Mode 1 is the only case that releases roomQuery here, matching the release that
        // queryList() skips; other modes release it in call() and fall through to the default
        // finalizer.
        switch (this.mode) {
            case 1:
                this.roomQuery.release();
                return;
            default:
                super.finalize();
                return;
        }
    }

    /**
     * Maps every row of roomQuery to a DownloadEntity in cursor order, using the same mapping as
     * the mode 0 branch; if called directly, it releases the query itself only when mode is 0.
     */
    public final ArrayList<DownloadEntity> queryList() {
        Cursor query = DBUtil.query(this.dao.database, this.roomQuery, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int urlIndex = CursorUtil.getColumnIndexOrThrow(query, "url");
            int fileNameIndex = CursorUtil.getColumnIndexOrThrow(query, "file_name");
            int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(query, "mime_type");
            int destinationPathIndex = CursorUtil.getColumnIndexOrThrow(query, "destination_path");
            int tempPathIndex = CursorUtil.getColumnIndexOrThrow(query, "temp_path");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int downloadedBytesIndex = CursorUtil.getColumnIndexOrThrow(query, "downloaded_bytes");
            int totalBytesIndex = CursorUtil.getColumnIndexOrThrow(query, "total_bytes");
            int supportsResumeIndex = CursorUtil.getColumnIndexOrThrow(query, "supports_resume");
            int lastUpdatedIndex = CursorUtil.getColumnIndexOrThrow(query, "last_updated");
            int cookiesIndex = CursorUtil.getColumnIndexOrThrow(query, "cookies");
            int userAgentIndex = CursorUtil.getColumnIndexOrThrow(query, "user_agent");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new DownloadEntity(query.getString(idIndex), query.getString(urlIndex), query.getString(fileNameIndex), query.getString(mimeTypeIndex), query.isNull(destinationPathIndex) ? null : query.getString(destinationPathIndex), query.isNull(tempPathIndex) ? null : query.getString(tempPathIndex), query.getString(statusIndex), query.getLong(downloadedBytesIndex), query.getLong(totalBytesIndex), query.getInt(supportsResumeIndex) != 0, query.getLong(lastUpdatedIndex), query.isNull(cookiesIndex) ? null : query.getString(cookiesIndex), query.isNull(userAgentIndex) ? null : query.getString(userAgentIndex)));
            }
            return arrayList;
        } finally {
            query.close();
            // mode 1 keeps the query alive until finalize() releases it
            if (this.mode == 0) {
                this.roomQuery.release();
            }
        }
    }
}
