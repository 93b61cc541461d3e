/*
 * Declares two public string constants that other code can reference by name.
 */
package com.ralvador.hk.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
