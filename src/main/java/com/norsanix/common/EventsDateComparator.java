/*
 * Orders events by start time, earliest first, and places events with a missing or unparsable
 * start time last.
 */
package com.norsanix.common;

import com.norsanix.beans.IEventBean;
import com.norsanix.beans.NBEventBean;

import java.util.Comparator;
import java.util.Date;

public class EventsDateComparator implements Comparator<IEventBean> {

    @Override
    public int compare(IEventBean first, IEventBean second) {
        // Every IEventBean compared must be an NBEventBean, or these casts throw
        // ClassCastException.
        NBEventBean o1 = (NBEventBean)first;
        NBEventBean o2 = (NBEventBean)second;

        if(AppProperties.isNull(o1.getStart_time()) && AppProperties.isNull(o2.getStart_time()))
            return 0;
        else if(AppProperties.isNull(o2.getStart_time()))
            return -1;
        else if(AppProperties.isNull(o1.getStart_time()))
            return 1;
        else {
            // Both times use the same pattern, whose trailing z reads a time-zone designator.
            Date date1 = Utils.parseEventDate(o1.getStart_time(), "yyyy-MM-dd'T'HH:mm:ssz");
            Date date2 = Utils.parseEventDate(o2.getStart_time(), "yyyy-MM-dd'T'HH:mm:ssz");

            if(date1 == null && date2 == null)
                return 0;
            else if(date2 == null)
                return -1;
            else if(date1 == null)
                return 1;
            else if(date2.after(date1))
                return -1;
            else if(date1.after(date2))
                return 1;
            else
                return 0;
        }
    }
}
