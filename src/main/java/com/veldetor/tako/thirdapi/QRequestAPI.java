/*
 * Contract for a client that gets or posts parameter lists, optionally with files, to a URL under
 * a QOAuth, returning a String, plus a call to shut down its connection.
 */
package com.veldetor.tako.thirdapi;

import java.util.List;

import org.apache.http.NameValuePair;

public interface QRequestAPI {
	
	public String getResource(String url, List<NameValuePair> params, QOAuth oAuth) throws Exception;
	
	public String postContent(String url, List<NameValuePair> params, QOAuth oAuth) throws Exception;
	
	public String postFile(String url, List<NameValuePair> params, List<NameValuePair> files, QOAuth oAuth) throws Exception;
	
	public void shutdownConnection();
	
}
