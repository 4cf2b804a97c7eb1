/*
 * Serializable record of one track, passed between fragments inside argument Bundles.
 */
package com.lorvevo.lorvevo;

import java.io.Serializable;

public class Track implements Serializable {
	public int auto;
	public String trackName;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String latitude;
	public String longitude;
	public String phone;
	public String website;
	public String trackLength;
	public String imageURL;
	public String timestamp;
}
