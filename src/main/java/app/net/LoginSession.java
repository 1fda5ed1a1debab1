/*
 * Keeps the current user's login state in memory and mirrors parts of it into a private
 * SharedPreferences file named "login_state". The single instance is built during class
 * initialization and at once runs loadFromPrefs, so AppSession must supply a usable context before
 * LoginSession is first touched. Setters such as setAccountData and setSessionData change only
 * memory; the save methods write the values out, each only when its required fields are non-null.
 * The visitor, VIP end time, points and guide flags are read from preferences on every call rather
 * than cached. Several profile fields are static, so they belong to the class rather than the
 * instance.
 */
package app.net;

import android.content.SharedPreferences;

import java.util.Date;

public class LoginSession {
    private static final String GUIDER_KEY = "is_guider";
    private static final String GUIDE_TIME_KEY = "guide_time";
    private static final String VIP_END_TIME_KEY = "vip_end_time";
    private static final String POINTS_VALUE_KEY = "points_value";
    private static final String NOTIFIED_KEY = "is_notified";
    private static final String STUDY_VOUCHER_KEY = "study_voucher";
    /**
     * Static: these values live on the class. loadFromPrefs and the setters write them alongside
     * the instance fields.
     */
    private static String tsex;
    private static String year;
    private static String star;
    private static String registerTime;
    private static Boolean fresh;
    private static final String LOGIN_STATE_PREF = "login_state";
    private static final String TOKEN_KEY = "token";
    private static final String USER_NAME_KEY = "user_name";
    private static final String USER_SEX_KEY = "user_sex";
    private static final String USER_UID_KEY = "user_uid";
    private static final String USER_ACCID_KEY = "user_accid";
    private static final String USER_ACCTOKEN_KEY = "user_accToken";
    private static final String USER_TSEX_KEY = "user_tsex";
    private static final String USER_YEAR_KEY = "user_year";
    private static final String USER_STAR_KEY = "user_star";
    private static final String REGISTER_TIME_KEY = "register_time";
    private static final String AVATAR_ID_KEY = "avatar_id";
    private static final String AVATAR_RING_KEY = "avatar_ring";
    private static final String IS_FRESH_KEY = "is_fresh";
    private static final String IS_VISITOR_KEY = "is_visitor";
    private static Boolean visitor;
    /**
     * The chained assignment sets both visitor and guider to FALSE. The static visitor field is
     * only memory state; isVisitor reads the preference instead.
     */
    private static Boolean guider = LoginSession.visitor = Boolean.FALSE;
    /**
     * Static initializers run in textual order, so the Boolean fields above are set before this
     * constructor calls loadFromPrefs.
     */
    private static LoginSession instance = new LoginSession();
    private int avatarRing;
    private int studyVoucher;
    private boolean loggedIn;
    private String token;
    private String userName;
    private boolean dataLoaded;
    private String sex;
    private String uid;
    private String accid;
    private String accToken;
    private int avatarId;

    private LoginSession() {
        this.loadFromPrefs();
    }

    /**
     * Removes every key in the file, token included, but in-memory fields keep their values until
     * loadFromPrefs runs again; apply() writes asynchronously.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.clear();
        editor.apply();
    }

    public static LoginSession getInstance() {
        return instance;
    }

    public static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and the file name matches LOGIN_STATE_PREF. Each call
        // fetches the preferences object from the context again.
        return AppSession.getContext().getSharedPreferences("login_state", 0);
    }

    /**
     * Compares the stored end time, in milliseconds, with the current clock. When nothing is
     * stored, the default 0 makes this false.
     */
    public boolean isVipActive() {
        long now = new Date().getTime();
        return this.getVipEndTime() > now;
    }

    /**
     * Memory only; the avatar id reaches preferences through saveUserInfo.
     */
    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    /**
     * Unlike setAvatarId, this writes to preferences at once.
     */
    public void setAvatarRing(int avatarRing) {
        this.avatarRing = avatarRing;
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putInt("avatar_ring", avatarRing).apply();
    }

    public void markNotFresh() {
        SharedPreferences preferences = LoginSession.prefs();
        LoginSession.fresh = Boolean.FALSE;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_fresh", LoginSession.fresh).apply();
    }

    public void clearGuider() {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putBoolean("is_guider", false).apply();
    }

    /**
     * Stores the passed value plus one instead of reading the stored count, so the caller must
     * pass the current value. For example, if getGuideTime() returns 2, passing 2 stores 3.
     */
    public void incrementGuideTime(int guideTime) {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putInt("guide_time", guideTime + 1).apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setNotified() {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putBoolean("is_notified", true).apply();
    }

    /**
     * A null argument fails on unboxing before anything is written.
     */
    public void setPointsValue(Long pointsValue) {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putLong("points_value", pointsValue.longValue()).apply();
    }

    public void setStudyVoucher(int studyVoucher) {
        this.studyVoucher = studyVoucher;
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putInt("study_voucher", studyVoucher).apply();
    }

    /**
     * Sets profile fields in memory and clears the static visitor flag. Nothing is persisted until
     * saveUserInfo or saveProfile runs.
     */
    public void setSessionData(String userName, String year, String sex, String star, String tsex) {
        this.userName = userName;
        LoginSession.year = year;
        this.sex = sex;
        LoginSession.star = star;
        LoginSession.tsex = tsex;
        LoginSession.visitor = Boolean.FALSE;
    }

    public void setSessionDataWithAvatar(String userName, String year, String sex, String star, String tsex, int avatarId) {
        this.userName = userName;
        LoginSession.year = year;
        this.sex = sex;
        LoginSession.star = star;
        LoginSession.tsex = tsex;
        this.avatarId = avatarId;
        LoginSession.visitor = Boolean.FALSE;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * saveAccount does not check accToken, so it may stay null while token, uid, accid and
     * registerTime are required.
     */
    public void setAccountData(String token, String uid, String accid, String accToken, String registerTime) {
        this.token = token;
        this.uid = uid;
        this.accid = accid;
        LoginSession.registerTime = registerTime;
        this.accToken = accToken;
        LoginSession.visitor = Boolean.FALSE;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStar(String star) {
        LoginSession.star = star;
    }

    public void setTsex(String tsex) {
        LoginSession.tsex = tsex;
    }

    public void setYear(String year) {
        LoginSession.year = year;
    }

    /**
     * Input below 100,000,000,000 is treated as seconds, so 1,700,000,000 is stored as
     * 1,700,000,000,000. A value at or above that threshold is stored unchanged. A null argument
     * throws on unboxing.
     */
    public void setVipEndTime(Long vipEndTime) {
        // values given in seconds are converted to milliseconds
        if(vipEndTime < 100000000000L) {
            vipEndTime *= 1000;
        }

        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putLong("vip_end_time", vipEndTime).apply();
    }

    /**
     * Only the preference is written; the static visitor field is left alone, and isVisitor reads
     * this preference.
     */
    public void setVisitor(Boolean visitor) {
        SharedPreferences.Editor editor = LoginSession.prefs().edit();
        editor.putBoolean("is_visitor", visitor).apply();
    }

    /**
     * Fills a guest session in memory with a fixed display name and avatar id 1; saveVisitor
     * persists it.
     */
    public void setVisitorSession(String token, String uid, String registerTime) {
        this.token = token;
        this.uid = uid;
        this.userName = "\u8FC7\u5BA2";
        this.avatarId = 1;
        LoginSession.registerTime = registerTime;
        LoginSession.visitor = Boolean.TRUE;
    }

    /**
     * Writes nothing unless all five profile values are non-null. When it does write, it also
     * records is_visitor false, so saving a profile ends visitor mode.
     */
    public void saveUserInfo() {
        SharedPreferences preferences = LoginSession.prefs();
        if(this.userName != null && this.sex != null && LoginSession.year != null && LoginSession.star != null && LoginSession.tsex != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_name", this.userName).putString("user_sex", this.sex).putString("user_year", LoginSession.year).putString("user_star", LoginSession.star).putString("user_tsex", LoginSession.tsex).putInt("avatar_id", this.avatarId).putBoolean("is_visitor", false).apply();
        }
    }

    /**
     * Requires four values (tsex is not one of them) and writes neither avatar_id nor is_visitor,
     * so the visitor state stays as it was.
     */
    public void saveProfile() {
        SharedPreferences preferences = LoginSession.prefs();
        if(this.userName == null || this.sex == null || LoginSession.year == null || LoginSession.star == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_name", this.userName).putString("user_sex", this.sex).putString("user_year", LoginSession.year).putString("user_star", LoginSession.star).apply();
    }

    /**
     * Makes two separate writes. The account keys are saved once the four required values are
     * present, but the profile keys are saved only if saveUserInfo's checks also pass. An account
     * can therefore be stored without a profile, and loadFromPrefs then reports loggedIn with
     * dataLoaded false.
     */
    public void saveAccount() {
        SharedPreferences preferences = LoginSession.prefs();
        if(this.token == null || this.uid == null || this.accid == null || LoginSession.registerTime == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", this.token).putString("user_uid", this.uid).putString("user_accid", this.accid).putString("user_accToken", this.accToken).putString("register_time", LoginSession.registerTime).putBoolean("is_visitor", false).apply();
        this.saveUserInfo();
    }

    /**
     * Writes the visitor keys, then sets is_visitor true in a second write. Because loadFromPrefs
     * checks that flag first, later loads report not logged in even though a token is stored.
     */
    public void saveVisitor() {
        SharedPreferences preferences = LoginSession.prefs();
        if(this.token == null || this.uid == null || LoginSession.registerTime == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", this.token).putString("user_uid", this.uid).putString("register_time", LoginSession.registerTime).putString("user_name", "\u8FC7\u5BA2").apply();
        this.setVisitor(Boolean.TRUE);
    }

    /**
     * Resolves the state in this order. If the visitor flag is set, the session is neither logged
     * in nor loaded, and other fields are untouched. With no token, it is not logged in. With a
     * token but no sex, it is logged in but the profile is not loaded. With both, every field is
     * read, using defaults for absent keys.
     */
    public void loadFromPrefs() {
        SharedPreferences preferences = LoginSession.prefs();
        if(this.isVisitor()) {
            this.loggedIn = false;
            this.dataLoaded = false;
            return;
        }

        this.token = preferences.getString("token", null);
        this.sex = preferences.getString("user_sex", null);
        // On this path dataLoaded keeps its previous value.
        if(this.token == null) {
            this.loggedIn = false;
            return;
        }

        if(this.sex == null) {
            this.loggedIn = true;
            this.dataLoaded = false;
            return;
        }

        this.loggedIn = true;
        this.dataLoaded = true;
        // Defaults apply only to keys absent from the file. The sex read below cannot fall back to
        // its default, because the check above already found a stored value.
        this.userName = preferences.getString("user_name", "00");
        this.sex = preferences.getString("user_sex", "M");
        this.uid = preferences.getString("user_uid", "00");
        this.accid = preferences.getString("user_accid", "00");
        this.accToken = preferences.getString("user_accToken", "00");
        LoginSession.tsex = preferences.getString("user_tsex", "M");
        LoginSession.star = preferences.getString("user_star", "10");
        LoginSession.registerTime = preferences.getString("register_time", "00");
        LoginSession.year = preferences.getString("user_year", "1995");
        this.avatarId = preferences.getInt("avatar_id", 1);
        this.avatarRing = preferences.getInt("avatar_ring", 0);
        this.studyVoucher = preferences.getInt("study_voucher", 0);
    }

    public String getAccid() {
        return this.accid;
    }

    public String getAccToken() {
        return this.accToken;
    }

    public int getAvatarId() {
        return this.avatarId;
    }

    public int getAvatarRing() {
        return this.avatarRing;
    }

    /**
     * Reads the preference on each call with default true, so the user counts as fresh until
     * markNotFresh stores false. The result is also cached in the static field.
     */
    public Boolean getFresh() {
        LoginSession.fresh = Boolean.valueOf(LoginSession.prefs().getBoolean("is_fresh", true));
        return LoginSession.fresh;
    }

    /**
     * Same pattern with default true; clearGuider stores false.
     */
    public Boolean getGuider() {
        LoginSession.guider = Boolean.valueOf(LoginSession.prefs().getBoolean("is_guider", true));
        return LoginSession.guider;
    }

    public Integer getGuideTime() {
        return Integer.valueOf(LoginSession.prefs().getInt("guide_time", 0));
    }

    /**
     * In-memory flag set by loadFromPrefs or setLoggedIn; it does not re-read preferences.
     */
    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public Boolean getNotified() {
        return LoginSession.prefs().getBoolean("is_notified", false);
    }

    public long getPointsValue() {
        return LoginSession.prefs().getLong("points_value", 0);
    }

    public String getRegisterTime() {
        return LoginSession.registerTime;
    }

    public boolean isDataLoaded() {
        return this.dataLoaded;
    }

    public int getStudyVoucher() {
        return this.studyVoucher;
    }

    public String getToken() {
        return this.token;
    }

    public String getUid() {
        return this.uid;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getSex() {
        return this.sex;
    }

    public String getStar() {
        return LoginSession.star;
    }

    public String getTsex() {
        return LoginSession.tsex;
    }

    public String getYear() {
        return LoginSession.year;
    }

    /**
     * Stored in milliseconds by setVipEndTime; returns 0 when never set.
     */
    public long getVipEndTime() {
        return LoginSession.prefs().getLong("vip_end_time", 0);
    }

    /**
     * Reads the preference with default false, not the static visitor field that the session
     * setters change.
     */
    public Boolean isVisitor() {
        return Boolean.valueOf(LoginSession.prefs().getBoolean("is_visitor", false));
    }
}
