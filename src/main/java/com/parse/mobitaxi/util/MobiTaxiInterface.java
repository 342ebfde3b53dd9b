/*
 * Callback interface whose implementers receive results through two overloaded processFinish
 * methods.
 */
package com.parse.mobitaxi.util;

import com.parse.mobitaxi.entity.ParseTaxiOrder;

public interface MobiTaxiInterface {
	
	public abstract void processFinish(double carLatitude, ParseTaxiOrder mParseTaxiOrder);
	
	public abstract void processFinish(int typeForUI);
	
}
