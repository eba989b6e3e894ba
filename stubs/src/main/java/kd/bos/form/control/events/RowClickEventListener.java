/* Stand-in of the host platform: listener of row clicks (no call reaches it). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
