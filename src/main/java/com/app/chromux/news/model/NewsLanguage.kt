/*
 * The languages a feed source can be tagged with.
 */
package com.app.chromux.news.model

enum class NewsLanguage {
    HINDI,
    ENGLISH
}
