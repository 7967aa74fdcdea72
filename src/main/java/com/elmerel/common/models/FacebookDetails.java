/*
 * UserDetails variant for a Facebook login: the constructor stores the source as UserID, sets the
 * Facebook flag and keeps the token string only when a token is given.
 */
package com.elmerel.common.models;

import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.facebook.AccessToken;

public class FacebookDetails extends UserDetails {


    public FacebookDetails(String username, String eMail, String realUsername,
                           String source, AccessToken accessToken) {
        super(username, eMail, "");
        setRealUsername(realUsername);
        UserID = source;
        isFaceBookUser = true;

        if (accessToken != null)
            AccessToken = accessToken.getToken();
    }

    public FacebookDetails(LoginHelper.LoginCredentials loginCredentials) {
        // Passes a null token, so no token string is stored by this constructor.
        this(loginCredentials.getUserName(), loginCredentials.getEmail(), loginCredentials.getRealName(), loginCredentials.getUserId(), null);
    }

    public void ClearAuthorization() {
        super.ClearAuthorization();

        isFaceBookUser = false;
        setRealUsername("");
        setEMail("");
        UserID = "";

        SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_LOGGEDIN",
                false);
    }

    /**
     * The e-mail address doubles as the user name.
     */
    public String getUserName() {
        return getEMail();
    }

    @Override
    public boolean isLoggedInUser() {
        // Recomputes and overwrites isFaceBookUser on each call: both the real user name and the
        // e-mail must be non-empty, e.g. an account cleared to empty strings reports false.
        isFaceBookUser = (!getRealUsername().equals("") && !getEMail().equals(
                ""));
        return isFaceBookUser;
    }

    @Override
    public String toString() {
        StringBuilder retVal = new StringBuilder();

        retVal.append(super.toString()).append("\r\n");
        retVal.append("isFacebookUserID: ").append(UserID);

        return retVal.toString();
    }
}
