/*
 * Contract every output step implements, along with a merge flag and a list of new ids.
 */
package kd.epm.epdm.business.di.output;

import java.util.List;

/**
 * 集成结果输出
 */
public interface DIIOutput {

    /** 输出上下文中的值列表 */
    void output();

    boolean isMerge();

    List<String> getIdNews();
}
