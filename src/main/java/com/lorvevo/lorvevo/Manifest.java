/*
 * Holds the app's custom maps-receive permission name as a string constant.
 */
package com.lorvevo.lorvevo;

public final class Manifest {

	public static final class permission {

		public static final java.lang.String MAPS_RECEIVE = "com.lorvevo.lorvevo.permission.MAPS_RECEIVE";
	}
}
