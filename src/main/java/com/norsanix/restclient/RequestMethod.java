/*
 * Names the three HTTP request methods the REST client's execute call accepts.
 */
package com.norsanix.restclient;

public enum RequestMethod
{
	GET,
	POST,
	PUT;
}
