/*
 * Immutable holder of a user's ID, email and store ID, built by DbHelper.getUserDetails and read
 * by the tasks that call the backend.
 */
package com.newstand.model;

/**
 * The signed-in user as DbHelper stores it. An empty user ID means no user is signed in.
 */
public class UserDetails
{
    /**
     * Any of these can be null when the stored column is NULL.
     */
    private final String userID, usrEmail, storeID;

    public UserDetails(String userID, String usrEmail, String storeID)
    {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
