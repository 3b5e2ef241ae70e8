// Stand-in for the platform's event after a reference pick.
package kd.bos.form.field.events;

public class AfterF7SelectEvent {
}
