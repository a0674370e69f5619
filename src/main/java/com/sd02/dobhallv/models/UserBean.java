package com.sd02.dobhallv.models;

/** The logged-in account, as the account_login reply gives it. */
public class UserBean {
    public String username;
    public String password;
    public String birthday;

    public String getPassword() {
        return password;
    }
}
