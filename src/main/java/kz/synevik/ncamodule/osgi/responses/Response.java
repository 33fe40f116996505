/*
 * Answer envelope with a status code string, an optional message, a typed payload and optional
 * extra string parameters. CommonUtils turns it into JSON with JSONObject.wrap, which reads these
 * getters.
 */
package kz.synevik.ncamodule.osgi.responses;

import java.util.HashMap;
import java.util.Map;

public class Response<T> {

	private String code;
	private String message;
	private T responseObject;
	/**
	 * Created on the first addParam, so getParams answers null until then.
	 */
	private Map<String, String> params;

	/**
	 * Message, payload and params all start as null.
	 */
	public Response(String code) {
		this.code = code;
	}

	public void addParam(String key, String value) {
		if (params == null) {
			params = new HashMap<>();
		}
		// A repeated key replaces its earlier value.
		params.put(key, value);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(T responseObject) {
		this.responseObject = responseObject;
	}

	public Map<String, String> getParams() {
		return params;
	}

}
