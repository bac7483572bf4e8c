// Stand-in for the platform's status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    /**
     * Only ADDNEW exists in this stub, while the platform's enum also has other statuses, such as
     * EDIT and VIEW.
     */
    ADDNEW
}
