/*
 * Evaluates field-range value expressions and tags each result as a function or a constant.
 * resolve validates, parses and runs an expression once against a data type. resolveParam returns
 * quoted text as a constant and otherwise runs the parsed expression once for each combination of
 * values of the parameters it uses. Those parameters are found by walking the executor tree, and
 * their combinations come from a Cartesian product of each parameter's value list.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.fieldrange.exec.CompositeExecutor;
import kd.epm.epdm.business.fieldrange.exec.ExpressionContext;
import kd.epm.epdm.business.fieldrange.exec.ExpressionExecutor;
import kd.epm.epdm.business.fieldrange.exec.ExpressionParser;
import kd.epm.epdm.business.fieldrange.exec.ExpressionValidator;
import kd.epm.epdm.business.fieldrange.exec.FunctionExecutor;
import kd.epm.epdm.business.fieldrange.exec.ParamExecutor;

public class FieldRangeValueResolver {

	/**
	 * 集成函数模式：标准 String.sub / String.replace / Math.xxx 函数
	 */
	private static final Pattern INTEGRATION_FUNC_PATTERN =
			Pattern.compile("(String\\.sub|String\\.replace|Math\\.).*\\(");

	public enum ValueType {
		PARAM,
		FUNCTION,
		CONSTANT
	}

	/**
	 * Immutable outcome: the kind, the evaluated value (a list of per-combination results for
	 * parameter expressions), and the original expression text.
	 */
	public static class ResolveResult {
		private final ValueType valueType;
		private final Object value;
		private final String rawValue;

		public ResolveResult(ValueType valueType, Object value, String rawValue) {
			this.valueType = valueType;
			this.value = value;
			this.rawValue = rawValue;
		}

		public ValueType getValueType() {
			return valueType;
		}

		public Object getValue() {
			return value;
		}

		public String getRawValue() {
			return rawValue;
		}

		public boolean isParam() {
			return valueType == ValueType.PARAM;
		}

		public boolean isFunction() {
			return valueType == ValueType.FUNCTION;
		}

		public boolean isConstant() {
			return valueType == ValueType.CONSTANT;
		}
	}

	/**
	 * 按数据类型执行表达式，并判断结果为函数值或常量值。
	 */
	public static ResolveResult resolve(String value, String scopeType,
			BizModelErDataTypeEnum dataType, Map<String, List<String>> paramMembers,
			List<String> paramNumbers) {
		validateParam(value, paramNumbers);

		ExpressionExecutor executor = ExpressionParser.parse(value);
		ExpressionContext ctx = new ExpressionContext(paramMembers, dataType, scopeType, paramNumbers);
		Object result = executor.execute(ctx);

		// A parsed FunctionExecutor, or text matching the function pattern, counts as a function
		// and anything else as a constant; the expression is executed in both cases.
		if (executor instanceof FunctionExecutor || isFunctionExpression(value)) {
			return new ResolveResult(ValueType.FUNCTION, result, value);
		}
		return new ResolveResult(ValueType.CONSTANT, result, value);
	}

	/**
	 * 解析参数表达式：带引号的字符串按常量返回；
	 * 含参数时按所有参数值组合逐一执行，返回结果列表。
	 */
	public static ResolveResult resolveParam(String value, String scopeType,
			Map<String, List<String>> paramMembers, List<String> paramNumbers) {
		ExpressionValidator.validateParam(value, paramNumbers);

		// 带引号的字符串按常量处理
		String trimmed = value.trim();
		// The length check keeps a lone quote character, which both starts and ends with a quote,
		// from counting; e.g. "abc" in quotes gives the constant abc.
		if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
			return new ResolveResult(ValueType.CONSTANT,
					trimmed.substring(1, trimmed.length() - 1), value);
		}

		// Parsing with paramNumbers lets parameter references become ParamExecutors that
		// extractParamNames can find.
		ExpressionExecutor executor = ExpressionParser.parse(value, paramNumbers);
		List<String> usedParamNames = extractParamNames(executor);

		// 无参数：直接执行返回结果
		if (usedParamNames.isEmpty()) {
			ExpressionContext ctx = new ExpressionContext(paramMembers, null, scopeType, paramNumbers);
			Object result = executor.execute(ctx);
			return new ResolveResult(ValueType.FUNCTION, result, value);
		}

		// 去重收集参数名（保留首次出现顺序）
		List<String> distinctParamNames = new ArrayList<>();
		// E.g. used names [p, q, p] become [p, q], so p is one axis of the product and takes the
		// same value at both places.
		for (String name : usedParamNames) {
			if (!distinctParamNames.contains(name)) {
				distinctParamNames.add(name);
			}
		}

		// 收集各参数的可选值列表
		List<List<String>> allParamValues = new ArrayList<>(distinctParamNames.size());
		for (String paramName : distinctParamNames) {
			List<String> paramValues = paramMembers != null ? paramMembers.get(paramName) : null;
			// A missing or empty value list throws, because it would make the product empty and
			// hide the parameter.
			if (paramValues == null || paramValues.isEmpty()) {
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("参数 [%s] 在运行时上下文中无对应值",
								"FieldRangeValueResolver_1", "epm-epml-business", new Object[0]), paramName));
			}
			allParamValues.add(paramValues);
		}

		// 所有参数值组合（笛卡尔积）
		List<List<String>> combinations = cartesianProduct(allParamValues);

		// 全部组合执行
		List<Object> results = new ArrayList<>(combinations.size());
		for (List<String> combo : combinations) {
			// A new map per combination keeps every other entry, narrows each used parameter to
			// its one value, and stops runs from sharing state.
			Map<String, List<String>> singleParamMembers = new HashMap<String, List<String>>(
					paramMembers != null ? paramMembers : Collections.<String, List<String>>emptyMap());
			for (int i = 0; i < distinctParamNames.size(); i++) {
				singleParamMembers.put(distinctParamNames.get(i), Collections.singletonList(combo.get(i)));
			}
			ExpressionContext ctx = new ExpressionContext(singleParamMembers, null, scopeType, paramNumbers);
			Object result = executor.execute(ctx);
			results.add(result);
		}
		// Results are in the same order as the combinations.
		return new ResolveResult(ValueType.FUNCTION, results, value);
	}

	/**
	 * 验证表达式是否为有效的参数引用格式。
	 */
	public static void validateParam(String value, List<String> paramNumbers) {
		ExpressionValidator.validateParam(value, paramNumbers);
	}

	/**
	 * 判断表达式是否为集成函数模式（含 String.sub/String.replace/Math.xxx 标准函数）。
	 */
	public static boolean isFunctionExpression(String value) {
		return StringUtils.isNotEmpty(value) && INTEGRATION_FUNC_PATTERN.matcher(value).find();
	}

	/**
	 * Starts from one empty combination and extends each one with every item of the next list; an
	 * empty outer list gives one empty combination, while an empty inner list gives none.
	 */
	private static List<List<String>> cartesianProduct(List<List<String>> lists) {
		List<List<String>> result = new ArrayList<>();
		result.add(new ArrayList<String>());
		for (List<String> list : lists) {
			List<List<String>> newResult = new ArrayList<>(result.size() * list.size());
			for (List<String> existing : result) {
				for (String item : list) {
					List<String> newCombo = new ArrayList<>(existing);
					newCombo.add(item);
					newResult.add(newCombo);
				}
			}
			result = newResult;
		}
		return result;
	}

	/**
	 * Collects names depth first and left to right, keeping duplicates; any other executor kind
	 * contributes nothing.
	 */
	private static List<String> extractParamNames(ExpressionExecutor executor) {
		List<String> names = new ArrayList<>();
		// 参数执行器直接取名，函数与复合执行器递归收集
		if (executor instanceof ParamExecutor) {
			names.add(((ParamExecutor) executor).getParamName());
		} else if (executor instanceof FunctionExecutor) {
			for (ExpressionExecutor arg : ((FunctionExecutor) executor).getArgExecutors()) {
				names.addAll(extractParamNames(arg));
			}
		} else if (executor instanceof CompositeExecutor) {
			for (ExpressionExecutor child : ((CompositeExecutor) executor).getExecutors()) {
				names.addAll(extractParamNames(child));
			}
		}
		return names;
	}
}
