/* Stand-in of the host platform: the value of a multi-select base data field (rows holding fbasedataid). */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;
}
