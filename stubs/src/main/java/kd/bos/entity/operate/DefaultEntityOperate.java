/* Stand-in of the host platform: the operation the view runs for an operation key. */
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class DefaultEntityOperate extends AbstractOperate {
	public DefaultEntityOperate(String operateKey) {
		super(operateKey);
	}
}
