/* Stand-in of the host platform: a list of data objects (entry rows, query rows, multi-select values). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;
}
