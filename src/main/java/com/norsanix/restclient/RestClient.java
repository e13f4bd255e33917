package com.norsanix.restclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request to a URL. GET sends the params in the query; POST and PUT send the string set
 * by setString or setJSONString as the body, or else the params form-encoded. The headers go with
 * every request. After execute, getErrorMessage() is the HTTP reason phrase ("OK" on 200) and
 * getResponse() the body, empty on an error status; both stay null when no answer came.
 */
public class RestClient {

	private String url;
	private List<String[]> params = new ArrayList<String[]>();
	private List<String[]> headers = new ArrayList<String[]>();
	private String body;

	private String response;
	private String errorMessage;

	public RestClient(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void setJSONString(String json) {
		body = json;
	}

	public void setString(String text) {
		body = text;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void execute(RequestMethod method) {
		response = null;
		errorMessage = null;
		try {
			String query = encodeParams();
			String target = url;
			if (method == RequestMethod.GET && query.length() > 0) {
				target += (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod(method.name());
			for (String[] header : headers) {
				conn.setRequestProperty(header[0], header[1]);
			}
			if (method != RequestMethod.GET) {
				String content = body;
				if (content == null) {
					content = query;
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
			}
			response = conn.getResponseCode() < 400 ? read(conn.getInputStream()) : "";
			errorMessage = conn.getResponseMessage();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
			errorMessage = null;
		}
	}

	private String encodeParams() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] param : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(param[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
