// Stand-in for the base-services data-permission handler: turns the granted members into the records allowed.
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.Set;

import kd.epm.epbs.business.permission.data.context.IPermContext;

public abstract class BizDataPermHandler {

    /** The allowed record ids, from the members granted by the user's permission sets, within scope (null = any). */
    public abstract Collection<Long> getRightIds(IPermContext ctx, Set<Long> permitted, Collection<Long> scope);
}
