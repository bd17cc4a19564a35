package com.app.chromux.news.model

/** The feed categories; the chip tags name them in lower case. */
enum class NewsCategory {
    /**
     * ALL also tags feeds read through RssParser.parse, which passes its category separately.
     */
    ALL,
    INDIA,
    WORLD,
    BUSINESS,
    TECHNOLOGY,
    SPORTS,
    ENTERTAINMENT,
    AUTO,
    GAMING,
    HEALTH,
    SCIENCE,
    LIFESTYLE,
    POLITICS,
    TRAVEL
}
