// Stand-in for the host platform's marker interface of bill form plug-ins.
package kd.bos.bill;

public interface IBillPlugin {
}
