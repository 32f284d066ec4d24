/*
 * Stores and queries letter sessions for the logged-in user through a singleton wrapping an
 * ORMLite DAO for LetterSessionTable. Every query filters on the current user's numeric uid stored
 * as a string, and the list queries sort by lastDate, newest first. When the DAO is missing or a
 * query throws, readers return null, zero or a fallback, writers do nothing, and errors are only
 * printed. clearUnReadBySessionId reads a session and writes it back through
 * saveOrUpdateLetterSession.
 */
package com.zaldalix.xiliuji.data.manager;

import android.content.Context;

import com.zaltador.android.tools.Loger;
import com.j256.ormlite.dao.Dao;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.LetterSessionTable;

import java.sql.SQLException;
import java.util.List;

public class LetterSessionManager {
    private static LetterSessionManager mInstance = null;

    private DatabaseHelper helper = null;
    private Dao<LetterSessionTable, Integer> letterSessionDao = null;

    /**
     * Synchronized lazy singleton; the context passed on later calls is ignored.
     */
    synchronized public static LetterSessionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LetterSessionManager(context);
        }

        return mInstance;
    }

    private LetterSessionManager(Context context) {
        helper = DatabaseHelper.getHelper(context);

        try {
            // A failure leaves the DAO null, so the public methods fall back to their empty
            // results instead of throwing.
            letterSessionDao = helper.getDao(LetterSessionTable.class);
        } catch (SQLException e) {
            Loger.e("LetterSessionManager.helper.getDao error", e);
        }
    }

    /**
     * Returns the first page: the twenty sessions with the latest lastDate.
     */
    public List<LetterSessionTable> getSessionsByUid() {
        return getSessionsByUid(0, 20);
    }

    /**
     * Pages by offset and limit over the user's sessions in descending lastDate order, so offset
     * 20 with limit 20 yields the 21st to 40th newest. Returns null, not an empty list, when the
     * DAO is missing or the query fails.
     */
    public List<LetterSessionTable> getSessionsByUid(final long offset, final long limit) {
        if (letterSessionDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

            try {
                List<LetterSessionTable> sessions = letterSessionDao.queryBuilder()
                        .orderBy("lastDate", false)
                        .offset(offset)
                        .limit(limit)
                        .where()
                        .eq("userId", userId)
                        .query();

                if (sessions != null) {
                    return sessions;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the lastDate of the user's newest session, found by sorting descending and taking
     * one row.
     */
    public long getLastMsgTimestamp() {
        if (letterSessionDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

            try {
                List<LetterSessionTable> results = letterSessionDao.queryBuilder()
                        .orderBy("lastDate", false)
                        .limit(1L)
                        .where()
                        .eq("userId", userId)
                        .query();
                if (results != null && results.size() == 1) {
                    return results.get(0).lastDate;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // With no DAO, no sessions or a failed query, falls back to the current time in whole
        // seconds, e.g. 12,345,678 ms becomes 12,345.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Counts the current user's sessions with a COUNT query; returns 0 both when there are none
     * and on failure.
     */
    public long getSessionCountByUid() {
        if (letterSessionDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

            try {
                return letterSessionDao.queryBuilder()
                        .where()
                        .eq("userId", userId)
                        .countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns the first row matching both the user and the session id, or null if there is none or
     * the lookup fails.
     */
    public LetterSessionTable getSessionBySessionId(String sessionId) {
        if (letterSessionDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

            try {
                List<LetterSessionTable> result = letterSessionDao.queryBuilder()
                        .where()
                        .eq("userId", userId)
                        .and()
                        .eq("sessionId", sessionId)
                        .query();
                if (result != null && result.size() > 0) {
                    return result.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * createOrUpdate inserts the row when its id is not yet stored and updates it otherwise; a
     * null session or missing DAO makes this a no-op.
     */
    public void saveOrUpdateLetterSession(final LetterSessionTable session) {
        if (letterSessionDao != null && session != null) {
            try {
                letterSessionDao.createOrUpdate(session);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the unread count of the user's matching session to zero and writes it back; an
     * unknown session id changes nothing.
     */
    public void clearUnReadBySessionId(String sessionId) {
        if (letterSessionDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

            try {
                List<LetterSessionTable> resutl = letterSessionDao.queryBuilder()
                        .where()
                        .eq("userId", userId)
                        .and()
                        .eq("sessionId", sessionId)
                        .query();
                if (resutl != null && resutl.size() > 0) {
                    LetterSessionTable session = resutl.get(0);
                    if (session != null) {
                        session.unRead = 0;
                        saveOrUpdateLetterSession(session);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void truncateSessionTable() {
        // Goes through the helper rather than the DAO and empties the whole table, removing the
        // sessions of every user, not just the current one.
        helper.truncateTable(LetterSessionTable.class);
    }
}
