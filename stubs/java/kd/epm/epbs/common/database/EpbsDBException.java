// Stand-in for the base-services module's database exception.
package kd.epm.epbs.common.database;

public class EpbsDBException extends RuntimeException {

    public EpbsDBException(String message) {
        super(message);
    }
}
