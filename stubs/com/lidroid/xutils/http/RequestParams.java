// Stand-in for the xUtils request parameters (com.lidroid.xutils.http.RequestParams): headers and a body -
// an HttpEntity, or form fields (form-urlencoded, or multipart/form-data when a file is among them).
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();
	private HttpEntity bodyEntity;
	private String contentType;

	public void addHeader(String name, String value) {
		// A second header with the same name replaces the first, where xUtils' addHeader keeps
		// both and only setHeader replaces.
		headers.put(name, value);
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	public void setBodyEntity(HttpEntity entity) {
		bodyEntity = entity;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Sets the headers on the connection and writes the body, if there is one. */
	public void applyTo(HttpURLConnection conn) throws IOException {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String type = contentType;
		boolean multipart = false;
		for (Object[] p : bodyParams) {
			multipart |= p[1] instanceof File;
		}
		if (bodyEntity != null) {
			bodyEntity.writeTo(body);
			if (type == null && bodyEntity.getContentType() != null) {
				type = bodyEntity.getContentType().getValue();
			}
		} else if (multipart) {
			String boundary = "----xUtilsStandIn" + System.nanoTime();
			type = "multipart/form-data; boundary=" + boundary;
			for (Object[] p : bodyParams) {
				write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"");
				if (p[1] instanceof File) {
					File file = (File) p[1];
					write(body, "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					Files.copy(file.toPath(), body);
				} else {
					write(body, "\r\n\r\n" + p[1]);
				}
				write(body, "\r\n");
			}
			write(body, "--" + boundary + "--\r\n");
		} else if (!bodyParams.isEmpty()) {
			StringBuilder form = new StringBuilder();
			for (Object[] p : bodyParams) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode((String) p[0], "UTF-8"))
						.append('=').append(URLEncoder.encode(p[1] == null ? "" : (String) p[1], "UTF-8"));
			}
			write(body, form.toString());
			if (type == null) {
				type = "application/x-www-form-urlencoded";
			}
		} else {
			return;
		}
		conn.setDoOutput(true);
		if (type != null) {
			conn.setRequestProperty("Content-Type", type);
		}
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
