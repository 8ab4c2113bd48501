/*
 * Carries the outcome of a web call: a CODE status plus an optional message, response body,
 * cookie, return object and retry delay. Every field is mutable, so request code can create a
 * Result with a default code and fill it in as the call proceeds.
 */
package com.zenretor.mediacase.lib;

public class Result 
{
	public enum CODE {
		SUCCESS,
		AUTHERROR,
		ERROR,
		SESSIONEXPIRED,
		NODATANETWORK,
		NOLOCATION,
		MISSINGDATA,
		PASSWORDNOMATCH,
		REGISTERUSERERROR,
		EMAILUSED,
		TOOMANYREQUESTS
	}
	
	private String message = null;
	private String response = null;
	private String cookie = null;
	private CODE code = null;
	private Object ret = null;
	
	/**
	 * Seconds to wait before retrying. It stays -1 unless a TOOMANYREQUESTS outcome sets it, so -1
	 * means no delay was given.
	 */
	private int retryAfterS = -1;
	
	public Result(CODE webCode)
	{
		this.code = webCode;
	}
	
	/**
	 * The string argument is stored as the message, not as the response body; setResponse fills
	 * the body separately.
	 */
	public Result(String response, CODE code)
	{
		this.message = response;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public CODE getCode() {
		return code;
	}
	
	public void setCode(CODE code) {
		this.code = code;
	}

	public void setResponse(String resp)
	{
		this.response = resp;
	}
	
	public String getResponse()
	{
		return response;
	}
	
	public void setMessage(String mess)
	{
		this.message = mess;
	}
	
	public void setCookie(String cookie)
	{
		this.cookie = cookie;
	}
	
	public String getCookie()
	{
		return cookie;
	}

	public Object getRet() {
		return ret;
	}

	public void setRet(Object ret) {
		this.ret = ret;
	}

	public int getRetryAfterS() {
		return retryAfterS;
	}

	public void setRetryAfterS(int retryAfterS) {
		this.retryAfterS = retryAfterS;
	}
	
	
}
