/*
 * Pairs a job ID string with a list of TKGridMonProcess entries.
 */
package com.ralnoro.tkgridmon.client;

import java.util.ArrayList;

public class TKGridMonJob {
	String ID ;
	ArrayList<TKGridMonProcess> processes ;
}
