package com.oblalor.android.bat.response;

import java.io.Serializable;

/**
 * Base class of response data, all response objects should inherit from this
 * class
 */
public class BaseResponse implements Serializable {
	
	public String errMessage = "发生错误，请您稍后重试";
	
	/**
	 * -1 marks a response no parser has filled in yet; parsers overwrite it only when the matching
	 * field is read.
	 */
	public int status = -1;
	
}
