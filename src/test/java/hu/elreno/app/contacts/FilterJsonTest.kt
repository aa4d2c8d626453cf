/*
 * Checks both directions of the filter tree's JSON form: toJson on a Filter built in code, and
 * Filter.from on hand-written JSON, plus a round trip between the two. As the assertions show, a
 * true first argument becomes "or", a false one becomes "and", and groups nest under "rules".
 */
package hu.elreno.app.contacts

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire shape of a filter tree, both ways (what segments, snapshots and queries send). */
@RunWith(RobolectricTestRunner::class)
class FilterJsonTest {

    @Test
    fun toJsonSendsValuesByComparatorArityAndNestsGroups() {
        val f = Filter(true, listOf(
            Rule("age", Cmp.BETWEEN, listOf("18", "30", "99")),
            Rule("city", Cmp.IN, listOf("Pécs, ,Győr ")),
            Rule("name", Cmp.EMPTY, listOf("x")),
            Filter(false, listOf(Rule("phone", Cmp.CONTAINS, listOf("+3630")))),
        ))
        val j = f.toJson()
        assertEquals("or", j.getString("op"))
        val rules = j.getJSONArray("rules")
        // BETWEEN sends only its first two values, so the third is dropped.
        assertEquals("""["18","30"]""", rules.getJSONObject(0).getJSONArray("value").toString())
        // An IN value is split at commas and trimmed, and empty items are dropped.
        assertEquals("""["Pécs","Győr"]""", rules.getJSONObject(1).getJSONArray("value").toString())
        // EMPTY sends no "value" key at all.
        assertFalse(rules.getJSONObject(2).has("value"))
        val group = rules.getJSONObject(3)
        assertEquals("and", group.getString("op"))
        assertEquals("contains", group.getJSONArray("rules").getJSONObject(0).getString("cmp"))
        // A one-value comparator sends a plain string, not an array.
        assertEquals("+3630", group.getJSONArray("rules").getJSONObject(0).getString("value"))
    }

    @Test
    fun fromJoinsInValuesSkipsUnknownComparatorsAndReadsGroups() {
        // Upper-case "OR" is accepted. The "like" rule and the bare 7 are dropped, and the group's
        // own "field" is ignored.
        val f = Filter.from(JSONObject("""{"op":"OR","rules":[
            {"field":"city","cmp":"in","value":["Pécs","Győr"]},
            {"field":"x","cmp":"like","value":"a"},
            7,
            {"field":"ignored","op":"and","rules":[{"field":"n","cmp":"is_true"}]}
        ]}"""))
        // The IN array is read back as one value, joined with ", ".
        assertEquals(Filter(true, listOf(
            Rule("city", Cmp.IN, listOf("Pécs, Győr")),
            Filter(false, listOf(Rule("n", Cmp.IS_TRUE, emptyList()))),
        )), f)
        // A tree read back serializes to what was read, so a saved segment round-trips.
        assertEquals(f, Filter.from(f.toJson()))
        // Not flat, because the tree holds a nested group.
        assertFalse(f.isFlat())
    }
}
