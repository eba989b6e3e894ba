/*
 * Copies values from column to column inside each row of a map step. The constructor resolves each
 * source/target name pair to positions once. In map, the source value overwrites the target unless
 * the source is null and the target already holds a value. The row layout is not changed, so every
 * target column must already exist in the given layout.
 */
package kd.scmc.sm.report.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class SynFieldFunction extends MapFunction {

	private int[] sourceFieldsIndex;
	private int[] targetFieldsIndex;

	public SynFieldFunction(String[] sourceFields, String[] targetFields, RowMeta rowMeta) {
		// Null arrays and arrays of different lengths are rejected; the second check adds empty
		// arrays, with the same message.
		if(sourceFields==null || targetFields==null || sourceFields.length!=targetFields.length) {
			throw new IllegalArgumentException("sourceFields and targetFields must be same length");
		}
		if(sourceFields==null || targetFields==null || sourceFields.length==0||targetFields.length==0) {
			throw new IllegalArgumentException("sourceFields and targetFields must be same length");
		}
		setSourceRowMeta(rowMeta);
		sourceFieldsIndex = new int[sourceFields.length];
		targetFieldsIndex = new int[targetFields.length];
		for(int i=0; i<sourceFields.length; i++) {
			String sourceField = sourceFields[i];
			String targetField = targetFields[i];
			sourceFieldsIndex[i] = this.sourceRowMeta.getFieldIndex(sourceField);
			targetFieldsIndex[i] = this.sourceRowMeta.getFieldIndex(targetField);
		}
	}
	
	public RowX map(RowX rowX) {
		for(int i=0;i<sourceFieldsIndex.length;i++){
			int sourceIndex= sourceFieldsIndex[i];
			int targetIndex= targetFieldsIndex[i];
			Object source = rowX.get(sourceIndex);
			Object target = rowX.get(targetIndex);
			// The source wins when present: source 5 with target 3 gives 5, while a null source
			// with target 3 keeps 3. Pairs run in array order, so a target that is also a later
			// pair's source passes on the copied value.
			if(target==null || source!=null){
				rowX.set(targetIndex, source);
			}
		}
		return rowX;
	}
	
	/**
	 * The target columns are taken from the source layout, so the output has exactly the input's
	 * columns.
	 */
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}

}
