// Stand-in for the xUtils request class (com.lidroid.xutils.http.client.HttpRequest): only its method names.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		/**
		 * Only two methods, where xUtils' HttpMethod also has PUT, DELETE, HEAD and others.
		 */
		GET, POST
	}
}
