// Stand-in for the host platform's filter scheme of a list's filter container, handed to the scheme check.
package kd.bos.form.control.events.filter;

public class FilterSchemeDto {
}
