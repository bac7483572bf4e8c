// Stand-in for the base-services module's business metrics: each measurement goes to the metrics log.
package kd.epm.epbs.common.metrics;

import java.util.Map;
import java.util.logging.Logger;

public class BizMetricsServiceHelper {
    private static final Logger LOG = Logger.getLogger("kd.epm.epbs.metrics");

    /** Records a timing (ms) of the named metric with its labels. */
    public static void metrics(String name, String description, Map<String, String> labels, long elapsed) {
        LOG.info(name + " " + labels + " " + elapsed + " ms");
    }
}
