// Stand-in for the xUtils answer holder (com.lidroid.xutils.http.ResponseInfo): result is the answer body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
