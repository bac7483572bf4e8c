package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 由方案保存的维度映射(epdm_didimmapping)和成员映射(epdm_dimembmapping)构建集成规则
 */
public class DIMappedBuilder {
    private static final String ALL = "*";
    private static final String COMB = "CombMapping";
    private static final String SPECIAL = "SpecialCombMapping";

    /**
     * 键：allMapping（CombMapping、SpecialCombMapping 及各目标维度的简单规则）、defMapping、allSrcDim、allTarDim、
     * singleDimMapExtend、tarDimFromComb、mappingIndex、dimIndex
     */
    public Map<String, Object> getAllMapping(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme, String app) {
        Map<String, List<DIMappedRow>> allMapping = new HashMap<>(16);
        Map<String, List<String>> defMapping = new HashMap<>(16);
        Set<String> allSrcDim = new LinkedHashSet<>();
        Set<String> allTarDim = new LinkedHashSet<>();
        Map<String, String> singleDimMapExtend = new HashMap<>(16);
        Set<String> tarDimFromComb = new HashSet<>(16);
        QFilter[] bySchemeId = new QFilter("scheme", "=", scheme.p1).toArray();
        DynamicObject[] dimMappings = BusinessDataServiceHelper.load("epdm_didimmapping",
                "id,mappedtype,priority,sequence,srcentry.srcdimensionnum,tarentry.tagdimensionnum,tardefentry.tardimnum,tardefentry.targetmemnum",
                bySchemeId);
        Arrays.sort(dimMappings, Comparator.comparingInt((DynamicObject d) -> d.getInt("priority")).thenComparingInt(d -> d.getInt("sequence")));
        Map<Long, List<DynamicObject>> members = Arrays.stream(BusinessDataServiceHelper.load("epdm_dimembmapping",
                "id,dimmapping,memberid,order,dseq,weight,calculate,srcvalentry.number,tarvalentry.number", bySchemeId))
                .sorted(Comparator.comparingInt((DynamicObject m) -> m.getInt("order")).thenComparingInt(m -> m.getInt("dseq")))
                .collect(Collectors.groupingBy(m -> m.getLong("dimmapping")));
        for (DynamicObject dim : dimMappings) {
            String type = dim.getString("mappedtype");
            List<String> srcs = entryValues(dim.getDynamicObjectCollection("srcentry"), "srcdimensionnum");
            List<String> tars = entryValues(dim.getDynamicObjectCollection("tarentry"), "tagdimensionnum");
            allTarDim.addAll(tars);
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(type)) {
                for (DynamicObject def : dim.getDynamicObjectCollection("tardefentry")) {
                    defMapping.computeIfAbsent(def.getString("tardimnum"), k -> new ArrayList<>()).add(def.getString("targetmemnum"));
                }
                continue;
            }
            if (tars.isEmpty()) {
                continue;
            }
            allSrcDim.addAll(srcs);
            List<DIMappedRow> rules = new ArrayList<>();
            if (DimMappTypeEnum.MEASURE.getCode().equals(type)) {
                // 度量映射不配成员映射，源值直接写入目标度量
                rules.add(toRule(0L, dim.getLong("id"), srcs, Collections.emptyList(), tars, Collections.emptyList(), false, 1.0));
            }
            for (DynamicObject m : members.getOrDefault(dim.getLong("id"), Collections.emptyList())) {
                rules.add(toRule(m.getLong("memberid"), dim.getLong("id"), srcs, entryValues(m.getDynamicObjectCollection("srcvalentry"), "number"),
                        tars, entryValues(m.getDynamicObjectCollection("tarvalentry"), "number"), m.getInt("calculate") == 2,
                        m.getBigDecimal("weight") == null ? 1.0 : m.getBigDecimal("weight").doubleValue()));
            }
            String key = tars.get(0);
            if (DimMappTypeEnum.COMBO.getCode().equals(type) || DimMappTypeEnum.SPECIAL.getCode().equals(type)) {
                key = DimMappTypeEnum.COMBO.getCode().equals(type) ? COMB : SPECIAL;
                tarDimFromComb.addAll(tars);
            } else if (DimMappTypeEnum.EXDEND.getCode().equals(type) && !srcs.isEmpty()) {
                singleDimMapExtend.put(tars.get(0), srcs.get(0));
            }
            allMapping.computeIfAbsent(key, k -> new ArrayList<>()).addAll(rules);
        }
        Map<String, Map<Integer, Object>> mappingIndex = new HashMap<>(16);
        Map<String, Map<Long, String>> dimIndex = new HashMap<>(16);
        allMapping.forEach((key, rules) -> buildIndex(key, rules, mappingIndex, dimIndex));
        Map<String, Object> res = new HashMap<>(16);
        res.put("allMapping", allMapping);
        res.put("defMapping", defMapping);
        res.put("allSrcDim", allSrcDim);
        res.put("allTarDim", allTarDim);
        res.put("singleDimMapExtend", singleDimMapExtend);
        res.put("tarDimFromComb", tarDimFromComb);
        res.put("mappingIndex", mappingIndex);
        res.put("dimIndex", dimIndex);
        return res;
    }

    private static List<String> entryValues(DynamicObjectCollection entries, String field) {
        return entries.stream().sorted(Comparator.comparingInt(e -> e.getInt("seq")))
                .map(e -> e.getString(field)).collect(Collectors.toList());
    }

    /**
     * 源维度与源值、目标维度与目标值按位置对应；缺的值为 "*"，$metric$ 没有指定度量字段时不作条件
     */
    private static DIMappedRow toRule(Long id, Long dimId, List<String> srcs, List<String> srcValues, List<String> tars,
                                      List<String> tarValues, boolean negate, double weight) {
        List<DIMappedRowSrc> src = new ArrayList<>(srcs.size());
        for (int i = 0; i < srcs.size(); i++) {
            String value = i < srcValues.size() && StringUtils.isNotEmpty(srcValues.get(i)) ? srcValues.get(i) : ALL;
            if (DIIntegrationUtil.METRIC.equals(srcs.get(i)) && ALL.equals(value)) {
                continue;
            }
            src.add(new DIMappedRowSrc(srcs.get(i), Arrays.asList(value.split(","))));
        }
        List<DIMappedRowTar> tar = new ArrayList<>(tars.size());
        for (int i = 0; i < tars.size(); i++) {
            tar.add(new DIMappedRowTar(tars.get(i), i < tarValues.size() && StringUtils.isNotEmpty(tarValues.get(i)) ? tarValues.get(i) : ALL));
        }
        return new DIMappedRow(id, dimId, src, tar, negate, weight);
    }

    /**
     * 规则索引：dimIndex 为维度映射 id 到其首个源字段；mappingIndex 的 0 为“维度映射 id + 源值”到规则 id，
     * 1 为首个源字段取任意值的规则 id
     */
    private static void buildIndex(String key, List<DIMappedRow> rules, Map<String, Map<Integer, Object>> mappingIndex,
                                   Map<String, Map<Long, String>> dimIndex) {
        Map<String, Set<Long>> exact = new HashMap<>(16);
        Set<Long> always = new HashSet<>(16);
        Map<Long, String> dims = new HashMap<>(8);
        for (DIMappedRow rule : rules) {
            DIMappedRowSrc first = rule.getSrcMappedRow().stream().filter(s -> !DIIntegrationUtil.METRIC.equals(s.getKey()))
                    .findFirst().orElse(null);
            if (first == null || ALL.equals(first.getValue().get(0))) {
                always.add(rule.getId());
                continue;
            }
            dims.put(rule.getDimId(), first.getKey());
            first.getValue().forEach(v -> exact.computeIfAbsent(rule.getDimId() + "\u0001" + v, k -> new HashSet<>()).add(rule.getId()));
        }
        Map<Integer, Object> index = new HashMap<>(4);
        index.put(0, exact);
        index.put(1, always);
        mappingIndex.put(key, index);
        dimIndex.put(key, dims);
    }
}
