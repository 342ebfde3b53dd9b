/*
 * Two string constants naming registration status keys.
 */
package com.parse.mobitaxi;

public class QuickstartPreferences {

	public static final String REGISTRATION_COMPLETE = "registrationComplete";  
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
