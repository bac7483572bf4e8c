// Stand-in for the platform's custom (front-end) control: keeps the data last sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key) { super(key); }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }
}
