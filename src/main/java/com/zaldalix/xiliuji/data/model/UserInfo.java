/*
 * Holds the single in-memory record of the current user and mirrors it to shared preferences as
 * JSON under PKEY_USER_INFO. The instance is built on the first call to getCurrentUserInfo and
 * restores itself from the stored JSON; persist writes it back and remove deletes the stored copy.
 * Both directions use reflection over the class's own fields and handle only int and String
 * fields, so the long send-code times, the register type and mMeta are neither saved nor restored.
 */
package com.zaldalix.xiliuji.data.model;

import com.zaltador.android.Configuration;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
    public enum UserRegisterType {
        TYPE_EMAIL,
        TYPE_MOBILE,
    }

    public static class Meta implements Serializable {
        public int tf_l = 0;
        public int tf_r = 0;
        public int tf_s = 0;
        public int tf_w = 0;
        public int sat_m = 0;
        public int sat_r= 0;
        public int sat_w = 0;
        public int act_e = 0;
        public int act_m = 0;
        public int act_r = 0;
        public int act_sr = 0;
        public int hs_rank = 0;
        public float hs_gpa = 0.0f;
        public String hs = "";
        public int gender = 0;
        public String signature = "";
    }

    /**
     * Holder class: the instance is created only when getCurrentUserInfo first touches this class,
     * and class initialization makes that creation happen once.
     */
    private static class Internal {
        public static UserInfo instance = new UserInfo();
    }

    public static final String PKEY_USER_INFO = "com.xiliuji.user";

    public int xlj_uid = 0;
    public String xlj_ukey = null;
    public String mPassword = "";
    public String mUsername = "";
    public UserRegisterType mRegisterType = UserRegisterType.TYPE_MOBILE;
    public String mAuthCode = "";
    public String mNickName = "";
    public String mEmail = "";
    public String mMobile = "";
    public String mAvatar = "";

    public String mOpenIDQQ = "";
    public String mOpenIDWeibo = "";
    public String mOpenIDWeixin = "";

    public long mSendcodeTimeEmail = 0;
    public long mSendcodeTimePhone = 0;
    public int mMinIntervalSendCode = 60; // 默认发送验证码的可重发时间间隔为60秒

    public int mFansCnt = 0;
    public int mFuhrernCnt = 0;
    public int mPostCnt = 0;

    public Meta mMeta = new Meta();

    /**
     * Needs Configuration.sharedPreferences to be set up before the first getCurrentUserInfo call;
     * an empty stored string leaves all defaults.
     */
    private UserInfo() {
        String json = Configuration.sharedPreferences.getString(PKEY_USER_INFO, "");
        if (json.length() > 0) {
            loadFromJson(json);
        }
    }

    /**
     * Logged in only when the uid is nonzero and a key is present; a null key is left out of
     * toJson's output, so after a reload it stays null.
     */
    public boolean isLogin() {
        return xlj_uid != 0 && xlj_ukey != null;
    }

    private JSONObject toJson() {
        Class<?> klass = this.getClass();
        JSONObject obj = new JSONObject();
        Field[] fields = klass.getDeclaredFields();
        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    if (field.getType() == int.class) {
                        obj.put(field.getName(), field.getInt(this));
                    } else if (field.getType() == String.class) {
                        obj.put(field.getName(), field.get(this));
                    }
                } catch (Exception e) {
                    // pass through
                }
            }
        }
        return obj;
    }

    public void persist() {
        JSONObject obj = this.toJson();
        // commit writes synchronously on the calling thread.
        Configuration.sharedPreferences.edit().putString(PKEY_USER_INFO, obj.toString()).commit();
    }

    public void remove() {
        Configuration.sharedPreferences.edit().remove(PKEY_USER_INFO).commit();
    }

    public void loadFromJson(String json) {
        Class<?> klass = this.getClass();
        Field[] fields = klass.getDeclaredFields();
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON leaves every field unchanged.
            return;
        }

        for (Field field : fields) {
            String fieldName = field.getName();
            Class<?> t = field.getType();
            try {
                // Keys absent from the JSON keep the field's current value; per-field errors such
                // as a type mismatch are swallowed and the loop moves on.
                if (!obj.has(fieldName)) {
                    continue;
                }
                if (t == int.class) {
                    field.setInt(this, obj.getInt(fieldName));
                } else if (t == String.class) {
                    field.set(this, obj.getString(fieldName));
                }
            } catch (Exception e) {
                // pass through
            }
        }
    }

    public static UserInfo getCurrentUserInfo() {
        return Internal.instance;
    }
}
