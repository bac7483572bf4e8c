/*
 * Checks how field-range expressions are resolved. A parameter reference in angle brackets expands
 * to one value per member of that parameter. String and Math functions apply to each value, and a
 * quoted literal passes through as a constant. resolve keeps only the first value, converted to
 * the given data type. PARAMS lists the names the resolver accepts, and members() supplies the
 * member values for each name.
 */
package kd.epm.epdm.business.fieldrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

class FieldRangeValueResolverTest {

    /**
     * Only these names are valid inside <...>; P9 is absent, so the unknown-parameter test refers
     * to it.
     */
    private static final List<String> PARAMS = Arrays.asList("P1", "P2", "N");

    /**
     * A new map is built on every call, so a test can remove an entry without affecting the
     * others.
     */
    private static Map<String, List<String>> members() {
        Map<String, List<String>> members = new HashMap<>();
        members.put("P1", Arrays.asList("2023-01", "2024-02"));
        members.put("P2", Arrays.asList("X"));
        members.put("N", Arrays.asList("3.5", "-2.4"));
        return members;
    }

    @Test
    void parameterReferenceGivesOneValuePerMember() {
        // Even a bare reference is reported as a function result, with one value per member of P1.
        FieldRangeValueResolver.ResolveResult result = FieldRangeValueResolver.resolveParam("<P1>", "1", members(), PARAMS);
        assertTrue(result.isFunction());
        assertEquals(Arrays.asList("2023-01", "2024-02"), result.getValue());
    }

    @Test
    void subStringJoinedWithConstantAndSecondParameter() {
        // String.sub(<P1>,0,4) takes 2023 from 2023-01. That is joined with the constant - and the
        // single member X of P2, so each of the two P1 values gives one result: 2023-X and 2024-X.
        Object value = FieldRangeValueResolver.resolveParam("String.sub(<P1>,0,4)+\"-\"+<P2>", "1", members(), PARAMS).getValue();
        assertEquals(Arrays.asList("2023-X", "2024-X"), value);
    }

    @Test
    void replaceAndMathFunctions() {
        assertEquals(Arrays.asList("2023/01", "2024/02"),
                FieldRangeValueResolver.resolveParam("String.replace(<P1>,\"-\",\"/\")", "1", members(), PARAMS).getValue());
        // Rounding gives 3.5 → 4 and -2.4 → -2 as BigDecimal. Math.max over constants only yields
        // a single BigDecimal rather than a list.
        assertEquals(Arrays.asList(new BigDecimal("4"), new BigDecimal("-2")),
                FieldRangeValueResolver.resolveParam("Math.round(<N>)", "1", members(), PARAMS).getValue());
        assertEquals(new BigDecimal("2"), FieldRangeValueResolver.resolveParam("Math.max(1,2)", "1", members(), PARAMS).getValue());
    }

    @Test
    void commaInAQuotedArgumentIsNoSeparator() {
        // The quoted "," is the replacement text, so it must not split the argument list.
        assertEquals(Arrays.asList("2023,01", "2024,02"),
                FieldRangeValueResolver.resolveParam("String.replace(<P1>,\"-\",\",\")", "1", members(), PARAMS).getValue());
    }

    @Test
    void quotedConstantIsTakenAsItIs() {
        // The surrounding quotes are stripped, and the + inside them is not read as a join.
        FieldRangeValueResolver.ResolveResult result = FieldRangeValueResolver.resolveParam("\"2023+01\"", "1", members(), PARAMS);
        assertTrue(result.isConstant());
        assertEquals("2023+01", result.getValue());
    }

    @Test
    void resolveConvertsTheFirstValueToTheDataType() {
        // Math.abs gives 3.5 and 2.4; resolve keeps only the first and returns it as BigDecimal
        // for NUMBER.
        FieldRangeValueResolver.ResolveResult result = FieldRangeValueResolver.resolve("Math.abs(<N>)", "1",
                BizModelErDataTypeEnum.NUMBER, members(), PARAMS);
        assertTrue(result.isFunction());
        assertEquals(new BigDecimal("3.5"), result.getValue());
    }

    @Test
    void unknownParameterIsRefused() {
        // An unknown name is refused both by validateParam and when nested inside a function call.
        assertThrows(RuntimeException.class, () -> FieldRangeValueResolver.validateParam("<P9>", PARAMS));
        assertThrows(RuntimeException.class, () -> FieldRangeValueResolver.resolveParam("String.sub(<P9>,1)", "1", members(), PARAMS));
    }

    @Test
    void parameterWithoutValuesIsRefused() {
        Map<String, List<String>> members = members();
        members.remove("P2");
        // P2 is a known name but has no member list, which raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FieldRangeValueResolver.resolveParam("<P1>+<P2>", "1", members, PARAMS));
    }
}
