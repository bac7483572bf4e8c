// Stand-in for the platform's hidden collection property holding the per-locale values of multi-language texts.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
