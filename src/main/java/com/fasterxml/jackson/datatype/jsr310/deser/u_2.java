package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.MonthDay;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link MonthDay}s.
 *
 */
public class u_2
    extends o_2<MonthDay>
{
    private static final long serialVersionUID = 1L;

    public static final u_2 c = new u_2();

    public u_2() {
        super(MonthDay.class, null);
    }

    public u_2(DateTimeFormatter dtf) {
        super(MonthDay.class, dtf);
    }
}
