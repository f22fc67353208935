/*
 * Keeps one process-wide session token in static state, where "" means unset and "expired" marks
 * an expired token. Tokens accepted by either setSessionToken overload are recorded in a history
 * list, together with login names added through addLoginToHistory. changeSessionToken can later
 * switch to a recorded token by its position in that list, or reset the token to unset.
 */
package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class SessionTokenManager {

    private static final String LOG_TAG = "SessionTokenManager";

    // ========== Simple utility to keep track of the session token ==========

    // The global session token
    private static String m_session_token = "";

    // Prevent instantiation
    private SessionTokenManager() {
    }

    // Gets the global session token
    public static String getSessionToken() {
        return m_session_token;
    }
    public static boolean isUnset() {
        return m_session_token.equals("");
    }
    public static boolean isExpired() {
        return m_session_token.equals("expired");
    }
    public static void setExpired() {
        m_session_token = "expired";
    }
    public static void clear() {
        m_session_token = "";
    }

    // Updates the global session token, given a session/pin response XML document
    public static void setSessionToken(Document d) {
        // Reads the text of the first child of the first SessionToken element; a document without
        // that element fails with a NullPointerException.
        String s = d.getElementsByTagName("SessionToken").item(0).getChildNodes().item(0).getNodeValue();
        setToken(s);
    }

    // Updates the global session token, given the token string
    public static void setSessionToken(String token) {
        setToken(token);
    }

    private static void setToken(String s) {
        // Null or empty input leaves the current token in place, so only clear() or a negative
        // index to changeSessionToken returns the token to unset.
        if (s == null || (s.length() == 0)) {
            Logging.e(LOG_TAG, "Attempt to set session token to null or empty, ignored.");
            return;
        }
        m_session_token = s;
        // Only accepted tokens enter the history; setExpired and clear are not recorded.
        sessionTokenHistory.add(new SessionTokenHistory(SessionTokenHistory.TypeSessionTokenHistory.SessionToken, s));
    }

    // ========== Tools to see a log of session tokens and enable switching them ==========

    private static class SessionTokenHistory {
        public enum TypeSessionTokenHistory {Login, SessionToken};
        public TypeSessionTokenHistory tokenType;
        public String tokenValue;
        public long tokenTime;
        public SessionTokenHistory(TypeSessionTokenHistory t, String s) {
            tokenType = t;
            tokenValue = s;
            tokenTime = System.currentTimeMillis();
        }
        public String getTime() {
            long now = System.currentTimeMillis();
            long dt = now - tokenTime;
            // Whole seconds, truncated by integer division: 2500 ms ago gives "2 sec ago".
            return Long.toString(dt/1000)+" sec ago";
        }
    }
    /**
     * Holds tokens and logins in the order they were added; the indexes given to
     * changeSessionToken refer to this order.
     */
    private static List<SessionTokenHistory> sessionTokenHistory = new ArrayList<SessionTokenHistory>();

    public static void addLoginToHistory(String loginName) {
        sessionTokenHistory.add(new SessionTokenHistory(SessionTokenHistory.TypeSessionTokenHistory.Login, loginName));
    }

    public static boolean changeSessionToken(int index) {
        // A negative index resets the token to unset and reports success.
        if (index < 0) {
            m_session_token = "";
            return true;
        }
        // An index at or past the list size throws from ArrayList.get; a Login entry returns false
        // and leaves the token unchanged.
        if (sessionTokenHistory.get(index).tokenType == SessionTokenHistory.TypeSessionTokenHistory.SessionToken) {
            m_session_token = sessionTokenHistory.get(index).tokenValue;
            return true;
        }
        return false;
    }

}
