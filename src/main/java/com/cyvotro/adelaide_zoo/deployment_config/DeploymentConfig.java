package com.cyvotro.adelaide_zoo.deployment_config;

public class DeploymentConfig {
	public static String DEPLOYMENT_URL = "https://app-backend.example/";
	/**
	 * API_LEVEL begins with '&', so it only fits after a query string that already holds at least
	 * one parameter.
	 */
	public static final String API_LEVEL = "&v=2.00";
	public static final String USERNAME = "appuser";
	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	//WebObjects application path on the server
	public static String DEPLOYMENT_APP_NAME = "cgi-bin/WebObjects/ELockerAZ.woa/";

	//API version used by the deployment
	public static double DEPLOYMENT_API_LEVEL = 2;

	//deployment instance number
	public static int DEPLOYMENT_INSTANCE_NUM=1;

}
