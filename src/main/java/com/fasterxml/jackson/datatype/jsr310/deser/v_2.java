package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link OffsetTime}s.
 *
 */
public class v_2
    extends o_2<OffsetTime>
{
    private static final long serialVersionUID = 1L;

    public final static v_2 c = new v_2();

    public v_2() {
        // The default formatter requires a zone offset after the time of day.
        this(DateTimeFormatter.ISO_OFFSET_TIME);
    }

    public v_2(DateTimeFormatter dtf) {
        super(OffsetTime.class, dtf);
    }
}
