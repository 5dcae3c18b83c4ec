/*
 * Checks the JSON that the shared default object mapper writes for play-rule requests, comparing
 * whole bodies as strings. Every mode is built from the same inputs, so each expected string shows
 * which of interval, days and group ids that mode keeps.
 */
package ru.ixtebex.goodok;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import ru.ixtebex.api.kotlin.PlayMode;
import ru.ixtebex.api.kotlin.UpdatePlayRulesRequest;
import ru.ixtebex.api.kotlin.ext.RetrofitKt;

import static org.junit.Assert.assertEquals;

public class RuleRequestTest extends ServerTest {

    /**
     * The comparison is exact, so the mapper's key names, key order and omission of unset fields
     * all matter here.
     */
    private static String json(UpdatePlayRulesRequest request) throws Exception {
        ObjectMapper mapper = RetrofitKt.getDefaultObjectMapper();
        return mapper.writeValueAsString(request);
    }

    private static String rule(PlayMode mode) throws Exception {
        // Every mode gets interval "0917", days 1 and 5 and group 7; each mode's expected body
        // shows which of these it drops.
        return json(new UpdatePlayRulesRequest().buildPlayRule(mode, "0917", Arrays.asList(1, 5), Collections.singletonList(7L)));
    }

    // The play-rule body of each mode carries only that mode's fields; presets go under their own key.
    @Test
    public void bodies() throws Exception {
        assertEquals("{\"play_rule\":{\"mode\":\"DEFAULT\"}}", rule(PlayMode.DEFAULT));
        assertEquals("{\"play_rule\":{\"mode\":\"TIME_OF_DAY\",\"interval\":\"0917\"}}", rule(PlayMode.TIME_OF_DAY));
        assertEquals("{\"play_rule\":{\"mode\":\"DAY_OF_WEEK\",\"day\":[1,5],\"interval\":\"0917\"}}", rule(PlayMode.DAY_OF_WEEK));
        assertEquals("{\"play_rule\":{\"mode\":\"GROUP\",\"group_ids\":[7]}}", rule(PlayMode.GROUP));
        // A preset keeps the interval it is given, here "0017", and the null days and groups add
        // no keys.
        assertEquals("{\"preset_play_rule\":{\"mode\":\"TIME_OF_DAY\",\"interval\":\"0017\"}}",
                json(new UpdatePlayRulesRequest().buildPreset(PlayMode.TIME_OF_DAY, "0017", null, null)));
        // A group preset nests the name and numbers under group, and the numbers are written as
        // JSON numbers, not strings.
        assertEquals("{\"preset_play_rule\":{\"mode\":\"GROUP\",\"group\":{\"name\":\"Team\",\"msisdns\":[380671234567]}}}",
                json(new UpdatePlayRulesRequest().buildGroupPreset("Team", Collections.singletonList(380671234567L))));
    }
}
