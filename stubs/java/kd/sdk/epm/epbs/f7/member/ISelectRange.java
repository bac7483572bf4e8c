// Stand-in for the SDK's marker of a preselected member range in the member picker.
package kd.sdk.epm.epbs.f7.member;

public interface ISelectRange {
}
