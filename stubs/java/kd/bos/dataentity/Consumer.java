// Stand-in for the platform's serializable consumer interface.
package kd.bos.dataentity;

import java.io.Serializable;

@FunctionalInterface
public interface Consumer<T> extends Serializable {
    void accept(T t);
}
