package com.sd02.dobhallv.xj;

/**
 * The sports platforms' sessions while the app runs: the FB and PM tokens from the platform login
 * and the PM user. Kept in memory, so each start logs in to the platforms again.
 */
public class UserCache {
    public static SportUserBean sportUserBean;
    private static String fbSportToken;
    private static String pmSportToken;

    public static String getFBSportToken() {
        return fbSportToken;
    }

    public static void setFBSportToken(String token) {
        fbSportToken = token;
    }

    public static String getPMSportToken() {
        return pmSportToken;
    }

    public static void setPMSportToken(String token) {
        pmSportToken = token;
    }

    public static SportUserBean getSportUserBean() {
        return sportUserBean;
    }

    public static void setSportUserBean(SportUserBean bean) {
        sportUserBean = bean;
    }
}
