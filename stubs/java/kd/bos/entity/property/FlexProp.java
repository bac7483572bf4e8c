// Stand-in for the platform's flexible (auxiliary) property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
