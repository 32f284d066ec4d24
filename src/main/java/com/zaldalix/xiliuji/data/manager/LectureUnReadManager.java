/*
 * Records and checks, per logged-in user, which lecture messages have been seen, through a
 * process-wide singleton that wraps an ORMLite DAO for LectureUnReadTable. addRecord inserts a row
 * for the current user's uid and the message id, and isMessageRead reports whether such a row
 * exists. If the DAO could not be obtained, both methods quietly do nothing and report false.
 */
package com.zaldalix.xiliuji.data.manager;

import android.content.Context;

import com.zaltador.android.tools.Loger;
import com.j256.ormlite.dao.Dao;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.LectureMessage;
import com.zaldalix.xiliuji.data.model.chat.LectureUnReadTable;

import java.sql.SQLException;
import java.util.List;

public class LectureUnReadManager {
    private static LectureUnReadManager mInstance = null;

    private DatabaseHelper helper = null;
    private Dao<LectureUnReadTable, Integer> lectureUnReadDao = null;

    /**
     * Synchronized so only one instance is ever built; the context is used only on the first call.
     */
    synchronized public static LectureUnReadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LectureUnReadManager(context);
        }

        return mInstance;
    }

    private LectureUnReadManager(Context context) {
        helper = DatabaseHelper.getHelper(context);

        try {
            // On failure the DAO stays null, and every public method checks for that before
            // touching the database.
            lectureUnReadDao = helper.getDao(LectureUnReadTable.class);
        } catch (SQLException e) {
            Loger.e("LectureUnReadManager.helper.getDao error", e);
        }
    }

    /**
     * Does not look for an existing row first, so repeated calls for one message may add more
     * rows; a database error is printed and ignored.
     */
    public void addRecord(final LectureMessage lectureMessage) {
        if (lectureUnReadDao != null) {
            final LectureUnReadTable lectureUnReadTable = new LectureUnReadTable();
            lectureUnReadTable.userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
            lectureUnReadTable.messageId = lectureMessage.id;
            lectureUnReadTable.date = System.currentTimeMillis();

            try {
                lectureUnReadDao.create(lectureUnReadTable);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isMessageRead(final LectureMessage lectureMessage) {
        if (lectureUnReadDao != null) {
            final String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
            final String messageId = lectureMessage.id;

            try {
                List<LectureUnReadTable> results = lectureUnReadDao.queryBuilder()
                        .limit(1L)
                        .where()
                        .eq("userId", userId)
                        .and()
                        .eq("messageId", messageId)
                        .query();
                // With limit 1, a size of one means at least one matching row exists.
                if (results != null && results.size() == 1) {
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
