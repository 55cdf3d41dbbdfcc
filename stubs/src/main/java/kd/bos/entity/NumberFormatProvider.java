// Stand-in for the host platform's number format provider handed to report export (formats are not used here).
package kd.bos.entity;

public class NumberFormatProvider {
}
