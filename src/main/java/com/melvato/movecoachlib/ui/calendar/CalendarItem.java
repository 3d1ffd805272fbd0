/*
 * Declares an empty marker type for the values held in the calendar adapter's map.
 */
package com.melvato.movecoachlib.ui.calendar;

public interface CalendarItem {

}
