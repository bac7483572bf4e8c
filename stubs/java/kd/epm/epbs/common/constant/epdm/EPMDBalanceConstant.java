// Stand-in for the base-services module's balance constants: source types of a balance row, states of a compute log.
package kd.epm.epbs.common.constant.epdm;

public class EPMDBalanceConstant {

    public enum SourceType {
        COMPUTE("compute");

        private final String code;

        SourceType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static SourceType getByCode(String code) {
            for (SourceType t : values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** A submitted (queued), B running, C finished, D stopped. */
    public enum ComputeStatus {
        A, B, C, D;

        public String getCode() {
            return name();
        }
    }
}
