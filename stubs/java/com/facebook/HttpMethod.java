package com.facebook;

/** Stand-in for the Facebook SDK v3: the method of a Graph request. */
public enum HttpMethod {
	GET, POST, DELETE
}
