/*
 * Fixed catalogue of object storage failures, each pairing a numeric code with a user-facing
 * message that callers read through geterrorCode and geterrorMsg. Enum constants are single shared
 * instances, so setCustomerrorMsg replaces the message for every later reader of that constant,
 * not only the caller that set it.
 */
package com.talvovik.JavaS3Api;

public enum ErrorCodes 
{
	
	INVALID_ENDPOINT (190001, "The given url is invalid.Please enter valid url."), 
	INVALID_ACCESS_KEY(190002, "The given accesskey is invalid.Please enter valid accesskey."), 
	INVALID_SECRET_KEY(190003, "The given secretkey is invalid.Please enter valid secretkey."),
	BUCKET_DOES_NOT_EXIST(190004, "The bucket configured as an object storage does not exist."),
	SERVER_UNREACHABLE(190005,"Unable to connect the given url.Please check the network connectivity."),
	REGION_NOT_VALID(190007,"The given region is not valid.Please enter a valid region"),
	UNABLE_TO_CONNECT_WITH_HTTPS(190008,"Unable to connect the service endpoint with https protocol.Kindly check the endpoint specifictions and protocol."),
	UNABLE_TO_CONNECT_WITH_HTTP(190009,"Unable to connect the service endpoint with http protocol.Kindly check the endpoint specifictions and protocol."),
	BUCKET_NOT_AVAILABLE_IN_THE_REGION(190010,"Unable to list buckets in the selected region"),
	RUNTIME_ERROR_FOR_OBJ_STORAGE(190011,""),
	FILE_NOT_EXISTS_IN_LOCAL_CACHE(190012,"File does not exists  in the local cache"),
	ACCESS_DENIED(190013 ,"The user does not have enough permission to perform the operation"),
	S3FILEKEY_DOES_NOT_EXISTS(190014, "The specific key does not exists"),
	ACCOUNT_HAS_EXPIRED(190015,"The account might have expired."),
	GENERIC_ERROR_CODE(190016,"An error occuring while accessing Object Storage.Kindly check the KB and logs for the root cause of this issue."),
	DATA_READ_LENGTH_DIFFERS(190017,"The number of bytes read was less than the length expected."),
	UPLOAD_FAILED(190018,"The file upload to object storage failed.");
	
	/**
	 * Fixed per constant when it is constructed; only the message can change afterwards.
	 */
	private final Integer errorCode;

	/**
	 * Not final, so setCustomerrorMsg can overwrite it.
	 */
	private String errorMsg;

	private ErrorCodes(Integer errCode, String errMsg) {
		this.errorCode = errCode;
		this.errorMsg = errMsg;
	}
	
	/**
	 * Overwrites the message on the shared constant; the new text stays until replaced again, so
	 * any later geterrorMsg call sees it.
	 */
	public void setCustomerrorMsg(String customErrMsg)
	{
		this.errorMsg = customErrMsg;
	}
	
	public Integer geterrorCode(){
		return this.errorCode;
	}
	public String geterrorMsg(){
		return this.errorMsg;
	}

}
