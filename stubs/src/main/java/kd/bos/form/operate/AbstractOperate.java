/* Stand-in of the host platform: an operation by its key. */
package kd.bos.form.operate;

public abstract class AbstractOperate {
	private final String operateKey;

	protected AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
