/*
 * A fixed, read-only list of sixteen FoundationStat entries, each pairing a label with a whole
 * number between 45 and 92.
 */
package com.talsadex.app

/**
 * This is a top-level val, so the list is built once when the file's class is first loaded, and
 * entries keep the order written.
 */
val foundationStats: List<FoundationStat> = listOf(
    FoundationStat("Source of income", 82),
    FoundationStat("Food & water", 92),
    FoundationStat("Residence", 74),
    FoundationStat("Vehicle", 58),
    FoundationStat("Loans & payments", 71),
    FoundationStat("Fitness & clothing", 77),
    FoundationStat("Attorney-in-fact", 45),
    FoundationStat("Fraternal siblings", 64),
    FoundationStat("Spouse & partners", 52),
    FoundationStat("Children, grandchildren & pets", 61),
    FoundationStat("Parents & siblings", 86),
    FoundationStat("Friends & colleagues", 73),
    FoundationStat("Travel & vacation", 66),
    FoundationStat("Hobby & interest", 79),
    FoundationStat("Savings & pension", 68),
    FoundationStat("Code & charity", 55)
)
