/*
 * Plain record for one message: user, media URLs, date text, body and timestamp.
 */
package com.lorvevo.lorvevo;

public class Message {
	
	public int auto;
	public String username;
	public String imageURL;
	public String videoURL;
	public String userDateString;
	public String messageText;
	public String timestamp;
}
