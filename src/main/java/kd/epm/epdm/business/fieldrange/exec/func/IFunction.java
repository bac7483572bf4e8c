/*
 * Built-in function: registry name, evaluation over argument values, and arity, where a negative
 * arity is not checked.
 */
package kd.epm.epdm.business.fieldrange.exec.func;

import java.util.List;

public interface IFunction {
    String getName();

    Object execute(List<Object> args);

    int getArgCount();
}
