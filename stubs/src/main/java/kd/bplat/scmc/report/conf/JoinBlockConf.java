/* Stand-in of the host platform: a block joined to a report's source data. */
package kd.bplat.scmc.report.conf;

public class JoinBlockConf {
}
