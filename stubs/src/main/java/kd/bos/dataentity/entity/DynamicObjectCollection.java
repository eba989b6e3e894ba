/* Stand-in of the host platform: a list of data objects (entry rows, query rows, multi-select values). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(Collection<DynamicObject> objects) {
		super(objects);
	}
}
