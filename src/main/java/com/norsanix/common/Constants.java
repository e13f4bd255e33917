/*
 * Endpoint URLs for the backend API. Each endpoint is built by appending a path to
 * SERVER_BASE_URL, so changing that one constant moves every endpoint together.
 */
package com.norsanix.common;

public class Constants {

	public static final String SERVER_BASE_URL = "http://client.backend.example/api/";
	/**
	 * Application identifier for the API, kept apart from the URLs.
	 */
	public static final String APP_API_ID = "YOUR_APP_API_ID";
	public static final String INFO_URL = SERVER_BASE_URL + "initialize/load";
	public static final String CONTENTS_URL = SERVER_BASE_URL + "content/mainpage";
	public static final String CONTENTS_SUB_URL = SERVER_BASE_URL + "content/subpage";
	public static final String ACTIONS_URL = SERVER_BASE_URL + "features/action";
	public static final String ACTIONS_SUB_URL = SERVER_BASE_URL + "pages/actions";
	public static final String ABOUT_URL = SERVER_BASE_URL + "about/get_all";
	public static final String ABOUT_SUB_URL = SERVER_BASE_URL + "pages/about_features";
	public static final String EVENTS_URL = SERVER_BASE_URL + "events/get_events";
	public static final String LOCATION_URL = SERVER_BASE_URL + "locations/get_all";
	public static final String GCM_REGISTER_URL = SERVER_BASE_URL + "devices/register";

}
