package com.alreza.timing;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that appends one TimedEvent to the caller's list for each "event" element. Elements
 * with any other name add nothing.
 */
final class EventXmlHandler extends DefaultHandler
{
    private ArrayList events;

    private final String eventTag = "event";
    private final String idAttr = "id";
    private final String timeAttr = "time";

    public EventXmlHandler(ArrayList eventList) { events = eventList; }

    @Override
    public final void startElement(String uri, String name, String qname, Attributes attr)
    {
        if(name.equalsIgnoreCase(eventTag))
        {
            TimedEvent event = new TimedEvent();

            event.id = attr.getValue(idAttr);

            String timeString = attr.getValue(timeAttr);

            // A missing or non-numeric time makes parseDouble throw, and that element is logged and
            // dropped. The time is truncated to whole ms, e.g. time="2.5" gives 2500.
            try {
                // XML times in fractional seconds, convert to integer ms
                event.timeMs = (long)(Double.parseDouble(timeString) * 1000.0);

                // An event with no id, an empty id, or a time of zero or less is logged and left
                // out.
                if(event.id != null && event.id.length() > 0 && event.timeMs > 0)
                {
                    events.add(event);
                }
                else
                    Log.e("AlrezaDecoder", "Invalid id or time in timed event XML: " + attr);
            }
            catch(Exception e)
            {
                Log.e("AlrezaDecoder", "Invalid time in timed event XML: " + timeString);
            }
        }
        // else - another tag, whose contents are ignored
    }
}
