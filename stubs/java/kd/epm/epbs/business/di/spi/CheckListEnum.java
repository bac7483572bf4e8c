// Stand-in for the base-services checks run on integrated rows after matching (no check is referenced).
package kd.epm.epbs.business.di.spi;

public enum CheckListEnum {
}
