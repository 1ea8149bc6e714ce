/*
 * Stand-in for the Baidu location SDK's options. The stand-in reports Android's own position, so
 * the options are accepted and have no effect.
 */
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	public void setProdName(String prodName) {
	}
}
