/*
 * Holds one recorded lap: its label, shown time, speed, raw milliseconds and best flag.
 */
package com.lorvevo.lorvevo;

public class LapTime {
	
	public int auto;
	public String lapName;
	public String lapTime;
	public String lapMPH;
	public Double lapTimeMilliseconds;
	public Boolean isBest;
}
