/*
 * Plain holder for a sponsor's auto number, image URL and target URL.
 */
package com.lorvevo.lorvevo;

public class Sponsor {
	
	public int auto;
	public String imageURL;
	public String targetURL;
}
