// Stand-in for the platform's cancellable list hyperlink click (not cancelled: the list opens the bill).
package kd.bos.form.events;

public class HyperLinkClickArgs {
	private final HyperLinkClickEvent event;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent event) {
		this.event = event;
	}

	public String getFieldName() {
		return event.getFieldName();
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return event;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
