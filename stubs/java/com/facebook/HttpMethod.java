// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

/** Stand-in for the Facebook SDK v3: the method of a Graph request. */
public enum HttpMethod {
	GET, POST, DELETE
}
