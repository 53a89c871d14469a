/*
 * Lists the emergency categories, each with a display label and, optionally, a short safety tip
 * and a Hotline. Entries with nothing more pass the label alone, positionally. The others use
 * named arguments, so tip and hotline can each be left out on its own, and any omitted one stays
 * null.
 */
package com.zalvivel.app.data

/** Emergency categories. */
enum class EmergencyType(
    val label: String,
    val tip: String? = null,
    /** An optional crisis line to call or text. */
    val hotline: Hotline? = null,
) {
    /**
     * This entry sets only a label, so tip and hotline fall back to null, as they do for
     * CRIME_IN_PROGRESS, POLICE_BRUTALITY, ACCIDENT, ANIMAL_ATTACK, LOST_STRANDED and OTHER.
     */
    MEDICAL("Medical"),
    OVERDOSE(
        label = "Overdose",
        tip = "Call 911. If you have naloxone (Narcan), use it now. Stay with them and keep them on their side.",
    ),
    /**
     * This is one of three entries with a Hotline, alongside DOMESTIC_VIOLENCE and SEXUAL_ASSAULT;
     * its tip text repeats the number for display.
     */
    MENTAL_HEALTH(
        label = "Mental health crisis",
        tip = "You can call or text 988, the Suicide & Crisis Lifeline, any time (US, free, 24/7). " +
            "If someone is in immediate danger, call 911.",
        hotline = Hotline("988", "988"),
    ),
    FIRE(
        label = "Fire",
        tip = "Get out first and stay out. Call 911 from outside.",
    ),
    GAS_LEAK(
        label = "Gas leak",
        tip = "Leave now. Don't flip switches or use flames. From outside, call 911 or your gas company.",
    ),
    SEVERE_WEATHER(
        label = "Severe weather / disaster",
        tip = "Get to shelter first. Stay away from windows, downed lines and flood water.",
    ),
    CRIME_IN_PROGRESS("Crime in progress"),
    DOMESTIC_VIOLENCE(
        label = "Domestic violence",
        tip = "If you're in danger, call 911. The National Domestic Violence Hotline: " +
            "call 1-800-799-7233 or text START to 88788.",
        hotline = Hotline("18007997233", "88788", "START"),
    ),
    SEXUAL_ASSAULT(
        label = "Sexual assault / rape",
        tip = "If you're in danger, call 911. RAINN's hotline is free and confidential: 1-800-656-4673.",
        hotline = Hotline("18006564673", null),
    ),
    CHILD_ABDUCTION(
        label = "Child abduction",
        tip = "Call 911 right away with a description, the vehicle and plate, and which way they went.",
    ),
    POLICE_BRUTALITY("Police brutality"),
    ROAD_RAGE(
        label = "Road rage",
        tip = "Don't engage or get out. Drive to a police station or a busy public place, and call 911.",
    ),
    ACCIDENT("Accident"),
    CAR_TROUBLE(
        label = "Car trouble / breakdown",
        tip = "Pull as far off the road as you can, hazards on. Stay in the car with your seatbelt on if it's unsafe outside.",
    ),
    ANIMAL_ATTACK("Animal attack"),
    LOST_STRANDED("Lost / Stranded"),
    /**
     * Its label "Other" equals the default emergencyType on DistressSignal.
     */
    OTHER("Other"),
}
