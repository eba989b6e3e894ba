/* Stand-in of the host platform: kinds of data set joins. */
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}
