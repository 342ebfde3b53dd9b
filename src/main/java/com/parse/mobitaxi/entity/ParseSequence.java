/*
 * Parse-backed counter record with one lastElement integer, read and written by key, plus getQuery
 * to fetch it.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("ParseSequence")
public class ParseSequence extends ParseObject {
    
    public int getLastElement() {
        // An unset lastElement reads as 0 through getInt.
        return getInt("lastElement");
    }
    
    public void setLastElement(int lastElement) {
        put("lastElement", lastElement);
    }
    
    public static ParseQuery<ParseSequence> getQuery() {
        return ParseQuery.getQuery(ParseSequence.class);
    }
}
