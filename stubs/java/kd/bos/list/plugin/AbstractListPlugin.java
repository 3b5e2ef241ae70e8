// Stand-in for the platform's base list plug-in: list row clicks and list hyperlink clicks.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public void listRowClick(ListRowClickEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}
}
