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
 * Runs one Room query and maps the rows to DownloadEntity. Mode 0 returns every row as a list,
 * mode 1 does the same through queryList(), and any other mode returns only the first row. Each
 * mode releases the query at a different point.
 */
public final class DownloadQueryTask implements Callable {
    public final int mode;
    public final DownloadDao dao;
    public final RoomSQLiteQuery roomQuery;

    public DownloadQueryTask(DownloadDao dao, RoomSQLiteQuery roomQuery, int mode) {
        this.mode = mode;
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    @Override
    public final Object call() {
        // Every mode other than 0 and 1 falls through to the single-row branch, so an unknown mode
        // never fails here.
        int i = this.mode;
        if (i == 0) {
            Cursor query = DBUtil.query(this.dao.database, this.roomQuery, false, null);
            try {
                // Columns are looked up by name, so column order in the query does not matter. A
                // missing column throws before any row is read.
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "url");
                int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "file_name");
                int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "mime_type");
                int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "destination_path");
                int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "temp_path");
                int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "status");
                int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "downloaded_bytes");
                int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "total_bytes");
                int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "supports_resume");
                int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "last_updated");
                int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "cookies");
                int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "user_agent");
                // Presizing to getCount() avoids regrowth; an empty result gives an empty list,
                // never null.
                ArrayList arrayList = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    // Only destination_path, temp_path, cookies and user_agent are null-checked.
                    // supports_resume is stored as an integer, so any non-zero value maps to true.
                    arrayList.add(new DownloadEntity(query.getString(columnIndexOrThrow), query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.getString(columnIndexOrThrow7), query.getLong(columnIndexOrThrow8), query.getLong(columnIndexOrThrow9), query.getInt(columnIndexOrThrow10) != 0, query.getLong(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13)));
                }
                return arrayList;
            } finally {
                // The finally block closes the cursor and releases the query even if mapping a row
                // throws, so mode 0 never reuses the query after this call.
                query.close();
                this.roomQuery.release();
            }
        } else if (i == 1) {
            return queryList();
        } else {
            Cursor query2 = DBUtil.query(this.dao.database, this.roomQuery, false, null);
            try {
                int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query2, "id");
                int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query2, "url");
                int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query2, "file_name");
                int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query2, "mime_type");
                int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query2, "destination_path");
                int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query2, "temp_path");
                int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query2, "status");
                int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query2, "downloaded_bytes");
                int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query2, "total_bytes");
                int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query2, "supports_resume");
                int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query2, "last_updated");
                int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query2, "cookies");
                int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query2, "user_agent");
                DownloadEntity entity = null;
                // Rows after the first are ignored. An empty result returns null, so callers must
                // handle a missing download.
                if (query2.moveToFirst()) {
                    entity = new DownloadEntity(query2.getString(columnIndexOrThrow14), query2.getString(columnIndexOrThrow15), query2.getString(columnIndexOrThrow16), query2.getString(columnIndexOrThrow17), query2.isNull(columnIndexOrThrow18) ? null : query2.getString(columnIndexOrThrow18), query2.isNull(columnIndexOrThrow19) ? null : query2.getString(columnIndexOrThrow19), query2.getString(columnIndexOrThrow20), query2.getLong(columnIndexOrThrow21), query2.getLong(columnIndexOrThrow22), query2.getInt(columnIndexOrThrow23) != 0, query2.getLong(columnIndexOrThrow24), query2.isNull(columnIndexOrThrow25) ? null : query2.getString(columnIndexOrThrow25), query2.isNull(columnIndexOrThrow26) ? null : query2.getString(columnIndexOrThrow26));
                }
                return entity;
            } finally {
                query2.close();
                // Released right after use, like mode 0; only mode 1 defers release.
                this.roomQuery.release();
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        // Only mode 1 releases here, because queryList() leaves its query unreleased. The other
        // modes already released in call(), so they only run the default finalization.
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
     * Shared list mapping, used by mode 1. The cursor is always closed, but the query is released
     * here only when mode is 0.
     */
    public final ArrayList<DownloadEntity> queryList() {
        Cursor query = DBUtil.query(this.dao.database, this.roomQuery, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "url");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "file_name");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "mime_type");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "destination_path");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "temp_path");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "status");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "downloaded_bytes");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "total_bytes");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "supports_resume");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "last_updated");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "cookies");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "user_agent");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new DownloadEntity(query.getString(columnIndexOrThrow), query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.getString(columnIndexOrThrow7), query.getLong(columnIndexOrThrow8), query.getLong(columnIndexOrThrow9), query.getInt(columnIndexOrThrow10) != 0, query.getLong(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13)));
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
