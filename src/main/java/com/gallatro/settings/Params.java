/*
 * Holds timing constants, mostly millisecond durations built as products, plus two permission
 * levels. For example, SEND_POSITION_TIME is 2*60*1000 = 120000 ms, which is two minutes.
 */
package com.gallatro.settings;

public class Params {
	//Posición
	public static final long SEND_POSITION_TIME=2*60*1000;
	public static final long SEND_POSITION_TIME_BACKGROUND=30*60*1000;
	public static final int UPDATE_FRIENDS_TIME=1*60*1000;
	//Mascota
	public static final int REFRESH_PET_TIME=15*1000;
	public static final int REFRESH_PET_TIME_FAST=5*1000;

	public static final int BACKGROUND_TIME=5*60*1000; //5 minutos

	public static final int NAVIGATION_DRAWER_CLOSING_TIME=225;


	/***CHAT CODES*****/
	public static final int GROUP_ADMIN_PERMISIONS=10;
	public static final int CHANNEL_ADMIN_PERMISIONS=20;
}
