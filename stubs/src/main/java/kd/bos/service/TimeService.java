// Stand-in for the host platform's time service used by filters with date variables: the machine's clock.
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date getCurrentSystemTime() {
        return new Date();
    }
}
