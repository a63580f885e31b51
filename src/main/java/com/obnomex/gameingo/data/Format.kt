package com.obnomex.gameingo.data

/** Typed question format. */
enum class Format {
    /**
     * Matching uses exact constant names, so renaming one changes which JSON strings parse.
     */
    McqCards, FillGap, ReadRespond,
    TrueFalse, PickLine,
    BuildFromPrompt, CodeBank,
    ;

    companion object {
        /** Unknown names fall back to [McqCards]. */
        fun of(raw: String): Format =
            entries.find { it.name == raw } ?: McqCards
    }
}
