// Stand-in for the platform's interface of fields referring to base data.
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();
}
