/*
 * Keeps the signed-in user's session as a single process-wide instance and mirrors it into a
 * private SharedPreferences file named by PREFS_NAME. Setters and the save* methods change only
 * memory, and the persist* methods write to preferences. loadFromPrefs runs once when the class
 * initialises, reading those values back to decide loggedIn and profileComplete. The visitor,
 * fresh, guider, guide-time, VIP and points values live only in preferences and are read again on
 * every call. Because the instance is built in a static initializer, AccountSession.getContext()
 * must already return a context the first time this class is touched.
 */
package com.caltato.cozyou.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class UserSession {

    private String token;

    private String userName;


    /**
     * birthYear, star, registerTime and targetSex are static yet assigned through this, so they
     * belong to the class; the private constructor runs only once, so there is still just one set
     * of values.
     */
    private static String birthYear;

    private String sex;

    private static String star;

    private int avatarId;

    private String accId;


    private String accToken;

    private String uid;

    private static String registerTime;

    private static String targetSex;

    private boolean profileComplete;

    private boolean loggedIn;


    private static final String PREFS_NAME = "login_state";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_SEX = "user_sex";

    private static final String KEY_USER_UID = "user_uid";
    private static final String KEY_USER_ACCID = "user_accid";
    private static final String KEY_USER_ACC_TOKEN = "user_accToken";
    private static final String KEY_USER_TSEX = "user_tsex";
    private static final String KEY_USER_YEAR = "user_year";
    private static final String KEY_USER_STAR = "user_star";
    private static final String KEY_REGISTER_TIME = "register_time";
    private static final String KEY_AVATAR_ID = "avatar_id";
    private static final String KEY_IS_FRESH = "is_fresh";
    private static final String KEY_IS_VISITOR = "is_visitor";
    private static final String KEY_IS_GUIDER = "is_guider";
    private static final String KEY_GUIDE_TIME = "guide_time";
    private static final String KEY_VIP_END_TIME = "vip_end_time";
    private static final String KEY_POINTS_VALUE = "points_value";

    /**
     * These Boolean fields are overwritten from preferences by isFresh and isGuider before being
     * returned; isVisitor() ignores its field and reads the preference directly.
     */
    private static Boolean isFresh;

    private static Boolean isVisitor = false;

    private static Boolean isGuider = false;


    private static UserSession INSTANCE;


    static{
        INSTANCE = new UserSession();
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    private UserSession(){
       loadFromPrefs();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getAccToken() {
        return accToken;
    }

    public String getAccId() {
        return accId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }


    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }


    public String getBirthYear() {
        return birthYear;
    }


    public void setTargetSex(String targetSex) {
        this.targetSex = targetSex;
    }


    public String getTargetSex() {
        return targetSex;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getUid() {
        return uid;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getStar() {
        return star;
    }

    public String getSex() {
        return sex;
    }

    public int getAvatarId(){
        return avatarId;
    }

    public void setAvatarId(int avatarId){
        this.avatarId = avatarId;
    }

    public String getRegisterTime(){
        return registerTime;
    }

    /**
     * Changes memory only, so persistLogin must follow for the values to survive a restart.
     * Setting isVisitor here writes the static field, not the KEY_IS_VISITOR preference that
     * isVisitor() reads.
     */
    public void saveLoginSession(String token, String uid, String accId, String accToken, String registerTime){
        this.token = token;
        this.uid = uid;
        this.accId = accId;
        this.registerTime = registerTime;
        this.accToken = accToken;
        this.isVisitor = false;
    }

    /**
     * A guest session gets a fixed display name and avatar 1 in memory; persistGuest then stores
     * the name and sets the visitor flag.
     */
    public void saveGuestSession(String token, String uid, String registerTime){
        this.token = token;
        this.uid = uid;
        this.userName = "过客";
        this.avatarId = 1;
        this.registerTime = registerTime;
        this.isVisitor = true;
    }

    public void saveProfile(String userName, String birthYear, String sex, String star, String tarSex){
        this.userName = userName;
        this.birthYear = birthYear;
        this.sex = sex;
        this.star = star;
        this.targetSex = tarSex;
        this.isVisitor = false;
    }

    public void saveProfileWithAvatar(String userName, String birthYear, String sex, String star, String tarSex,
                                      int avatarId){
        this.userName = userName;
        this.birthYear = birthYear;
        this.sex = sex;
        this.star = star;
        this.targetSex = tarSex;
        this.avatarId = avatarId;
        this.isVisitor = false;
    }


    public void persistLogin(){
        SharedPreferences prefs = getSharedPreferences();
        // Nothing is written unless token, uid, accId and registerTime are all set; accToken is
        // not checked. persistProfile then applies its own all-or-nothing check, so a login can be
        // stored without any profile.
        if(token==null || uid==null || accId==null || registerTime==null) return;
        prefs.edit().putString(KEY_TOKEN, token)
                .putString(KEY_USER_UID, uid)
                .putString(KEY_USER_ACCID, accId)
                .putString(KEY_USER_ACC_TOKEN, accToken)
                .putString(KEY_REGISTER_TIME, registerTime)
                .putBoolean(KEY_IS_VISITOR, false).apply();
        this.persistProfile();
    }

    public void persistGuest(){
        SharedPreferences prefs = getSharedPreferences();
        if(token==null || uid==null || registerTime==null) return;
        prefs.edit().putString(KEY_TOKEN, token)
                .putString(KEY_USER_UID, uid)
                .putString(KEY_REGISTER_TIME, registerTime)
                .putString(KEY_USER_NAME, "过客").apply();
        // The visitor flag goes through a separate apply instead of the edit above, so the two
        // writes commit independently.
        this.setVisitor(true);
    }

    public void persistProfile(){
        SharedPreferences prefs = getSharedPreferences();
        // All five profile strings must be non-null; if any one is missing nothing is written,
        // including the avatar id and the visitor flag.
        if(userName==null || sex==null || birthYear==null || star==null || targetSex==null) return;
        prefs.edit().putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_SEX, sex)
                .putString(KEY_USER_YEAR, birthYear)
                .putString(KEY_USER_STAR, star)
                .putString(KEY_USER_TSEX, targetSex)
                .putInt(KEY_AVATAR_ID, avatarId)
                .putBoolean(KEY_IS_VISITOR, false).apply();
    }

    public void persistProfileBasic(){
        SharedPreferences prefs = getSharedPreferences();
        if(userName==null || sex==null || birthYear==null || star==null) return;
        prefs.edit().putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_SEX, sex)
                .putString(KEY_USER_YEAR, birthYear)
                .putString(KEY_USER_STAR, star).apply();
    }

    public void setLoggedIn(boolean loggedIn){
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isProfileComplete() {
        return profileComplete;
    }


    public void loadFromPrefs(){
        SharedPreferences prefs = getSharedPreferences();
        // A stored visitor flag stops loading early: the session counts as logged out with an
        // incomplete profile, and the in-memory fields keep whatever they already held.
        if(isVisitor()){
            loggedIn = false;
            profileComplete = false;
            return;
        }else {
            this.token = prefs.getString(KEY_TOKEN, null);
            this.sex = prefs.getString(KEY_USER_SEX, null);
            // The stored token decides logged-in and the stored sex decides profile completeness.
            // For example, a token with no sex gives loggedIn true and profileComplete false, and
            // no other field, not even uid, is loaded in that case.
            if (token == null) {
                this.loggedIn = false;
            } else if (sex == null) {
                this.loggedIn = true;
                this.profileComplete = false;
            } else {
                this.loggedIn = true;
                this.profileComplete = true;
                // These defaults apply only to keys missing while both token and sex exist; for
                // example, a profile saved by persistProfileBasic has no target sex and reads back
                // as "M".
                this.userName = prefs.getString(KEY_USER_NAME, "00");
                this.sex = prefs.getString(KEY_USER_SEX, "M");
                this.uid = prefs.getString(KEY_USER_UID, "00");
                this.accId = prefs.getString(KEY_USER_ACCID, "00");
                this.accToken = prefs.getString(KEY_USER_ACC_TOKEN, "00");
                this.targetSex = prefs.getString(KEY_USER_TSEX, "M");
                this.star = prefs.getString(KEY_USER_STAR, "10");
                this.registerTime = prefs.getString(KEY_REGISTER_TIME, "00");
                this.birthYear = prefs.getString(KEY_USER_YEAR, "1995");
                this.avatarId = prefs.getInt(KEY_AVATAR_ID, 1);
            }
        }
    }

    public long getVipEndTime(){
        return getSharedPreferences().getLong(KEY_VIP_END_TIME, 0);
    }

    /**
     * A null argument fails on unboxing. For example, 1700000000 is below the threshold and is
     * stored as 1700000000000, while a value that is already in milliseconds is stored unchanged.
     */
    public void setVipEndTime(Long time){
        // values below this are taken as seconds and converted to milliseconds
        if(time<100000000000L){
            time *=1000;
        }
        getSharedPreferences().edit().putLong(KEY_VIP_END_TIME, time).apply();
    }

    public long getPointsValue(){
        return getSharedPreferences().getLong(KEY_POINTS_VALUE, 0);
    }

    public void setPointsValue(Long time){
        getSharedPreferences().edit().putLong(KEY_POINTS_VALUE, time).apply();
    }


    public Boolean isFresh(){
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to true until clearFresh has stored false, so a fresh install reports true.
        isFresh = prefs.getBoolean(KEY_IS_FRESH, true);
        return isFresh;
    }

    public void clearFresh(){
        SharedPreferences prefs = getSharedPreferences();
        isFresh = false;
        prefs.edit().putBoolean(KEY_IS_FRESH, isFresh).apply();
    }

    public Boolean isGuider(){
        SharedPreferences prefs = getSharedPreferences();
        isGuider = prefs.getBoolean(KEY_IS_GUIDER, true);
        return isGuider;
    }

    public void clearGuider(){
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putBoolean(KEY_IS_GUIDER, false).apply();
    }

    public Boolean isVisitor(){
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(KEY_IS_VISITOR, false);
    }

    public void setVisitor(Boolean isIt){
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putBoolean(KEY_IS_VISITOR, isIt).apply();
    }

    public Integer getGuideTime(){

        return this.getSharedPreferences().getInt(KEY_GUIDE_TIME, 0);
    }

    /**
     * Stores num + 1 instead of adding to the stored count, so callers pass the current value; for
     * example, getGuideTime() returns 3 and incrementGuideTime(3) stores 4.
     */
    public void incrementGuideTime(int num){
        this.getSharedPreferences().edit().putInt(KEY_GUIDE_TIME, ++num).apply();
    }

    /**
     * Compares the stored end time, which is in milliseconds after setVipEndTime's conversion,
     * with the current clock; when nothing is stored the end time is 0 and the result is false.
     */
    public boolean isVipActive(){
        Date now = new Date();
        long nowStamp = now.getTime();
        long vipEnd = this.getVipEndTime();
        if(vipEnd>nowStamp){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Wipes every key in the preferences file, including the fresh and guider flags, but leaves
     * the instance's in-memory fields unchanged.
     */
    public static void clear() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        editor.apply();
    }

    static SharedPreferences getSharedPreferences() {
        return AccountSession.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

}
