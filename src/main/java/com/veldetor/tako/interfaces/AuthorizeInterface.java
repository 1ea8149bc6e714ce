/*
 * Callbacks for a sign-in: a success flag and, on success, the user's JSON.
 */
package com.veldetor.tako.interfaces;

import org.json.JSONObject;

public interface AuthorizeInterface {

	public boolean isSucceed(boolean isSucceed);
	
	public void publishResult(JSONObject json);
}
