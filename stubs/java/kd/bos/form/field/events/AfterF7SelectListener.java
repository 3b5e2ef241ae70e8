// Stand-in for the platform's listener of reference pickers after a pick.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	void afterF7Select(AfterF7SelectEvent e);
}
