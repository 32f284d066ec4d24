/*
 * Pages through the stored letters of one session for the logged-in user and saves letters,
 * through a singleton wrapping an ORMLite DAO for LetterTable. Each page holds up to
 * HISTORY_LIST_SIZE letters, highest letterId first, and older pages are fetched by passing the
 * smallest letterId already shown. A static helper copies a stored row into a ChatMessage.
 */
package com.zaldalix.xiliuji.data.manager;

import android.content.Context;

import com.zaltador.android.tools.Loger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatMessage;
import com.zaldalix.xiliuji.data.model.chat.LetterTable;

import java.sql.SQLException;
import java.util.List;

public class LettersManager {
    /**
     * Page size for getLettersBySessionId.
     */
    private static final long HISTORY_LIST_SIZE = 50;

    private static LettersManager mInstance = null;

    private DatabaseHelper helper = null;
    private Dao<LetterTable, Integer> lettersDao = null;

    synchronized public static LettersManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LettersManager(context);
        }

        return mInstance;
    }

    private LettersManager(Context context) {
        helper = DatabaseHelper.getHelper(context);

        try {
            lettersDao = helper.getDao(LetterTable.class);
        } catch (SQLException e) {
            Loger.e("LettersManager helper.getDao error", e);
        }
    }

    public List<LetterTable> getLettersBySessionId(final String sessionId) {
        // Fetches the newest page; a lastPos of zero adds no letterId bound.
        return getLettersBySessionId(sessionId, 0);
    }

    /**
     * Rows are matched on the user's mUsername, not the numeric uid used by the session managers.
     * Returns null when the DAO is missing or the query fails.
     */
    public List<LetterTable> getLettersBySessionId(final String sessionId, int lastPos) {
        if (lettersDao != null) {
            final String userId = UserInfo.getCurrentUserInfo().mUsername;

            try {
                QueryBuilder<LetterTable, Integer> queryBuilder = lettersDao.queryBuilder()
                        .limit(HISTORY_LIST_SIZE)
                        .orderBy("letterId", false);
                Where<LetterTable, Integer> where = queryBuilder.where()
                        .eq("userId", userId)
                        .and()
                        .eq("sessionId", sessionId);
                // For older history only letters below lastPos are kept: if the last page ended at
                // letterId 71, passing 71 yields up to 50 letters from 70 downward.
                if(lastPos > 0) {
                    where = where.and().lt("letterId", lastPos);
                }
                // where.query() runs the whole builder, so the limit and ordering set above still
                // apply.
                List<LetterTable> letters = where.query();

                if (letters != null) {
                    return letters;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void saveLetter(final LetterTable letter) {
        if (lettersDao != null && letter != null) {
            try {
                // Inserts when the id is not stored yet and updates otherwise; null letters and a
                // missing DAO are ignored.
                lettersDao.createOrUpdate(letter);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies seven display fields into a new ChatMessage; a null row gives null.
     */
    public static ChatMessage convertTableToChatMessage(final LetterTable letterTable) {
        if (letterTable != null) {
            final ChatMessage message = new ChatMessage();
            message.id = letterTable.id;
            message.messageType = letterTable.messageType;
            message.status = letterTable.status;
            message.from = letterTable.from;
            message.contentType = letterTable.contentType;
            message.content = letterTable.content;
            message.meta = letterTable.meta;
            return message;
        }

        return null;
    }
}
