/* Stand-in of the host platform: a form about to open. */
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
	public PreOpenFormEventArgs(Object source) {
		super(source);
	}
}
