/*
 * Serializable holder of four float measurements for a call, filled by the constructor; toString
 * prints them as, for example, CallStat(mos=4.2, jitter=0.0, latency=0.0, ppl=0.0).
 */
package net.gotev.sipservice;

import java.io.Serializable;

public class CallStat implements Serializable {
    float mos = 0f, jitter = 0f, latency = 0f, ppl = 0f;

    public CallStat(float mosValue, float jitterValue, float latencyValue, float pplValue) {
        this.mos = mosValue;
        this.jitter = jitterValue;
        this.latency = latencyValue;
        this.ppl = pplValue;
    }

    @Override
    public String toString() {
        return "CallStat(mos=" + this.mos + ", jitter=" + this.jitter + ", latency=" + this.latency + ", ppl=" + this.ppl + ')';
    }
}
