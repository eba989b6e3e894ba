/* Stand-in of the host platform: who hears a form model's field changes. */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
	void propertyChanged(PropertyChangedArgs e);
}
