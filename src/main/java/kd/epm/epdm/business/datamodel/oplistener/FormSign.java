/*
 * Tags which model form an operation lookup belongs to: editing or adding.
 */
package kd.epm.epdm.business.datamodel.oplistener;

public enum FormSign {
    ModelEdit,
    ModelAdd;
}
