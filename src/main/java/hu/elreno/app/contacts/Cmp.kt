package hu.elreno.app.contacts

/** Összehasonlítás egy szabályban; [arity] a megadandó értékek száma. */
enum class Cmp(val api: String, val arity: Int) {
    EQ("eq", 1), NEQ("neq", 1),
    CONTAINS("contains", 1), NOT_CONTAINS("not_contains", 1),
    IN("in", 1),
    GT("gt", 1), GTE("gte", 1), LT("lt", 1), LTE("lte", 1),
    BETWEEN("between", 2),
    EMPTY("empty", 0), NOT_EMPTY("not_empty", 0),
    IS_TRUE("is_true", 0), IS_FALSE("is_false", 0);

    companion object {
        fun of(s: String): Cmp? = entries.firstOrNull { it.api == s }

        /** The comparators offered for a field type, the default first. */
        fun forType(t: FieldType): List<Cmp> = when (t) {
            FieldType.TEXT, FieldType.PHONE -> listOf(EQ, NEQ, CONTAINS, NOT_CONTAINS, IN, EMPTY, NOT_EMPTY)
            FieldType.NUMBER, FieldType.DATE -> listOf(EQ, NEQ, GT, GTE, LT, LTE, BETWEEN, EMPTY, NOT_EMPTY)
            FieldType.BOOL -> listOf(IS_TRUE, IS_FALSE, EMPTY, NOT_EMPTY)
        }
    }
}
