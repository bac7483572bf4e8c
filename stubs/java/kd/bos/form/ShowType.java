// Stand-in for the platform's way a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal
}
